/*
 * Resumes the waiting coroutine on either button; the negative button first cancels the use case,
 * so cancel has already been called when the caller continues.
 */
package com.torsania

import com.torsania.adapter.presenter.DialogClickListener
import com.torsania.usecase.cases.TwitterConnectionUsecase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UseCaseContinuationCallback (private val continuation: Continuation<Unit>, private val useCase: TwitterConnectionUsecase): DialogClickListener() {

    override fun onPositiveClick() {
        continuation.resume(Unit)
    }

    override fun onNegativeClick() {
        useCase.cancel()
        continuation.resume(Unit)
    }
}
