package com.torsania.adapter.presenter

import android.content.Intent
import android.net.Uri

class DeepLinkParser private constructor(private val intent: Intent) {

    enum class DeepLinkType {
        Default,
        DeepLink,
        TwitterResult
    }

    companion object Companion {
        fun parse(intent: Intent): DeepLinkParser {
            return DeepLinkParser(intent)
        }
    }

    var uri: Uri? = null
        private set
    var type: DeepLinkType = DeepLinkType.Default
        private set

    init {
        // uri is kept for any intent that has data, even when its scheme or host does not match
        // and the type stays Default.
        if (intent.data != null) {
            uri = intent.data

            val scheme = uri!!.scheme
            val host = uri!!.host
            if (scheme == "exampleapp" && (host == "app.example" || host == "open" || host == "callback.example")) {
                val path = uri!!.encodedPath ?: "/"
                if (path == "/twitterResult") {
                    type = DeepLinkType.TwitterResult
                } else if (path != "/") {
                    type = DeepLinkType.DeepLink
                }
            }
        }
    }

}
