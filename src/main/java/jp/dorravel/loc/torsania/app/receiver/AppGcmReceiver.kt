/*
 * Routes incoming GCM broadcasts: intents CacheManager recognises are handled by it, intents whose
 * "from" extra equals senderId are dropped, and all others reach GcmReceiver's own handling.
 */
package jp.dorravel.loc.torsania.app.receiver

import android.content.Context
import android.content.Intent

import com.google.android.gms.gcm.GcmReceiver

import jp.dorravel.loc.torsania.app.util.cache.CacheManager

/**
 * Project GCM
 */
class AppGcmReceiver : GcmReceiver() {

    private val senderId = "YOUR_GCM_SENDER_ID"

    override fun onReceive(context: Context, intent: Intent?) {
        if (CacheManager().isCacheMessage(intent)) {
            CacheManager().handleCacheMessage(intent, context)
        } else if (intent?.getStringExtra("from") != senderId) {
            super.onReceive(context, intent)
        }
    }
}
