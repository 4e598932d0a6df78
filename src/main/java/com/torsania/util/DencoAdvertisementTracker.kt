/*
 * Starts the Adjust SDK and sends its tutorial and purchase events. init picks the sandbox
 * environment when AppInfo reports a debuggable build, so AppInfo.configure has to run before it.
 * trackPurchase is on the companion, while finishTutorial is called on the shared instance.
 */
package com.torsania.util

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import jp.dorravel.loc.torsania.app.model.ad.AdjustInfo

/**
 * 広告計測 (Adjust)
 */
class DencoAdvertisementTracker {
    fun init(application: Application) {
        val environment =
            if (AppInfo.isDevelopment()) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        Adjust.onCreate(AdjustConfig(application, APP_TOKEN, environment))
    }

    fun finishTutorial() {
        Adjust.trackEvent(AdjustEvent(AdjustInfo.TUTORIAL_END_TOKEN))
    }

    /**
     * Tells Adjust when the activity comes to the front and leaves it.
     */
    class ActivityLifecycleObserver : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            Adjust.onResume()
        }

        override fun onPause(owner: LifecycleOwner) {
            Adjust.onPause()
        }
    }

    companion object {
        private const val APP_TOKEN = "YOUR_ADJUST_APP_TOKEN"

        val instance = DencoAdvertisementTracker()

        /**
         * A completed in-app purchase, as revenue in JPY.
         */
        fun trackPurchase(price: Double) {
            // The price is sent as revenue exactly as given, with no conversion; for example,
            // 120.0 is recorded as 120 JPY.
            Adjust.trackEvent(AdjustEvent(AdjustInfo.PURCHASE_SUCCESS_TOKEN).apply { setRevenue(price, "JPY") })
        }
    }
}
