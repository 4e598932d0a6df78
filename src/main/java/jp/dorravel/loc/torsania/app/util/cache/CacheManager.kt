package jp.dorravel.loc.torsania.app.util.cache

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.torsania.DencoApplication
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.util.Storage

/**
 * The game's data cache in the app's cache directory (util.Storage): the free-space checks before
 * the game fills it, and the purge that a push message (extra "cache_version") or a link that opens
 * the app (query parameter "cache_version") asks for: when that resource version is newer than the
 * kept one, the cached resources are cleared and the new version is kept.
 */
class CacheManager {
    enum class DeepLinkType {
        Open
    }

    /**
     * Warns with a toast when less than Storage.THRESH_ENOUGTH_CACHE_SIZE is free; true when
     * enough.
     */
    fun checkStorageSpace(context: Context?): Boolean =
        checkSpace(context, R.string.cache_storage_space_shortage)

    /**
     * The same check before a new game, whose data is all still to be downloaded.
     */
    fun checkStorageSpaceOnNewGame(context: Context?): Boolean =
        checkSpace(context, R.string.cache_storage_space_shortage_new_game)

    /**
     * Clears the cached resources, so the game downloads them afresh (JSON data is kept).
     */
    fun refresh(context: Context?) {
        context?.let { Storage.clearCacheResource(it) }
    }

    fun isCacheMessage(intent: Intent?): Boolean =
        intent?.getStringExtra(KEY_CACHE_VERSION)?.toIntOrNull() != null

    fun handleCacheMessage(intent: Intent?, context: Context) {
        val version = intent?.getStringExtra(KEY_CACHE_VERSION)?.toIntOrNull() ?: return
        Storage.updateCacheWithClean(context, version)
    }

    fun handleIntent(type: DeepLinkType, intent: Intent?) {
        val context = DencoApplication.context ?: return
        val version = when (type) {
            DeepLinkType.Open -> intent?.data?.getQueryParameter(KEY_CACHE_VERSION)
        }?.toIntOrNull() ?: return
        Storage.updateCacheWithClean(context, version)
    }

    private fun checkSpace(context: Context?, message: Int): Boolean {
        if (context == null) return true
        val enough = Storage.hasEnoughCacheSpace(context, Storage.THRESH_ENOUGTH_CACHE_SIZE)
        if (!enough) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
        return enough
    }

    companion object {
        private const val KEY_CACHE_VERSION = "cache_version"
    }
}
