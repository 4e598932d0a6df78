/*
 * Empties the app's cache directory by walking it depth-first, deleting files and then each
 * emptied subdirectory, while keeping the cache directory itself.
 */
package com.torsania.util

import android.content.Context
import java.io.File

/**
 * キャッシュクリーナー
 */
object CacheCleaner {
    fun clearCache(context: Context) {
        context.cacheDir?.run {
            if(this.isDirectory){
                clearDirectory(this)
            }
        }
    }

    private fun clearDirectory(file: File?) {
        if (file == null || file.isFile) {
            return
        }
        file.listFiles()?.forEach { child ->
            if (child.isFile && child.exists()) {
                child.delete()
            } else {
                clearDirectory(child)
                // Deleted only after its contents were cleared, since a directory with entries
                // left cannot be removed.
                child.delete()
            }
        }
    }
}
