/*
 * Turns the callback-based Firebase instance-ID task into a suspend function that returns the
 * messaging token. The completion listener completes a CompletableDeferred with the token. It
 * completes it exceptionally with the task's exception, or with DencoFirebaseException when the
 * task gives none or returns no result, or with any Throwable raised while reading the result.
 */
package com.torsania.external.resource.firebase

import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.CompletableDeferred

class CloudMessaging {

    suspend fun getToken(): String {
        val deferred = CompletableDeferred<String>()
        val firebase = FirebaseInstanceId.getInstance()
        firebase.instanceId.addOnCompleteListener { task ->
            try {
                if (task.isSuccessful.not()) {
                    deferred.completeExceptionally(task.exception ?: DencoFirebaseException())
                    return@addOnCompleteListener
                }
                val taskResult = task.result
                if (taskResult == null) {
                    deferred.completeExceptionally(DencoFirebaseException())
                } else {
                    deferred.complete(taskResult.token)
                }
            } catch (e: Throwable) {
                deferred.completeExceptionally(e)
            }
        }
        // Suspends until the listener completes the deferred, and rethrows its exception if it
        // failed.
        deferred.await()
        deferred.getCompletionExceptionOrNull()?.let { throw it }
        return deferred.getCompleted()
    }
}
