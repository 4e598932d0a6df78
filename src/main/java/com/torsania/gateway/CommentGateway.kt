package com.torsania.gateway

import com.torsania.data.entity.VoiceResourceProfile

interface CommentGateway {
    /**
     * All three calls suspend. fetchComments needs postId, entityId and scope together.
     */
    suspend fun fetchComments(postId: String, entityId: String, scope: String): List<VoiceResourceProfile>
    suspend fun saveComment(comment: VoiceResourceProfile)
    suspend fun syncComments()
}
