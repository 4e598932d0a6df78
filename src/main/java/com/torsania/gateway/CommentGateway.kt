package com.torsania.gateway

import com.torsania.data.entity.VoiceResourceProfileEntity

interface CommentGateway {
    /**
     * All three calls suspend. fetchComments needs postId, entityId and scope together.
     */
    suspend fun fetchComments(postId: String, entityId: String, scope: String): List<VoiceResourceProfileEntity>
    suspend fun saveComment(comment: VoiceResourceProfileEntity)
    suspend fun syncComments()
}
