/*
 * Guesses whether the device is rooted using three checks: build tags signed with test, debug or
 * dev keys, a Superuser APK in the system app folder, or an su binary at one of eight fixed paths.
 * The combined result is computed lazily on the first read of isRooting and then cached. Each
 * check can also be called directly, and it runs again on every call.
 */
package jp.dorravel.loc.torsania.app.model.rootdetector

import android.os.Build
import java.io.File
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

/**
 * Rootが存在するかを検出するためのモデルクラス
 *
 */
object RootDetectorModel {
    /**
     * Root化されている場合に存在するsuのパス
     */
    private val FILE_PATHS = arrayOf(
            File("/sbin/su"),
            File("/system/bin/su"),
            File("/system/xbin/su"),
            File("/data/local/xbin/su"),
            File("/data/local/bin/su"),
            File("/system/sd/xbin/su"),
            File("/system/bin/failsafe/su"),
            File("/data/local/su"))
    /**
     * 端末がRoot化されているかどうか
     */
    @JvmStatic
    val isRooting: Boolean by lazy { checkBuildTags() || checkSuperUserApk() || checkFilePath() }

    @JvmStatic
    fun checkBuildTags(): Boolean {
        var buildTags = Build.TAGS
        AppLog.logd(AppLogChannel.DEBUG, "[TEST] build tag : ${buildTags!!}")
        // Substring match, so tags such as "release-keys" give false while "dev-keys" gives true.
        return buildTags.contains("test-keys") || buildTags.contains("debug-keys") || buildTags.contains("dev-keys")
    }

    @JvmStatic
    fun checkSuperUserApk(): Boolean {
        return File("/system/app/Superuser.apk").exists()
    }

    @JvmStatic
    fun checkFilePath(): Boolean {
        var result = false
        // Stops at the first path that exists; false only if none of the eight exist.
        for (i in FILE_PATHS.indices) {
            if (FILE_PATHS[i].exists()) {
                result = true
                break
            }
        }
        return result
    }

}
