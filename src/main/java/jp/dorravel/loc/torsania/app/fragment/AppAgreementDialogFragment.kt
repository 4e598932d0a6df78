/*
 * Shows a centered, transparent-backed dialog that loads its body text from the server and shows
 * it once it arrives. onCreateDialog inflates the layout and calls initText, which queues a Volley
 * GET on NetworkQueue. The response listener then writes into that same layout after the dialog is
 * already on screen. The progress bar is hidden on a successful parse, a JSON failure and a
 * network error alike. show and onDismiss each play a sound effect, so opening and closing are
 * both audible.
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
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.content.DialogInterface
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONException
import org.json.JSONObject

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.util.SoundPlayer
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel

class AppAgreementDialogFragment : DialogFragment() {

    /**
     * Relative path; initText appends it to the INDEX_URL config value, so a trailing slash on
     * INDEX_URL would give a doubled slash.
     */
    private val TOS_API_URL: String = "/api/agreement"

    /**
     * Passed as the tag to NetworkQueue.add with the agreement request.
     */
    val AGREEMENT_DIALOG_TAG: String = "agreement"


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {


        val inf: LayoutInflater =
                activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inf.inflate(R.layout.layout_agreement_dialog, null)
        val alertDialog = AlertDialog.Builder(activity).create()

        // Clears the default dialog background so only the inflated layout is drawn.
        alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.window.setGravity(Gravity.CENTER)

        // viewを引数にセット
        alertDialog.setView(layout)

        // テキストの初期表示
        initText(layout)

        // The close button is the layout's only dismiss control; dismissing runs onDismiss and its
        // closing sound.
        layout.findViewById<ImageButton>(R.id.agreement_dialog_btn_close).setOnClickListener {
            alertDialog.dismiss()
        }

        return alertDialog

    }


    /**
     * Starts the request and returns at once; the text view and progress bar are updated later
     * from the Volley callbacks.
     */
    fun initText(view: View) {

        val url = AppConfig.getString("INDEX_URL") + TOS_API_URL

        val getRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    try {
                        // The body must be an object holding a "contents" object with a "text"
                        // string; non-JSON input or a missing key throws JSONException, which is
                        // only logged, so the text view keeps its layout default.
                        var json = JSONObject(response)

                        var contents = json.getJSONObject("contents")

                        view.findViewById<TextView>(R.id.agreement_dialog_scroll_text).text =
                                contents.getString("text")

                    } catch (e: JSONException) {
                        AppLog.logd(AppLogChannel.DEBUG, "JsonException -> " + e)
                    } finally {
                        // Done in finally so the spinner is hidden whether or not parsing
                        // succeeded.
                        view.findViewById<ProgressBar>(R.id.agreement_dialog_progress).visibility =
                                View.GONE
                    }
                },
                Response.ErrorListener { error ->
                    AppLog.logd(AppLogChannel.DEBUG, "[TEST] error response in SnsConnection" + error)
                    // On a network or HTTP error only the spinner is hidden; no text is set, so
                    // the layout default stays.
                    view.findViewById<ProgressBar>(R.id.agreement_dialog_progress).visibility = View.GONE
                }
        )

        NetworkQueue.add(getRequest, AGREEMENT_DIALOG_TAG)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Runs after super.onDismiss, so the sound plays for both the close button and any other
        // dismissal.
        SoundPlayer.play(
                "sounds/se/pityun" +
                Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        )
    }


    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        // Only showing through this overload plays the opening sound; other ways of adding the
        // fragment skip it.
        SoundPlayer.play(
                "sounds/se/pokon" +
                Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)
        )
    }

}
