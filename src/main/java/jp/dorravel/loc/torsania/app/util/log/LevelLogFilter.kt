/*
 * Accepts logs at or above the configured level by enum order, e.g. warn accepts warn and error
 * but rejects info.
 */
package jp.dorravel.loc.torsania.app.util.log

class LevelLogFilter : LogFilter<LogLevel> {

    private var mLogLevel = LogLevel.debug

    constructor(logLevel: LogLevel) {
        mLogLevel = logLevel
    }


    override fun isAcceptLog(logLevel: LogLevel): Boolean {
        return (mLogLevel.ordinal <= logLevel.ordinal)
    }
}
