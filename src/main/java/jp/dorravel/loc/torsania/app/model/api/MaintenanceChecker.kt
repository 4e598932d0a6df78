package jp.dorravel.loc.torsania.app.model.api

import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.model.Maintenance.AppMaintenanceInfo

/**
 * The maintenance state from the last answer of /api/maintenance (ApiLoader). A hard maintenance
 * period closes the game; its text is "start ~ end" and the notice.
 */
object MaintenanceChecker {
    const val PATH = "/api/maintenance"

    private var info = AppMaintenanceInfo()

    @JvmStatic
    fun saveResponse(body: String): Boolean {
        info = AppMaintenanceInfo().apply { saveMaintenanceInfoForResponse(body) }
        return true
    }

    @JvmStatic
    fun isMaintenance(): Boolean = info.hardFlag

    @JvmStatic
    fun getMaintenanceMessage(): String? =
        info.hardText ?: Config.getStrings(ConfigStrings.MAINTENANCE_ALERT_BODY_ERROR_UNKNOWN_DATA)
}
