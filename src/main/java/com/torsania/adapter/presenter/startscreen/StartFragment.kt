/*
 * Shows the title screen with a blinking tap prompt and a new-game tap area. Taps on that area are
 * moved to an io thread and throttled to one per 800 ms. Each tap that passes plays the click
 * sound, logs the click and opens the new-game dialog from NewGameDialogFactory under the
 * startNewGameDialog tag. Router callbacks log the entered path, and the create and destroy hooks
 * record the class name for crash reports.
 */
package com.torsania.adapter.presenter.startscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.torsania.adapter.presenter.showDialogIfAddedToActivity
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer.SoundEffect
import com.torsania.util.Logger
import com.torsania.util.crash.CrashKeys
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.schedulers.Schedulers
import jp.dorravel.loc.torsania.R
import me.eltetec.korouter.Component
import java.util.concurrent.TimeUnit

class StartFragment : Fragment(), Component {

    override fun onDestroy() {
        CrashKeys.setFragment(this::class.java.name)
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Logger.log("")
        val view = inflater.inflate(R.layout.fragment_start, container, false)

        view.findViewById<ImageView>(R.id.start_fragment_tap_to_start)?.run {
            // The host activity serves as the animation context, since the fragment is attached
            // while its view is being created.
            animation = AnimationUtils.loadAnimation(activity, R.anim.transform_alpha)
        }

        view.findViewById<View>(R.id.new_game_view_tap)?.run {
            RxView.clicks(this)
                    .observeOn(Schedulers.io())
                    .throttleFirst(800L, TimeUnit.MILLISECONDS)
                    .subscribe {
                        AudioController.playSe(SoundEffect.ClickPrimary)
                        Logger.log("$it")
                        showDialogIfAddedToActivity("startNewGameDialog", NewGameDialogFactory)
                    }
        }
        return view
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashKeys.setFragment(this::class.java.name)
        Logger.log("")
    }

    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {
        // Entering the route only logs the path; the component and params are not used.
        Logger.log("$path")
    }

    override fun onLeave(path: String?, component: Component?) {}
}
