/*
 * Coroutine exception handler, keyed as CoroutineExceptionHandler so launch can install it, that
 * passes uncaught failures to LifeCycleUsecase.panicApp as an Exception.
 */
package com.torsania.usecase.cases

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class SoundConfigErrorHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LifeCycleUsecase().panicApp(
            exception as Exception
        )
    }

}
