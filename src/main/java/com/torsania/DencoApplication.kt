/*
 * Keeps the running application in a static weak reference so other code can reach its context and
 * router without holding it directly. It also enables multidex and starts the advertisement
 * tracker once the app is created.
 */
package com.torsania

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.torsania.util.DencoAdvertisementTracker
import me.eltetec.korouter.KoRouter
import java.lang.ref.WeakReference

class DencoApplication : Application() {
    companion object {
        private var instanceRef: WeakReference<DencoApplication?> = WeakReference(null)
        val current get() = instanceRef
        val context: Context? get() = instanceRef.get()
        /**
         * This is null until onCreate has run, and reading it before router has been assigned
         * throws because router is lateinit.
         */
        val currentRouter
            get() = instanceRef.get()?.let {
                it.router
            }
    }

    lateinit var router: KoRouter

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        instanceRef = WeakReference(this)
        DencoAdvertisementTracker.instance.init(this)
    }
}
