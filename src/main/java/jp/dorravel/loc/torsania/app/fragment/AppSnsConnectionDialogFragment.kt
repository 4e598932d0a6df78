/*
 * Builds a centered dialog with a transparent background from a custom layout, then requests the
 * account's Twitter connection status and fills in the dialog once the reply arrives. The response
 * listener writes twitterConnectedFg, twitterId and twitterName. It then calls
 * initConnectionButton and setupTwitterConnectionText, which read that state to pick the button
 * label and the connected-account text. The dialog is returned before the request completes, so
 * those views are only updated later, on the network callback. A sound plays when the dialog is
 * shown and when it is dismissed.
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
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.util.HashMap

import jp.dorravel.loc.torsania.R
import jp.dorravel.loc.torsania.app.config.Config
import jp.dorravel.loc.torsania.app.config.ConfigStrings
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig
import jp.dorravel.loc.torsania.app.info.AuthInfo
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue
import jp.dorravel.loc.torsania.app.model.social.SocialManager
import jp.dorravel.loc.torsania.app.util.SoundPlayer
import jp.dorravel.loc.torsania.app.util.log.AppLog
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel
import jp.dorravel.loc.torsania.app.webkit.client.ProjectHeader

import org.json.JSONException
import org.json.JSONObject

class AppSnsConnectionDialogFragment : DialogFragment() {

    /**
     * Stays false until a response sets it, so until then neither the reconnect label nor the
     * connected text is applied.
     */
    private var twitterConnectedFg = false
    /**
     * Relative path, joined to the configured INDEX_URL in initSnsConnection.
     */
    private val SNS_CONNECTION_INFO_API_URL: String = "/api/bonds/sns_connection"
    /**
     * Tag passed to NetworkQueue along with the status request.
     */
    private val REQUEST_TAG: String = "sns_connection"

    /**
     * Written only when the response reports a connected account; otherwise it keeps -1.
     */
    private var twitterId: Int = -1
    private var twitterName: String = ""


    /**
     * The caution text is rendered from HTML markup, and the window background is made transparent
     * so the layout's own background shows. The status request is started before the dialog is
     * returned.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = activity!!
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val layout = inflater.inflate(R.layout.layout_sns_connection_dialog, null)

        val caution = layout.findViewById<TextView>(R.id.sns_connection_dialog_html_text)
        caution.text = Html.fromHtml(this.getString(R.string.confdialog_sns_connection_caution_meron_in_color))

        val alertDialog = AlertDialog.Builder(activity!!).create()

        val dr = ColorDrawable(Color.TRANSPARENT)
        alertDialog.window!!.setBackgroundDrawable(dr)
        alertDialog.window!!.setGravity(Gravity.CENTER)

        alertDialog.setView(layout)

        // Only queues the request; the button and text are set in its response listener.
        initSnsConnection(alertDialog, layout)

        layout.findViewById<ImageButton>(R.id.sns_connection_dialog_btn_close).setOnClickListener {
            alertDialog.dismiss()
        }

        return alertDialog
    }

    /**
     * The label is chosen from twitterConnectedFg. Because this runs only from the response
     * listener, the button has no click handler if the request fails. A click runs the
     * SocialManager backup and then closes the dialog.
     */
    private fun initConnectionButton(dialog: Dialog, view: View, reConnectText: String, connectText: String) {

        if (twitterConnectedFg) {
            val btn = view.findViewById<Button>(R.id.sns_connection_dialog_btn_connection)
            btn?.text = reConnectText

        } else {
            val btn = view.findViewById<Button>(R.id.sns_connection_dialog_btn_connection)
            btn?.text = connectText
        }

        val btn = view.findViewById<Button>(R.id.sns_connection_dialog_btn_connection)
        btn?.setOnClickListener {
            SocialManager.getInstance().backup()
            dialog.dismiss()
        }
    }

    /**
     * Writes nothing when the account is not connected. The name is inserted with String.format,
     * so a template such as "Connected: %s" with name "abc" gives "Connected: abc".
     */
    private fun setupTwitterConnectionText(view: View?, connectText: String, twitterName: String?) {

        if (twitterConnectedFg) {
            val text = connectText.format(twitterName ?: "")
            view?.findViewById<TextView>(R.id.sns_connection_dialog_twitter_text)?.text = text
        }

    }

    /**
     * On a JSONException the fields keep whatever was parsed before the failure. For example, if
     * connected_fg is true but "id" is missing, the flag is true and the name stays "". The button
     * and text are still set up after the catch.
     */
    private fun initSnsConnection(dialog: Dialog, view: View) {

        val url = "${AppConfig.getString("INDEX_URL")}$SNS_CONNECTION_INFO_API_URL"
        val getRequest = object: StringRequest(Request.Method.GET, url, Response.Listener { response ->
            try {
                val jsonRet = JSONObject(response)
                val contents = jsonRet.getJSONObject("contents")
                val jsonSnsConnectionInfo = contents.getJSONObject("twitter")

                twitterConnectedFg = jsonSnsConnectionInfo.getBoolean("connected_fg")
                if (twitterConnectedFg) {
                    twitterId = jsonSnsConnectionInfo.getInt("id")
                    twitterName = jsonSnsConnectionInfo.getString("name")
                }

            } catch (e: JSONException) {
                AppLog.logd(AppLogChannel.DEBUG, "JsonException -> $e")
            }

            // Missing config strings fall back to "", leaving an empty label.
            val reconnectText = Config.getStrings(ConfigStrings.SNS_MODAL_TWITTER_RE_CONNECTION_TEXT) ?:""
            val connectText = Config.getStrings(ConfigStrings.SNS_MODAL_TWITTER_CONNECTION_TEXT) ?:""
            initConnectionButton(dialog, view, reconnectText, connectText)

            val connectedText = Config.getStrings(ConfigStrings.SNS_MODAL_TWITTER_CONNECTED_TEXT) ?:""
            setupTwitterConnectionText(view, connectedText, twitterName)

        }, Response.ErrorListener { error ->
            AppLog.logd(AppLogChannel.DEBUG, "[TEST] error response in SnsConnection$error")

        }){
            // Each time the headers are built, the stored auth info is loaded, updated and saved
            // before it is added to the headers. It uses the fragment's context.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val authInfo = AuthInfo.load(context)
                authInfo.update()
                authInfo.save()
                return ProjectHeader.addAuthorizeHeaders(HashMap<String, String>(), authInfo, context)
            }
        }
        NetworkQueue.add(getRequest, REQUEST_TAG)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The file extension for the sound comes from config.
        SoundPlayer.play("sounds/se/pityun${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        SoundPlayer.play("sounds/se/pokon${Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION)}")
    }
}
