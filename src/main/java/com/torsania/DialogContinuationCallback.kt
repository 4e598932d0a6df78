/*
 * Resumes the waiting coroutine with Unit on either button, so the caller learns only that the
 * dialog was answered, not which choice was made.
 */
package com.torsania

import com.torsania.adapter.presenter.DialogClickListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class DialogContinuationCallback(private val continuation: Continuation<Unit>) : DialogClickListener() {

    override fun onPositiveClick() {
        continuation.resume(Unit)
    }

    override fun onNegativeClick() {
        continuation.resume(Unit)
    }
}
