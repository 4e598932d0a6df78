/*
 * Builds the start-new-game dialog as a transparent, centred AlertDialog around a custom layout
 * with three image buttons. The agreement button opens the agreement dialog on top. The new-game
 * button notifies SocialManager and opens the web fragment through MainActivity. The transfer
 * button calls refreshSocial. The last two then dismiss the dialog. Showing it plays an open
 * sound, any dismissal plays a close sound, and each creation runs a new-game storage check.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.activity.MainActivity
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.model.debounce.ThrottleFirstOnClickListener
import jp.dorravel.loc.torsania.app.model.social.SocialManager
import jp.dorravel.loc.torsania.app.util.cache.CacheManager
import jp.dorravel.loc.torsania.app.util.SoundPlayer

/**
 * 同意してはじめるダイアログ
 */
class AppStartNewGameDialogFragment : DialogFragment() {

    /**
     * The tag is an instance property, so a caller needs an instance to read it.
     */
    val NEW_GAME_DIALOG_TAG = "AppStartNewGameDialogFragment"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // インスタンス生成
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null root drops the layout params of the XML root; setView supplies the
        // container instead.
        val layout = inflater.inflate(R.layout.layout_start_new_game_dialog_fragment, null)

        // AlertDialogのインスタンスを直接作る
        val alertDialog = AlertDialog.Builder(activity).create()

        // 背景を透明にする
        alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Window設定
        alertDialog.window.setGravity(Gravity.CENTER)

        // 表示したいカスタムレイアウト指定
        alertDialog.setView(layout)

        // 同意
        val agreementButton = layout.findViewById<ImageView>(
            R.id.start_new_game_dialog_agreement_image
        )
        // This listener is not throttled and leaves this dialog open, so the agreement dialog
        // stacks above it.
        agreementButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showAgreementDialog()
            }
        })

        // 新しくプレイする
        val btnPlaynow = layout.findViewById<ImageView>(
            R.id.start_new_game_dialog_normal_start_image
        )
        btnPlaynow.setOnClickListener(object : ThrottleFirstOnClickListener() {
            override fun onClickDebounce(v: View) {
                // The new-game notice goes out before the web fragment opens; the cast fails if
                // the host is not MainActivity.
                SocialManager.getInstance().notifyNewGameStart()
                SoundPlayer.playSe("sounds/se/pon_0${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
                (activity as MainActivity).showWebFragment()
                // Dismissing the AlertDialog also reaches onDismiss below, so the close sound
                // plays right after the touch sound.
                alertDialog.dismiss()
            }

        })

        // 引き継ぐ
        val refreshButton = layout.findViewById<ImageView>(
            R.id.start_new_game_dialog_transfer_start_image
        )
        // Transfer skips the SocialManager new-game notice and hands off to refreshSocial instead.
        refreshButton.setOnClickListener(object : ThrottleFirstOnClickListener() {
            override fun onClickDebounce(v: View) {
                SoundPlayer.playSe("sounds/se/pon_0${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
                (activity as MainActivity).refreshSocial()
                alertDialog.dismiss()
            }
        })

        // 空き容量チェック
        val chkStorageSpace = CacheManager()
        // This runs on every dialog creation, including when the system recreates the dialog.
        chkStorageSpace.checkStorageSpaceOnNewGame(context)

        return alertDialog
    }

    private fun showAgreementDialog() {
        val dialogFragment = AppAgreementDialogFragment()
        dialogFragment.show(activity.supportFragmentManager,
                dialogFragment.AGREEMENT_DIALOG_TAG)
    }

    /**
     * This plays on every dismissal path: the buttons, back, or a tap outside.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)

        // ダイアログを閉じる音（close sound）の再生。
        SoundPlayer.playSe("sounds/se/pityun${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
    }

    /**
     * The open sound plays only through this show overload, after the fragment transaction is
     * committed.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)

        // ダイアログを開く音（open sound）の再生。
        SoundPlayer.playSe("sounds/se/pokon${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
