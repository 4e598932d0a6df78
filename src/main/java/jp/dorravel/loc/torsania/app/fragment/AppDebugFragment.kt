package jp.dorravel.loc.torsania.app.fragment

import android.os.Bundle
import android.support.v7.app.AlertDialog

import jp.dorravel.loc.torsania.R

/**
 * Launch screen of debug builds, shown by MainActivity instead of the splash. It asks which web
 * view engine this run uses (AppConfig.hasUseCrossWalk), then goes on to the splash.
 */
class AppDebugFragment : AppBaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Either button stores the choice and closes the dialog; the splash follows.
        AlertDialog.Builder(activity!!)
                .setTitle(R.string.debug_webview_selection_title)
                .setPositiveButton(R.string.debug_webview_crosswalk, EnableCrossWalkOnClickListener)
                .setNegativeButton(R.string.debug_webview_webview, DisableCrossWalkOnClickListener)
                .setCancelable(false)
                .setOnDismissListener { startFragment(fragmentManager, AppSplashFragment::class.java) }
                .show()
    }

    companion object {
        @JvmStatic
        fun newInstance(): AppDebugFragment {
            return AppDebugFragment()
        }
    }
}
