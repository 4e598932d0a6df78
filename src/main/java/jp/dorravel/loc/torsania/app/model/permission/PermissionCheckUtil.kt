/*
 * Reports whether fine location access is granted, and lists it as a permission to request when it
 * is not. The two boolean checks run the same test and treat devices below API 23 as granted,
 * because runtime permission checks do not exist there. The list builder has no version guard and
 * is marked for API 23, so callers must check the version before calling it.
 */
package jp.dorravel.loc.torsania.app.model.permission

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * パーミッションチェック関連
 */
object PermissionCheckUtil {

    /**
     * 位置情報パーミッションの現在のステータスを取得
     * @param applicationContext Context &nbsp;ApplicationContext
     * @return boolean &nbsp;位置情報パーミッションのステータス
     */
    @JvmStatic fun isLocationGrantedPermissions(applicationContext: Context): Boolean {
        // Short-circuits on old devices, so checkSelfPermission, an API 23 method, is only reached
        // on API 23 and above.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     *指定したcontextで位置情報のパーミッションが許可されているかをチェックする
     * @param applicationContext Context コンテキスト
     * @return boolean true:許可 false不許可
     */
    @JvmStatic fun checkSelfPermissionLocation(applicationContext: Context): Boolean {
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M || applicationContext.checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.M)
    fun getDeGrantedLocationPermissions(applicationContext: Context): MutableList<String> {
        val permissionsToBeRequested = ArrayList<String>()
        // Returns an empty list when fine location is already granted; otherwise the list holds
        // exactly that one permission, ready to pass to a request call.
        if (applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsToBeRequested.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return permissionsToBeRequested
    }
}
