/*
 * Title screen for a user who already has an id: BGM plays while the fragment is resumed and stops
 * on pause. A throttled tap area controls entry, showing the forced-update alert first, then the
 * maintenance dialog, and otherwise playing a sound and posting REPLACE_WEBVIEW on EventBus. This
 * fragment does not swap itself; whatever subscribes to JsObjectEvent performs the switch. Two
 * buttons open the cache-clear and agreement dialogs, and the cache-clear dialog calls back into
 * onCacheCleared, which shows a toast.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import de.greenrobot.event.EventBus

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.activity.MainActivity
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEvent
import jp.dorravel.loc.torsania.app.event.JsObjectEventCase
import jp.dorravel.loc.torsania.app.model.api.ForceUpdateCheck
import jp.dorravel.loc.torsania.app.model.api.MaintenanceChecker
import jp.dorravel.loc.torsania.app.model.debounce.ThrottleFirstOnClickListener
import jp.dorravel.loc.torsania.app.util.SoundPlayer

class AppStartGameFragment : AppBaseFragment(), AppCacheClearDialogFragment.OnCacheClearedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.layout_start_game_fragment, container, false)
    }

    override fun onPause() {
        super.onPause()
        stopBgm()
    }

    override fun onResume() {
        super.onResume()
        playBgm()
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The version label comes from a string literal, so it has to be edited by hand to match
        // the build.
        this.view!!.findViewById<TextView>(R.id.start_fragment_version_name_textview)
                .text = "ver." +
                "1.4.7"

        showWebviewSelectionDialogWithDebug()

        // タップ開始表示にアニメーションを設定
        val anim = AnimationUtils.loadAnimation(activity, R.anim.transform_alpha)
        // This attaches the transform_alpha animation to the tap-to-start image.
        this.view!!.findViewById<ImageView>(R.id.start_fragment_tap_to_start).animation = anim

        // The cast runs once, when the view is created; it throws ClassCastException if the host
        // is not MainActivity.
        val mainActivity = activity as MainActivity
        this.view!!.findViewById<View>(R.id.view_tap)
                .setOnClickListener(object : ThrottleFirstOnClickListener() {
                    override fun onClickDebounce(v: View) {
                        // The order sets priority: a build that needs a forced update sees the
                        // update alert even during maintenance.
                        if (ForceUpdateCheck.isUpdateRequired()) {
                            // 強制アップデート対象バージョンの場合は、アップデート誘導アラートを表示して、WebViewに遷移させない
                            ForceUpdateCheck.showUpdateAlert(mainActivity)
                        } else if (MaintenanceChecker.isMaintenance()) {
                            // メンテナンス中はWebViewに遷移させない
                            showMaintenanceDialog()
                        } else {
                            // Every sound path is a base name plus the preset extension from
                            // Config, so all the asset files must share that extension.
                            SoundPlayer.playSe("sounds/se/kirarin${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
                            // The switch to the WebView is requested, not done here; the event
                            // carries only the case value.
                            EventBus.getDefault().post(JsObjectEvent(JsObjectEventCase.REPLACE_WEBVIEW))
                        }
                    }
                })

        // キャッシュクリア
        this.view!!.findViewById<Button>(R.id.btn_clear_cache)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The touch sound plays before the dialog opens; the cache-clear dialog
                        // plays no sound of its own here.
                        playButtonTouchSe()
                        showCacheClearDialog()
                    }
                })

        // 同意画面
        this.view!!.findViewById<Button>(R.id.btn_agreement)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        playButtonTouchSe()
                        showAgreementDialog()
                    }
                })
    }

    // キャッシュクリアの完了
    override fun onCacheCleared() {
        // Shows the configured cleared message as a short toast centred on screen; it uses
        // context, so it runs only while the fragment is attached.
        val toast = Toast.makeText(context,
                Config.getStrings(ConfigStrings.DIALOG_CLEAR_CACHE_CLEARED_MESSAGE),
                Toast.LENGTH_SHORT)

        toast.setGravity(android.view.Gravity.CENTER, 0, 0)
        toast.show()
    }

    private fun showWebviewSelectionDialogWithDebug() {
    }

    /**
     * A dialog with one button: the message comes from MaintenanceChecker, and pressing the button
     * finishes the activity, so the user cannot go past the title during maintenance.
     */
    private fun showMaintenanceDialog() {
        EventBus.getDefault().post(AlertDialogEvent(
                Config.getStrings(ConfigStrings.MAINTENANCE_TITLE),
                MaintenanceChecker.getMaintenanceMessage(),
                Config.getStrings(ConfigStrings.MAINTENANCE_BUTTON_TITLE),
                null,
                DialogInterface.OnClickListener { _, _ ->
                    activity.finish()
                },
                null
        ))
    }

    private fun showCacheClearDialog() {
        val dialogFragment = AppCacheClearDialogFragment()
        // Each press creates a new dialog and registers this fragment on it, so onCacheCleared is
        // reached only through the instance being shown; the tag is read from that instance.
        dialogFragment.registerOnCacheClearedListener(this@AppStartGameFragment)
        dialogFragment.show(activity.supportFragmentManager,
                dialogFragment.SHOW_CACHE_CLEAR_DIALOG_TAG)
    }

    private fun showAgreementDialog() {
        val dialogFragment = AppAgreementDialogFragment()
        dialogFragment.show(activity.supportFragmentManager,
                dialogFragment.AGREEMENT_DIALOG_TAG)
    }

    /**
     * Called from onResume, so the BGM restarts each time the fragment resumes and pairs with
     * stopBgm in onPause.
     */
    private fun playBgm() {
        // BGM再生
        val assetPath = "sounds/bgm/station_memories" +
                Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        SoundPlayer.playBgm(assetPath)
    }

    private fun stopBgm() {
        // BGM停止
        SoundPlayer.stopBgm()
    }

    private fun playButtonTouchSe() {
        // This is the same touch sound that the new-game dialog buttons play.
        SoundPlayer.playSe("sounds/se/pon_0${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        @JvmStatic
        fun newInstance(): AppStartGameFragment {
            return AppStartGameFragment()
        }
    }
}
