/*
 * A settings panel that exposes a sound on/off switch, three volume sliders and a close button as
 * properties plus RxJava subjects. Each slider pushes every progress change to its own subject
 * while dragging, signals the shared commit subject only when the touch ends, then plays a sample
 * sound. Setting a property from code writes to the child widget and emits a commit; once
 * onAttachedToWindow has installed the listeners, that write also reaches the per-value subject
 * through the widget's change callback. The subjects are PublishSubjects, so subscribers see only
 * events sent after they subscribe.
 */
package com.torsania.external.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import jp.dorravel.loc.torsania.R
import com.torsania.audio.AudioController
import com.torsania.audio.SePlayer.SoundEffect
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class SoundConfigView : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Reads and writes the switch directly, so a child with this id must exist in the inflated
     * layout.
     */
    var soundAvailable: Boolean
        get() = findViewById<SwitchCompat>(R.id.sound_config_sound_available).isChecked
        set(available) {
            findViewById<SwitchCompat>(R.id.sound_config_sound_available).isChecked = available
            // While attached, a real change of the checked state also runs onCheckedChanged, which
            // emits another commit alongside this one.
            commitSubject.onNext(Unit)
        }

    private val soundAvailableSubject = PublishSubject.create<Boolean>()

    /**
     * Exposed as Subject, so callers can subscribe and can also push values themselves.
     */
    val changeSoundAvailableObservable: Subject<Boolean>
        get() = soundAvailableSubject

    var voiceVolume: Int
        get() = findViewById<SeekBar>(R.id.sound_config_voice_volume).progress
        set(value) {
            // Example: while attached, setting 40 over a current 30 makes onProgressChanged emit
            // 40 on voiceVolumeSubject and this line emit one commit; no sample sound plays
            // because no touch tracking ends.
            findViewById<SeekBar>(R.id.sound_config_voice_volume).progress = value
            commitSubject.onNext(Unit)
        }

    private val voiceVolumeSubject = PublishSubject.create<Int>()

    val changeVoiceVolumeObservable: Subject<Int>
        get() = voiceVolumeSubject

    var seVolume: Int
        get() = findViewById<SeekBar>(R.id.sound_config_se_volume).progress
        set(value) {
            findViewById<SeekBar>(R.id.sound_config_se_volume).progress = value
            commitSubject.onNext(Unit)
        }

    private val seVolumeSubject = PublishSubject.create<Int>()

    val changeSeVolumeObservable: Subject<Int>
        get() = seVolumeSubject

    var bgmVolume: Int
        get() = findViewById<SeekBar>(R.id.sound_config_bgm_volume).progress
        set(value) {
            findViewById<SeekBar>(R.id.sound_config_bgm_volume).progress = value
            commitSubject.onNext(Unit)
        }

    private val bgmVolumeSubject = PublishSubject.create<Int>()

    val changeBgmVolumeObservable: Subject<Int>
        get() = bgmVolumeSubject

    private val closeButtonSubject = PublishSubject.create<Unit>()

    val clickCloseButtonObservable: Subject<Unit>
        get() = closeButtonSubject

    // Signals that a setting was changed and should be saved
    private val commitSubject = PublishSubject.create<Unit>()

    val changeCommitObservable: Subject<Unit>
        get() = commitSubject

    /**
     * Listeners are installed on every attach and replace any set before, so the per-value
     * subjects receive widget changes only after attachment.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        findViewById<SwitchCompat>(R.id.sound_config_sound_available).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                    changeSoundAvailableObservable.onNext(isChecked)
                    // A switch toggle commits immediately, unlike the sliders, which wait for the
                    // touch to end.
                    changeCommitObservable.onNext(Unit)
                }
            }
        )
        findViewById<SeekBar>(R.id.sound_config_voice_volume).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, progress: Int, user: Boolean) {
                    // Fires for every progress step, including steps set from code; the user flag
                    // is ignored.
                    changeVoiceVolumeObservable.onNext(progress)
                }

                override fun onStartTrackingTouch(bar: SeekBar?) {
                }

                override fun onStopTrackingTouch(bar: SeekBar?) {
                    // Commit fires once per drag, after the progress values of that drag have been
                    // emitted.
                    changeCommitObservable.onNext(Unit)
                    AudioController.playVoiceSample()
                }
            }
        )
        findViewById<SeekBar>(R.id.sound_config_se_volume).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, progress: Int, user: Boolean) {
                    changeSeVolumeObservable.onNext(progress)
                }

                override fun onStartTrackingTouch(bar: SeekBar?) {
                }

                override fun onStopTrackingTouch(bar: SeekBar?) {
                    changeCommitObservable.onNext(Unit)
                    // Effect volume is previewed with the primary click effect.
                    AudioController.playSe(SoundEffect.ClickPrimary)
                }
            }
        )
        findViewById<SeekBar>(R.id.sound_config_bgm_volume).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar?, progress: Int, user: Boolean) {
                    changeBgmVolumeObservable.onNext(progress)
                }

                override fun onStartTrackingTouch(bar: SeekBar?) {
                }

                override fun onStopTrackingTouch(bar: SeekBar?) {
                    // Music volume is previewed with the same click effect as the effect slider.
                    changeCommitObservable.onNext(Unit)
                    AudioController.playSe(SoundEffect.ClickPrimary)
                }
            }
        )
        findViewById<Button>(R.id.sound_config_btn_close).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The close event is emitted before the negative click sound is requested.
                    clickCloseButtonObservable.onNext(Unit)
                    AudioController.playSe(SoundEffect.ClickNegative)
                }
            }
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
