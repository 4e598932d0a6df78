/*
 * Behaves like UseCaseContinuationCallback: the positive button only resumes, while the negative
 * button cancels the use case and then resumes the waiting coroutine with Unit.
 */
package com.torsania

import com.torsania.adapter.presenter.DialogClickListener
import com.torsania.usecase.cases.TwitterConnectionUsecase
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class UseCaseDismissCallback (private val continuation: Continuation<Unit>, private val useCase: TwitterConnectionUsecase): DialogClickListener() {

    override fun onPositiveClick() {
        continuation.resume(Unit)
    }

    override fun onNegativeClick() {
        useCase.cancel()
        continuation.resume(Unit)
    }
}
