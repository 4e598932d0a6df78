package com.torsania.gateway

import com.torsania.data.entity.TopImageResourceProfile

/**
 * There are both batch and single saves. Read state is checked and set one notification at a time.
 */
interface NotificationGateway {
    suspend fun fetchNotifications(): List<TopImageResourceProfile>
    suspend fun fetchUnreadNotifications(): List<TopImageResourceProfile>
    suspend fun saveNotifications(notifications: List<TopImageResourceProfile>)
    suspend fun saveNotification(notification: TopImageResourceProfile)
    suspend fun isNotificationRead(notification: TopImageResourceProfile): Boolean
    suspend fun markNotificationRead(notification: TopImageResourceProfile)
}
