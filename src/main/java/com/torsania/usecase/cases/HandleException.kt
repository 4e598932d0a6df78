/*
 * Provides two shared coroutine scopes on Dispatchers.Default with a SupervisorJob. One scope
 * hands failures to LifeCycleUsecase.panicApp, and the other only logs them with Logger.report.
 * Each launch helper wraps its block in try/catch. The scope's exception handler covers failures
 * that the helper's catch does not see.
 */
package com.torsania.usecase.cases

import com.torsania.util.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private class EscalatingExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        LifeCycleUsecase().panicApp(exception as Exception)
    }
}

private class LoggingExceptionHandler
    :
    AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.report(exception as Exception)
    }
}

private val escalateExceptionHandler: CoroutineExceptionHandler = EscalatingExceptionHandler()

private val loggingExceptionHandler: CoroutineExceptionHandler = LoggingExceptionHandler()

/**
 * The SupervisorJob keeps one failing launch from cancelling the other coroutines, so the scope
 * stays usable after an error.
 */
private val escalateExceptionScope =
    CoroutineScope(Dispatchers.Default + SupervisorJob() + escalateExceptionHandler)

/**
 * Set up the same way as escalateExceptionScope, except that failures reaching its handler are
 * logged instead of escalated.
 */
private val ignoreExceptionScope =
    CoroutineScope(Dispatchers.Default + SupervisorJob() + loggingExceptionHandler)

// Runs the block and hands any exception to the app's panic handling; the returned Job ends when
// the block does.
fun launchEscalateExceptionScope(block: suspend CoroutineScope.() -> Unit): Job {
    return escalateExceptionScope.launch {
        try {
            block()
        } catch (e: java.lang.Exception) {
            LifeCycleUsecase().panicApp(e)
        }
    }
}

// Runs the block and only logs any exception; the returned Job ends when the block does.
fun launchIgnoreExceptionScope(block: suspend CoroutineScope.() -> Unit): Job {
    return ignoreExceptionScope.launch {
        try {
            block()
        } catch (e: java.lang.Exception) {
            Logger.report(e)
        }

    }
}
