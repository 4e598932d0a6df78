/*
 * Accepts a log when its channel mask shares any bit with mChannels, e.g. DEBUG or IO passes IO
 * but rejects ERROR.
 */
package jp.dorravel.loc.torsania.app.util.log

class ChannelLogFilter: LogFilter<Int> {
    var mChannels: Int

    constructor(channels: Int) {
        mChannels = channels
    }

    override fun isAcceptLog(channels: Int): Boolean {
        return (mChannels and channels != 0)
    }
}
