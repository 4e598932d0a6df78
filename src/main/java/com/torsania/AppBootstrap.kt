/*
 * Starts the app in a fixed order: app and device info is recorded, a key is loaded from resources
 * into DigestSigner, the session is set up, and a router is built and stored on the application.
 * The router is a KoRouter whose route tree comes from RouteGraphBuilder, which is given a map
 * holding one component instance per key.
 */
package com.torsania

import android.os.Build
import com.torsania.headers.AppSession
import com.torsania.adapter.presenter.BaseFragment
import com.torsania.adapter.presenter.CacheClearDialogFragment
import com.torsania.adapter.presenter.PermissionDialogPresenter
import com.torsania.adapter.presenter.SnsConnectionDialogPresenter
import com.torsania.adapter.presenter.SoundConfigFragment
import com.torsania.adapter.presenter.TopFragment
import com.torsania.adapter.presenter.WebViewFragment
import com.torsania.util.AppInfo
import com.torsania.util.DigestSigner
import com.torsania.util.Platform
import jp.dorravel.loc.torsania.R
import me.eltetec.korouter.KoRouter
import me.eltetec.korouter.Component

class AppBootstrap {

    companion object {

        /**
         * Takes the root component that becomes the top of the route tree; the router is assigned
         * last, after the other three calls have returned.
         */
        fun initialize(rootPresenter: Component, context: DencoApplication) {
            AppInfo.configure(
                    debuggable = false,
                    packageName = "jp.dorravel.loc.torsania",
                    buildType = "release",
                    versionCode = 95,
                    versionName = "3.2.10",
                    platform = Platform.ANDROID,
                    androidRelease = Build.VERSION.RELEASE,
                    androidDisplay = Build.DISPLAY,
                    androidModel = Build.MODEL
            )
            DigestSigner.digestKey = context.getString(R.string.incomplete_digest_key)
            AppSession.initialize(context)
            context.router = buildRouter(rootPresenter)
        }

        private fun buildRouter(rootPresenter: Component): KoRouter {
            // One instance is made per key and shared across routes: in RouteGraphBuilder "top"
            // serves three routes and so does "none". Every key looked up there must exist here,
            // or getValue throws while the router is built.
            val routes: Map<String, Component> = mapOf(
                    "cacheClearDialog" to CacheClearDialogFragment(),
                    "envDialog" to BaseFragment(),
                    "permissionDialog" to PermissionDialogPresenter(),
                    "snsConnectionDialog" to SnsConnectionDialogPresenter(),
                    "soundConfigDialog" to SoundConfigFragment(),
                    "top" to TopFragment(),
                    "webview" to WebViewFragment(),
                    "none" to NoopRouteHandler()
            )
            return KoRouter.build(RouteGraphBuilder(rootPresenter, routes))
        }
    }
}
