/*
 * Completes the wrapped CompletableDeferred with the callback's Boolean; only the first call takes
 * effect.
 */
package com.torsania.adapter.presenter

import kotlinx.coroutines.CompletableDeferred

class CompleteDeferredCallback(private val deferred: CompletableDeferred<Boolean>) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        deferred.complete(result)
    }
}
