package jp.dorravel.loc.torsania.app.model.check

/**
 * model.api.MaintenanceChecker under the names that the new-game screen uses.
 */
object MaintenanceChecker {
    @JvmStatic
    fun isMaintenance(): Boolean = jp.dorravel.loc.torsania.app.model.api.MaintenanceChecker.isMaintenance()

    @JvmStatic
    fun getMessage(): String? = jp.dorravel.loc.torsania.app.model.api.MaintenanceChecker.getMaintenanceMessage()
}
