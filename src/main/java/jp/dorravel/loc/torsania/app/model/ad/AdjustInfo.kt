/*
 * Holds the event token constants for a completed Android purchase and a completed tutorial.
 */
package jp.dorravel.loc.torsania.app.model.ad

object AdjustInfo {

    // Android Purchase 完了
    const val PURCHASE_SUCCESS_TOKEN = "YOUR_PURCHASE_EVENT_TOKEN"

    // チュートリアル完了
    const val TUTORIAL_END_TOKEN = "YOUR_TUTORIAL_EVENT_TOKEN"
}
