/*
 * Runs the start screen: it inflates the layout, sets a version label, makes the tap prompt blink,
 * and wires the start area and the terms button. Background music is tied to the lifecycle: it
 * starts in onResume and stops in onPause, and each resume also refreshes the client data cache. A
 * tap on the start area first checks for a forced update and then for maintenance, each of which
 * stops the flow. Only when neither applies does it play a start sound and open the new-game
 * dialog. Each sound asset path joins a folder, a base name and the extension read from Config.
 */
package jp.dorravel.loc.torsania.app.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import de.greenrobot.event.EventBus
import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent
import jp.dorravel.loc.torsania.app.model.check.ForceUpdateCheck
import jp.dorravel.loc.torsania.app.model.check.MaintenanceChecker
import jp.dorravel.loc.torsania.app.model.debounce.ThrottleFirstOnClickListener
import jp.dorravel.loc.torsania.app.util.SoundPlayer
import jp.dorravel.loc.torsania.app.util.cache.CacheManager

/**
 * スタート画面
 */
class AppStartNewGameFragment : AppBaseFragment(){

    //----------------------------------------
    // 画面ライフサイクルイベント
    //----------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container; if inflater is null, the fragment has no view.
        return inflater?.inflate(R.layout.layout_start_new_game_fragment, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with playBgm in onResume so the music stops while the screen is not in the
        // foreground.
        stopBgm()
    }

    override fun onResume() {
        super.onResume()

        playBgm()

        // クライアントデータキャッシュを更新
        CacheManager().refresh(context)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        //バージョン名
        val versionNameTxtView = this.view.findViewById<TextView>(R.id.start_new_game_fragment_version_name_textview)
        // Gives the label "ver.1.4.7".
        val versionName = "ver." + "1.4.7"
        versionNameTxtView.setText(versionName)

        //WebView種別選択
        showWebviewSelectionDialogWithDebug()

        // ***** 点滅させる *****
        val transformAlphaAnim: Animation = AnimationUtils.loadAnimation(activity, R.anim.transform_alpha)
        // Views are looked up through the fragment's view property, not the view parameter.
        val animView = this.view.findViewById<ImageView>(R.id.start_new_game_fragment_tap_to_start)
        animView.setAnimation(transformAlphaAnim)

        // ***** タップでスタート *****
        val tapToStartView = this.view.findViewById<View>(R.id.new_game_view_tap)
        // Start taps go through ThrottleFirstOnClickListener, so the checks run in onClickDebounce
        // rather than onClick.
        tapToStartView.setOnClickListener(object : ThrottleFirstOnClickListener() {
            override fun onClickDebounce(v: View) {
                // 強制アップデート判定
                val forceUpdate = ForceUpdateCheck.isRequired()
                // A forced update takes priority, and returning here skips the maintenance check,
                // the sound and the dialog.
                if (forceUpdate){
                    ForceUpdateCheck.requestUpdate(activity)
                    return
                }

                // メンテナンス判定
                val isMaintenance = MaintenanceChecker.isMaintenance()
                // Checked only after the update check; during maintenance the game cannot be
                // started from this screen.
                if (isMaintenance){
                    showMaintenanceDialog()
                    return
                }

                //スタートSE再生
                val extension = Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
                // For example, with an extension of ".ogg" this builds "sounds/se/kirarin.ogg".
                val fileName = "kirarin$extension"
                val assetPath = "sounds/se/$fileName"
                SoundPlayer.playSe(assetPath)

                //ニューゲームダイアログ表示
                showNewgameDialog()
            }
        })

        // 利用規約ボタン
        val btnNewGameAgreement = this.view.findViewById<Button>(R.id.btn_new_game_agreement)
        // The terms button uses a plain listener, so it is not throttled and skips the update and
        // maintenance checks.
        btnNewGameAgreement.setOnClickListener(View.OnClickListener {
            playButtonTouchSe()
            showAgreementDialog()
        })

    }

    private fun showWebviewSelectionDialogWithDebug() {
    }

    /**
     * メンテナンス中ダイアログを表示
     */
    private fun showMaintenanceDialog() {
        // The dialog is not built here: an AlertDialogEvent is posted on the default EventBus for
        // a subscriber to display, and its button listener finishes the hosting activity.
        EventBus.getDefault().post(
            AlertDialogEvent(
                Config.getStrings(ConfigStrings.MAINTENANCE_TITLE),
                MaintenanceChecker.getMessage(),
                Config.getStrings(ConfigStrings.MAINTENANCE_BUTTON_TITLE),
                null,
                DialogInterface.OnClickListener { _, _->
                    activity.finish()
                },
                null
            )
        )
    }

    /**
     * 利用規約ダイアログ
     */
    private fun showAgreementDialog(){
        val fragment: AppAgreementDialogFragment = AppAgreementDialogFragment()
        // Shown on the activity's support fragment manager and tagged with the dialog's own
        // AGREEMENT_DIALOG_TAG.
        fragment.show(activity.supportFragmentManager, fragment.AGREEMENT_DIALOG_TAG)
    }

    private fun showNewgameDialog(){
        // ニューゲームダイアログ
        val fragment: AppStartNewGameDialogFragment = AppStartNewGameDialogFragment()
        // Shown the same way as the agreement dialog, using the dialog's NEW_GAME_DIALOG_TAG.
        fragment.show(activity.supportFragmentManager, fragment.NEW_GAME_DIALOG_TAG)
    }

    /**
     * BGM再生
     */
    private fun playBgm() {
        // Each call reads the extension again, so a change in Config applies on the next resume.
        val extension = Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        val fileName = "station_memories$extension"
        val assetPath = "sounds/bgm/$fileName"
        SoundPlayer.playBgm(assetPath)
    }

    /**
     * BGM停止
     */
    private fun stopBgm() {
        SoundPlayer.stopBgm()
    }

    /**
     * ボタンタッチSE再生
     */
    private fun playButtonTouchSe() {
        val extension = Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        val fileName = "pon_0$extension"
        val assetPath = "sounds/se/$fileName"
        SoundPlayer.playSe(assetPath)
    }

    //----------------------------------------
    // オーバーライド関数
    //----------------------------------------
    override fun onDestroyView() {
        super.onDestroyView()
    }

    //----------------------------------------
    // コンパニオンオブジェクト
    //----------------------------------------
    companion object {
        @JvmStatic
        fun newInstance(): AppStartNewGameFragment {
            return AppStartNewGameFragment()
        }
    }

}
