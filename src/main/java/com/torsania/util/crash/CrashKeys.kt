/*
 * Tags Crashlytics reports with the device id as user id and with the current activity, fragment
 * and dialog fragment names as custom keys.
 */
package com.torsania.util.crash

import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashKeys {

    fun setUserId(deviceId: String) {
        FirebaseCrashlytics.getInstance().setUserId(deviceId)
    }

    fun setActivity(name:String){
        FirebaseCrashlytics.getInstance().setCustomKey("activity",name)
    }

    fun setDialogFragment(name:String?){
        // A null name is stored as the text null.
        FirebaseCrashlytics.getInstance().setCustomKey("dialog_fragment",name.toString())
    }

    fun setFragment(name:String){
        FirebaseCrashlytics.getInstance().setCustomKey("fragment",name)
    }

}
