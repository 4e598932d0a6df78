/*
 * Shows a confirm dialog with a cancel button and a clear-cache button, and plays sound effects on
 * show, dismiss and each button tap. Clearing posts a JsObjectEvent on the default EventBus for
 * some subscriber to act on. It then calls the optional OnCacheClearedListener and dismisses, in
 * that order. A listener can be set either by assigning the property or through
 * registerOnCacheClearedListener.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.app.Dialog
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.content.DialogInterface
import android.widget.Button

import de.greenrobot.event.EventBus

import java.util.EventListener

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.JsObjectEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEventCase
import jp.dorravel.loc.torsania.app.util.SoundPlayer

class AppCacheClearDialogFragment : DialogFragment() {

    val SHOW_CACHE_CLEAR_DIALOG_TAG = "cache_clear_dialog"

    /**
     * Null means nobody is told when the clear button is tapped.
     */
    var onCacheClearedListener: OnCacheClearedListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inf = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inf.inflate(R.layout.dialog_clear_cache, null)
        val alertDialog = AlertDialog.Builder(activity).create()

        alertDialog.setView(layout)
        alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setupView(layout)

        return alertDialog

    }

    override fun onStart() {
        super.onStart()
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        SoundPlayer.play(
                "sounds/se/pokon" +
                Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        )
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        SoundPlayer.play(
                "sounds/se/pityun" +
                Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        )
    }

    private fun setupView(v: View) {

        // 閉じるボタン
        val closeBtn = v.findViewById<Button>(R.id.btn_cancel)
        // The cancel button may be missing from the layout, but btn_clear_cache must exist,
        // because its lookup is used without a null check.
        if (closeBtn != null) {
            closeBtn.setOnClickListener {
                playButtonTouchSe()
                // dialog is the fragment's own dialog; dismissing it triggers onDismiss, so a tap
                // plays pon_0 followed by pityun.
                dialog.dismiss()
            }
        }

        // キャッシュクリア
        v.findViewById<Button>(R.id.btn_clear_cache).setOnClickListener {
            playButtonTouchSe()
            // The event is posted before the listener is called, and the dialog is dismissed last.
            clearCache()

            onCacheClearedListener?.onCacheCleared()
            dialog.dismiss()
        }
    }

    /**
     * Caches をクリアする
     */
    private fun clearCache() {
        // Nothing is cleared in this class. It only builds a JsObjectEvent for
        // TAP_WEBVIEW_CACHE_CLEAR_BUTTON and posts it on the default EventBus.
        EventBus.getDefault().post(JsObjectEvent(JsObjectEventCase.TAP_WEBVIEW_CACHE_CLEAR_BUTTON))
    }

    private fun playButtonTouchSe() {
        SoundPlayer.play(
                "sounds/se/pon_0" +
                Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Extends the java.util.EventListener marker interface, which adds no methods.
     */
    interface OnCacheClearedListener : EventListener {
        fun onCacheCleared()
    }

    /**
     * Same as assigning onCacheClearedListener directly, so it replaces any earlier listener.
     */
    fun registerOnCacheClearedListener(listener: OnCacheClearedListener) {
        this.onCacheClearedListener = listener
    }
}
