/*
 * Builds the login screen: it inflates a layout and wires its start and Twitter image buttons to
 * throttling click listeners. Each click plays the same sound effect, then calls into the hosting
 * MainActivity, either to show the web fragment or to refresh social state. The fragment must be
 * attached to a MainActivity for either click to work.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.activity.MainActivity
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.model.debounce.ThrottleFirstOnClickListener
import jp.dorravel.loc.torsania.app.util.SoundPlayer
import kotlin.jvm.JvmStatic

class AppLoginFragment: AppBaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A null inflater yields a null view, so no buttons get wired.
        return inflater?.inflate(R.layout.layout_login_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // view!! is non-null here because onViewCreated runs after onCreateView returned the
        // inflated layout. It throws if the inflater was null and no view was created.
        view!!.findViewById<ImageButton>(R.id.login_fragment_start_button)
            .setOnClickListener(object: ThrottleFirstOnClickListener() {
                // The cast throws if the host is not a MainActivity or the fragment is detached.
                override fun onClickDebounce(v: View) {
                    // The extension comes from config, so a value of ".ogg" would play
                    // "sounds/se/pon_0.ogg".
                    SoundPlayer.play("sounds/se/pon_0" + Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION))
                    (activity as MainActivity).showWebFragment()
                }
            })

        view!!.findViewById<ImageButton>(R.id.login_fragment_twitter_button)
            .setOnClickListener(object: ThrottleFirstOnClickListener() {
                override fun onClickDebounce(v: View) {
                    SoundPlayer.play("sounds/se/pon_0" + Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION))
                    (activity as MainActivity).refreshSocial()
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance(): AppLoginFragment {
            return AppLoginFragment()
        }
    }
}
