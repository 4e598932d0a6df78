/*
 * Adapts a Kotlin lambda to an RxJava Consumer, forwarding each value.
 */
package com.torsania.adapter.presenter

import io.reactivex.functions.Consumer

class FunctionConsumer(private val callback: (Any) -> Unit): Consumer<Any> {
    override fun accept(t: Any) {
        callback.invoke(t)
    }
}
