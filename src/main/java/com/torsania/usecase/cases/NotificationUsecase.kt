/*
 * Fetches an FCM token and registers it through the same FcmService, in a background coroutine
 * whose Job goes to the caller.
 */
package com.torsania.usecase.cases

import com.torsania.controller.FcmService
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NotificationUsecase{

    fun updateFcmToken(): Job {
        return GlobalScope.launch {
            launchIgnoreExceptionScope{
                val fcmService = FcmService()
                val token = fcmService.fetchToken()
                fcmService.registerToken(token)
            }
        }
    }
}
