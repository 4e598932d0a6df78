/*
 * Log channel flags, each a distinct bit, so channels can be combined with or and tested with and.
 */
package jp.dorravel.loc.torsania.app.util.log

object AppLogChannel {

    const val DEFAULT = 0x1
    const val DEBUG = 0x1 shl 1 // debug用
    const val ERROR = 0x1 shl 2 // エラー/例外用
    const val IO = 0x1 shl 3 // 入出力系(IPC/ファイル/通信など)
    const val PAYMENT = 0x1 shl 4 // 課金用
    const val MEDIA = 0x1 shl 5 // メディア(動画/音声)用
    const val JAVASCRIPT = 0x1 shl 6 // Javascript
}
