/*
 * Boolean callback that ignores its result, for callers that need none.
 */
package com.torsania.adapter.presenter

object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
    }
}
