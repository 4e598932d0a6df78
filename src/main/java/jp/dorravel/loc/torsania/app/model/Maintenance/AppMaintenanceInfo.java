/*
 * Holds maintenance state parsed from a server response: whether a normal or a hard maintenance
 * period is in effect, and display text for hard maintenance. Callers pass the response body to
 * saveMaintenanceInfoForResponse and then read the getters.
 */
package jp.dorravel.loc.torsania.app.model.Maintenance;

import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMaintenanceInfo {
    public Boolean normalFlag = false;
    public Boolean hardFlag = false;
    public String hardText;

    public Boolean getNormalFlag(){return normalFlag;}
    public Boolean getHardFlag(){return hardFlag;}
    public String getHardText(){return hardText;}

    public void saveMaintenanceInfoForResponse(String responseBody) {
        AppLog.logd(AppLogChannel.DEBUG, "Response this : " + responseBody);

        try {
            final JSONObject jsonObject = new JSONObject(responseBody);
            final JSONObject contentsObject = jsonObject.getJSONObject("contents");
            final JSONObject dataObject = contentsObject.getJSONObject("is_in_period");
            hardFlag = dataObject.getBoolean("hard");
            // hardFlag is assigned before normalFlag, so if "normal" is missing, hard keeps its
            // new value while normal keeps its old one.
            normalFlag = dataObject.getBoolean("normal");
            // hardText is built only when hard is true; otherwise it keeps its earlier value.
            // Example: start_str "10:00", end_str "12:00" and text "Closed" give "10:00 ~
            // 12:00\nClosed".
            if (hardFlag){
                hardText = contentsObject.getString("start_str") + " ~ " + contentsObject.getString("end_str") + "\n" + contentsObject.getString("text");
            }
        } catch (JSONException e) {
            AppLog.logd(AppLogChannel.DEBUG, "response failed");
        }
    }
}
