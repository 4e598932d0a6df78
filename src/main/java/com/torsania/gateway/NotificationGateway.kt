package com.torsania.gateway

import com.torsania.data.entity.TopImageResourceProfileEntity

/**
 * There are both batch and single saves. Read state is checked and set one notification at a time.
 */
interface NotificationGateway {
    suspend fun fetchNotifications(): List<TopImageResourceProfileEntity>?
    suspend fun fetchUnreadNotifications(): List<TopImageResourceProfileEntity>
    suspend fun saveNotifications(notifications: List<TopImageResourceProfileEntity>)
    suspend fun saveNotification(notification: TopImageResourceProfileEntity)
    suspend fun isNotificationRead(notification: TopImageResourceProfileEntity): Boolean
    suspend fun markNotificationRead(notification: TopImageResourceProfileEntity)
}
