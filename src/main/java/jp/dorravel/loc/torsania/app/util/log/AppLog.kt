/*
 * Writes app log lines to Logcat, tagged with the package name once setTag is called. Every entry
 * point funnels into log, which drops the line when logging is off or when the level or channel
 * filter rejects it, then formats and prints it at the matching Logcat priority. startClock and
 * stopClock time named spans on the monotonic clock.
 */
package jp.dorravel.loc.torsania.app.util.log

import android.content.Context
import android.os.SystemClock
import android.util.Log

/**
 * アプリログ: channel and level filtered; a class's channel comes from its @LogChannel.
 */
object AppLog {
    private var tag = "AppLog"
    private var enabled = true
    private val channelFilter = ChannelLogFilter(-1)
    private val levelFilter = LevelLogFilter(LogLevel.debug)
    private val clocks = HashMap<String, Long>()

    @JvmStatic
    fun setTag(context: Context) {
        tag = context.packageName
    }

    @JvmStatic
    fun setEnableLog(enable: Boolean) {
        enabled = enable
    }

    @JvmStatic
    fun logd(channel: Int, format: String?, vararg args: Any?) = log(LogLevel.debug, channel, format, args)

    @JvmStatic
    fun logw(channel: Int, format: String?, vararg args: Any?) = log(LogLevel.warn, channel, format, args)

    @JvmStatic
    fun loge(channel: Int, format: String?, vararg args: Any?) = log(LogLevel.error, channel, format, args)

    @JvmStatic
    fun d(owner: Any, format: String?, vararg args: Any?) = log(LogLevel.debug, channelOf(owner), format, args)

    @JvmStatic
    fun e(owner: Any, format: String?, vararg args: Any?) = log(LogLevel.error, channelOf(owner), format, args)

    @JvmStatic
    fun startClock(name: String) {
        clocks[name] = SystemClock.elapsedRealtime()
    }

    @JvmStatic
    fun stopClock(name: String) {
        // A name that was never started, or was already stopped, logs nothing, because remove
        // returns null.
        val start = clocks.remove(name) ?: return
        logd(AppLogChannel.DEBUG, "%s: %d ms", name, SystemClock.elapsedRealtime() - start)
    }

    /**
     * A Class is read directly and any other object through its runtime class; with no LogChannel
     * annotation the line goes to AppLogChannel.DEFAULT.
     */
    private fun channelOf(owner: Any): Int =
        ((owner as? Class<*>) ?: owner.javaClass).getAnnotation(LogChannel::class.java)?.channel
            ?: AppLogChannel.DEFAULT

    private fun log(level: LogLevel, channel: Int, format: String?, args: Array<out Any?>) {
        if (!enabled || !levelFilter.isAcceptLog(level) || !channelFilter.isAcceptLog(channel)) return
        // Without arguments the format is printed as it stands, so a stray % cannot throw; a null
        // format prints as null.
        val message = if (args.isEmpty()) "$format" else String.format("$format", *args)
        val priority = when (level) {
            LogLevel.debug -> Log.DEBUG
            LogLevel.info -> Log.INFO
            LogLevel.warn -> Log.WARN
            LogLevel.error -> Log.ERROR
        }
        Log.println(priority, tag, message)
    }
}
