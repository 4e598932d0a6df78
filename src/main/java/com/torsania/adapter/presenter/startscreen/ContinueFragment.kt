/*
 * Shows the continue screen with a blinking tap prompt, an optional background image read from a
 * stored file path, and a full-screen tap area. A tap is throttled, moved to an io thread and
 * handled by ContinueClickHandler, which enables the system state, swaps the background music for
 * the start sound, asks TopUsecase to continue the game and pushes the webview route. The click
 * subscription lives in a CompositeDisposable that is cleared when the view is destroyed. The
 * create and destroy hooks record the class name for crash reports.
 */
package com.torsania.adapter.presenter.startscreen

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.torsania.DencoApplication
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer.SoundEffect
import com.torsania.di.ServiceLocator
import com.torsania.usecase.cases.TopUsecase
import com.torsania.util.Logger
import com.torsania.util.crash.CrashKeys
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.functions.Consumer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import jp.dorravel.loc.torsania.R
import kotlinx.coroutines.runBlocking
import me.eltetec.korouter.Component
import java.util.concurrent.TimeUnit

class ContinueFragment : Fragment(), Component {

    /**
     * Holds the click subscription made in onCreateView; it is cleared rather than disposed in
     * onDestroyView, so it still accepts the subscription of a view created later.
     */
    private val disposables = CompositeDisposable()

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onDestroy() {
        // The class name is written on destroy as well as on create, so crash reports still carry
        // it during teardown.
        CrashKeys.setFragment(this::class.java.name)
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        Logger.log("")

        val view = inflater.inflate(R.layout.fragment_continue, container, false)

         view.findViewById<ImageView>(R.id.start_fragment_tap_to_start)?.run {
             animation = AnimationUtils.loadAnimation(requireContext(), R.anim.transform_alpha)
        }

        val usecase = TopUsecase()
        view.findViewById<ImageView>(R.id.start_fragment_background)?.run {
            // runBlocking makes view creation wait for the path lookup, so the bitmap is set
            // before the view is returned; a null path leaves the layout's own image.
            runBlocking {
                usecase.loadDynamicTopImagePath()?.let {
                    setImageBitmap(BitmapFactory.decodeFile(it))
                }
            }
        }


        view.findViewById<ConstraintLayout>(R.id.start_fragment_layout)?.let {
            RxView.clicks(it)
                    .throttleFirst(800L, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.io())
                    .subscribe(ContinueClickHandler)
                    .addTo(disposables)
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashKeys.setFragment(this::class.java.name)
        Logger.log("")
    }

    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {
        Logger.log("$path")
    }

    override fun onLeave(path: String?, component: Component?) {}

    /**
     * A stateless singleton, so one instance serves every subscription; the click value is
     * ignored.
     */
    private object ContinueClickHandler : Consumer<Any> {
        override fun accept(click: Any) {
            ServiceLocator
                    .systemState
                    .setEnabled(true)
            AudioController.stopBgm()
            AudioController.playSe(SoundEffect.StartGame)
            TopUsecase().continueGame()
            // With no current router the push is skipped, but the system state, audio and
            // continueGame steps above have already run.
            DencoApplication.currentRouter
                    ?.push("webview")
        }
    }
}
