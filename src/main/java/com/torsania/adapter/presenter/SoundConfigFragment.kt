/*
 * Shows a dialog for adjusting music, sound effect and voice volumes and switching sound on or
 * off. On creation each stored setting is read once into the view, with 0–1 floats becoming whole
 * percentages. Afterwards the view's change streams send every edit back to the use case as a 0–1
 * float, and a debounced commit stream saves all four values together. All subscriptions share one
 * CompositeDisposable that is cleared in onDestroy, which also stops muted music and routes to the
 * web view.
 */
package com.torsania.adapter.presenter

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.torsania.DencoApplication
import com.torsania.audio.AudioController
import com.torsania.di.ServiceLocator
import com.torsania.external.view.SoundConfigView
import com.torsania.usecase.cases.MediaConfigUsecase
import com.torsania.util.crash.CrashKeys
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import java.util.concurrent.TimeUnit
import jp.dorravel.loc.torsania.R
import me.eltetec.korouter.Component

class SoundConfigFragment: DialogFragment(), Component {

    private val disposables = CompositeDisposable()

    private val soundUseCase: MediaConfigUsecase = MediaConfigUsecase()

    /**
     * Ignores the emitted Unit and reads the view's current sliders and switch, so the save
     * reflects whatever the view shows when the debounce fires.
     */
    class CommitConsumer(private val view: SoundConfigView, private val fragment: SoundConfigFragment):
            Consumer<Unit> {
        override fun accept(unit: Unit) {
            // The view holds whether sound is available, while the save takes a mute flag, so the
            // switch is negated: available true saves mute false.
            fragment.soundUseCase.saveSoundConfig(
                fragment.toVolume(view.bgmVolume),
                fragment.toVolume(view.seVolume),
                fragment.toVolume(view.voiceVolume),
                !view.soundAvailable
            )
        }

    }

    /**
     * toInt truncates toward zero, so 0.456 becomes 45; toVolume goes the other way, turning 75
     * into 0.75.
     */
    private fun toPercent(f: Float): Int {
        return (f * 100).toInt()
    }

    private fun toVolume(i: Int): Float {
        return i.toFloat() / 100
    }

    /**
     * Each volume consumer casts to Number and sets one slider, so 0.6 shows as 60; a non-number
     * value throws ClassCastException.
     */
    class BgmVolumeConsumer(private val view: SoundConfigView, private val fragment: SoundConfigFragment):
            Consumer<Any> {
        override fun accept(value: Any) {
            view.bgmVolume = fragment.toPercent((value as Number).toFloat())
        }
    }

    class SeVolumeConsumer(private val view: SoundConfigView, private val fragment: SoundConfigFragment):
            Consumer<Any> {
        override fun accept(value: Any) {
            view.seVolume = fragment.toPercent((value as Number).toFloat())
        }
    }

    class VoiceVolumeConsumer(private val view: SoundConfigView, private val fragment: SoundConfigFragment):
            Consumer<Any> {
        override fun accept(value: Any) {
            view.voiceVolume = fragment.toPercent((value as Number).toFloat())
        }
    }

    /**
     * Shows the inverse of the stored mute flag, so the first(true) default leaves sound
     * unavailable.
     */
    class SoundAvailableConsumer(private val view: SoundConfigView): Consumer<Boolean> {
        override fun accept(value: Boolean) {
            view.soundAvailable = !value
        }
    }

    /**
     * Clears the crash key, stops music only if its settings are muted, routes to the web view,
     * then cancels subscriptions before the base class runs.
     */
    override fun onDestroy() {
        CrashKeys.setDialogFragment(null)
        AudioController.bgmPlayer.volumeSettings.let {
            if (it.mute) {
                AudioController.stopBgm()
            }
        }
        DencoApplication.currentRouter?.replace("/webview")
        disposables.clear()
        super.onDestroy()
    }

    override fun onResume() {
        CrashKeys.setDialogFragment(tag)
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashKeys.setDialogFragment(tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        AudioController.stopAll()

        // Without an attached activity there is no context to inflate or host the dialog, so this
        // throws.
        val activity = activity ?: throw DencoLifeCycleException()

        // No parent is given because setContentView below makes the Dialog its container; the cast
        // fails if the layout root is not a SoundConfigView.
        val v = activity.layoutInflater.inflate(R.layout.view_sound_config_dialog, null) as SoundConfigView

        // Current settings are read once to initialise the controls
        ServiceLocator.soundConfigState.mute.observable
            .first(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SoundAvailableConsumer(v))
            .addTo(disposables)

        // first(0f) takes one value and then ends; if the stream completes empty, the slider shows
        // 0.
        ServiceLocator.soundConfigState.bgmVolume.observable
            .first(0f)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(BgmVolumeConsumer(v, this))
            .addTo(disposables)

        ServiceLocator.soundConfigState.seVolume.observable
            .first(0f)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SeVolumeConsumer(v, this))
            .addTo(disposables)

        ServiceLocator.soundConfigState.voiceVolume.observable
            .first(0f)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(VoiceVolumeConsumer(v, this))
            .addTo(disposables)

        // Live edits go to the use case on every change, separately from the commit below that
        // calls saveSoundConfig.
        v.changeBgmVolumeObservable
            .subscribe { volume -> soundUseCase.changeBgmVolume(toVolume(volume)) }
            .addTo(disposables)

        v.changeSeVolumeObservable
            .subscribe { volume -> soundUseCase.changeSeVolume(toVolume(volume)) }
            .addTo(disposables)

        v.changeVoiceVolumeObservable
            .subscribe { volume -> soundUseCase.changeVoiceVolume(toVolume(volume)) }
            .addTo(disposables)

        v.changeSoundAvailableObservable
            .subscribe { available -> soundUseCase.changeSoundMute(!available)
            }
            .addTo(disposables)


        // Only a commit followed by 50 ms of quiet passes, so commits 10 ms apart produce one save
        // after the last one.
        v.changeCommitObservable
            .debounce(50L, TimeUnit.MILLISECONDS)
            .subscribe(CommitConsumer(v, this))
            .addTo(disposables)


        v.clickCloseButtonObservable
            .subscribe {dialog?.dismiss()}
            .addTo(disposables)

        return Dialog(activity).apply {
            setContentView(v)
        }
    }

    private var cachedViews: HashMap<Int, View>? = null
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    override fun onLeave(path: String?, component: Component?) {
    }

    override fun onEnter(path: String?, component: Component?, params: Map<String, String>?) {
    }

    fun clearViews() {
        cachedViews?.clear()
    }

}
