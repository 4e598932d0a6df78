/*
 * Shows a sound settings dialog. A switch toggles whether sound is enabled, and two seek bars set
 * the BGM and SE volumes. All of them read and write the shared SettingsHolder instance and push
 * changes to SoundPlayer. The seek bars are enabled only while sound is on, both when they are set
 * up and whenever the switch changes. Preview sounds play on enable, on release of a seek bar, on
 * show and on dismiss.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.info.AppConfig.SettingsHolder
import jp.dorravel.loc.torsania.app.util.SoundPlayer

class AppSoundConfigDialogFragment : DialogFragment() {

    /**
     * Shared instance: the setup code reads initial values from it and the listeners write changes
     * back to it.
     */
    private val soundConfig : SettingsHolder = SettingsHolder.getInstance()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val alertDialog = AlertDialog.Builder(activity!!).create()

        val inflater = activity!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.layout_sound_config_dialog, null)
        alertDialog.setView(layout)


        setupSwitch(layout)


        val seekbarBgm = layout.findViewById<SeekBar>(R.id.sound_config_dialog_volume_bgm_config_seekbar)
        val seekbarSe = layout.findViewById<SeekBar>(R.id.sound_config_dialog_volume_se_config_seekbar)

        setupSeekBar(seekbarBgm)
        setupSeekBar(seekbarSe)

        val buttonClose = layout.findViewById<ImageButton>(R.id.sound_config_dialog_close_btn)
        buttonClose.setOnClickListener {
            alertDialog.dismiss()
        }

        return alertDialog;
    }

    private fun setupSwitch(layout: View) {


        val toggleButton = layout.findViewById<SwitchCompat>(R.id.sound_config_dialog_switch)
        // The initial state is set before the listener is attached, so opening the dialog does not
        // re-run the enable or stop logic.
        toggleButton.isChecked = soundConfig.isSoundEnabled()

        toggleButton.setOnCheckedChangeListener { _, isChecked ->
            soundConfig.setSoundEnabled(isChecked)
            if (isChecked){
                // SoundPlayer is re-initialised on each enable, before it is enabled and played.
                SoundPlayer.init(activity!!.applicationContext)

                // 音楽プレイヤーが稼働中の場合はSEも抑制する
                val audioManager = activity!!.applicationContext.getSystemService(AppCompatActivity.AUDIO_SERVICE) as AudioManager
                SoundPlayer.setEnabled(audioManager.isMusicActive.not())
                // Preview sound; it depends on the enabled state set just above.
                SoundPlayer.play("sounds/se/pon_0${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
            }
            else{
                SoundPlayer.stop()
            }

            // Looked up inside the listener because the seek bars are only fetched later in
            // onCreateDialog.
            val seekbarBgm = layout.findViewById<SeekBar>(R.id.sound_config_dialog_volume_bgm_config_seekbar)
            val seekbarSe = layout.findViewById<SeekBar>(R.id.sound_config_dialog_volume_se_config_seekbar)
            seekbarBgm.isEnabled = isChecked
            seekbarSe.isEnabled = isChecked

        }
    }

    /**
     * The stored volume is scaled to seek bar progress. For example, with seekbar_max 100, a
     * volume of 0.5 gives progress 50, and dragging to 30 stores 0.3.
     */
    private fun setupSeekBar(seekBar: SeekBar){
        val tag = getSeekBarTag(seekBar)

        val seekbarMax = resources.getInteger(R.integer.seekbar_max)
        // Set before the listener is attached, so this initial value is not written back.
        seekBar.progress = (soundConfig.getVolume(tag) * seekbarMax).toInt()
        seekBar.isEnabled = soundConfig.isSoundEnabled()

        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Float division keeps the value in the 0 to 1 range. It runs on every progress
                // change, whether or not it came from the user.
                soundConfig.setVolume(progress.toFloat()/seekbarMax, tag)
                SoundPlayer.setVolume(soundConfig.getVolume(tag), tag)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            // Previews once when the drag ends, not on every step.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                SoundPlayer.play("sounds/se/pon_0${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
            }
        })
    }

    /**
     * Only the two volume seek bars have a tag; any other id yields "".
     */
    private fun getSeekBarTag(seekBar: SeekBar): String{
        return when (seekBar.id){
            R.id.sound_config_dialog_volume_bgm_config_seekbar -> soundConfig.getBgmTag()
            R.id.sound_config_dialog_volume_se_config_seekbar -> soundConfig.getSeTag()
            else -> ""
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        SoundPlayer.play("sounds/se/pityun${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        // The sound plays after super.show, just as the dismiss sound plays after super.onDismiss.
        SoundPlayer.play("sounds/se/pokon${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
    }

}
