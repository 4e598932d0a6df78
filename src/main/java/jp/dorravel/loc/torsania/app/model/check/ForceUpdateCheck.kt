package jp.dorravel.loc.torsania.app.model.check

import android.app.Activity

/**
 * model.api.ForceUpdateCheck under the names that the new-game screen uses.
 */
object ForceUpdateCheck {
    @JvmStatic
    fun isRequired(): Boolean = jp.dorravel.loc.torsania.app.model.api.ForceUpdateCheck.isUpdateRequired()

    @JvmStatic
    fun requestUpdate(activity: Activity) = jp.dorravel.loc.torsania.app.model.api.ForceUpdateCheck.showUpdateAlert(activity)
}
