/*
 * Bridges calls from web content to native Android features: sound playback, location check-in,
 * in-app purchase and prices, cache clearing, social posting, Repro analytics and opening external
 * links. Most public methods carry a NativeCallInterface annotation with a uriPath, hand the work
 * to MainActivity (cast from the stored Activity) or to static helpers, and return a JSON string.
 * The private sendJson helpers build that string, putting success data under "contents" and errors
 * under "error". Both constructors call init, which starts the SKU list task and creates the
 * purchase rate limiter. The Activity passed in must be a MainActivity, because most handlers cast
 * it without checking.
 */
package jp.dorravel.loc.torsania.app.webkit.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.repro.android.Repro;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.SkuInfo;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.loc.torsania.payment.PaymentSettings;
import jp.dorravel.loc.torsania.app.activity.MainActivity;
import jp.dorravel.loc.torsania.app.config.Config;
import jp.dorravel.loc.torsania.app.config.ConfigStrings;
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent;
import jp.dorravel.loc.torsania.app.event.JsObjectEvent;
import jp.dorravel.loc.torsania.app.event.JsObjectEventCase;
import jp.dorravel.loc.torsania.app.fragment.AppCacheClearDialogFragment;
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.info.AuthInfo;
import jp.dorravel.loc.torsania.app.info.PurchaseInfo;
import jp.dorravel.loc.torsania.app.model.permission.PermissionCheckUtil;
import jp.dorravel.loc.torsania.app.model.social.SocialManager;
import jp.dorravel.loc.torsania.app.util.PaymentPreventer;
import jp.dorravel.loc.torsania.app.util.SoundPlayer;
import jp.dorravel.loc.torsania.app.util.audio.CharacterSampleVoice;
import jp.dorravel.loc.torsania.app.util.audio.WebBackgroundMusic;
import jp.dorravel.loc.torsania.app.util.audio.WebSoundEffect;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.util.log.LogChannel;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectHeader;
import jp.dorravel.loc.torsania.app.webkit.webview.JsView;
import jp.dorravel.loc.torsania.app.webkit.xwalk.XWalkJsView;

/**
 * Bridge object that web content calls into; only one of the two view fields is set, depending on
 * which constructor built it.
 */
@LogChannel(channel = AppLogChannel.JAVASCRIPT)
public class JsObject implements JsObjectInterface {

    /**
     * Wait value handed to PaymentPreventer in init; purchase only proceeds while that preventer's
     * isAllowed() returns true.
     */
    public final static long PAYMENT_WAIT_TIME = 3000;
    /**
     * Shared by every purchase call on this instance, so repeated purchase requests are throttled
     * together rather than per call.
     */
    private PaymentPreventer mPaymentPreventer;

    /**
     * Resolves a voice name through CharacterSampleVoice.valueOf; the declared
     * IllegalArgumentException is the one playCv catches so that it can log the failure and still
     * answer result_ok.
     */
    protected String getCharacterSampleVoiceAssetPath(String name) throws IllegalArgumentException {

        CharacterSampleVoice cv = CharacterSampleVoice.valueOf(name);
        return cv.getAssetPath();
    }

    // Old BGM names mapped to the new file names
    private final Map<String, String> mNewBgmFileNameMap =
            new HashMap<String, String>() {
                {
                    put("station_memorys", "station_memories");
                    put("tutorial_a", "memories_future");
                    put("tutorial_b", "memories_master");
                    put("time_line", "odekake");
                    put("general_purpose", "utatane");
                }
            };

    /**
     * Delegates name lookup to WebBackgroundMusic.fromString; playBgm does not use this and builds
     * its asset path from the raw name instead.
     */
    protected String getWebBgmAssetPath(String name) {

        WebBackgroundMusic bgm = WebBackgroundMusic.fromString(name);
        return bgm.getAssetPath();
    }

    protected String getWebSoundEffectAssetPath(String name) {

        WebSoundEffect se = WebSoundEffect.fromString(name);
        return se.getAssetPath();
    }

    /**
     * Needed as an Activity, not only a Context, for startActivity and the MainActivity casts;
     * getContext returns its application context for everything else.
     */
    private Activity mActivity;
    private JsView mJsView;

    /**
     * Created in init and read by getPrice; getPrice locks on this instance while it reads.
     */
    private SkuListTask mSkuListTask;

    /**
     * Constructor for the plain JsView case; mXWalkJsView stays null, so clearCache can only
     * succeed here when the cross-walk flag is off.
     */
    public JsObject(Activity activity, JsView jsView) {

        mActivity = activity;
        mJsView = jsView;
        // Must run after mActivity is assigned, because init calls getContext, which dereferences
        // mActivity.
        init();
    }

    /**
     * Set only by the second constructor; clearCache uses it when AppConfig.getHasUseCrossWalk()
     * is true.
     */
    private XWalkJsView mXWalkJsView;

    public JsObject(Activity activity, XWalkJsView xwalkJsView) {

        mActivity = activity;
        mXWalkJsView = xwalkJsView;
        init();
    }

    @Override
    public void init() {
        // Each JsObject builds its own SkuListTask, so prices are looked up from a fresh task
        // rather than one shared between instances.
        mSkuListTask = createAndUpdateSkuListTask(getContext());
        mPaymentPreventer = new PaymentPreventer(PAYMENT_WAIT_TIME);
    }

    /**
     * Static so it can be called without a JsObject; the task is given the payment public key and
     * asked to update with the initial SKU arrays before being returned.
     */
    public static SkuListTask createAndUpdateSkuListTask(Context c) {
        SkuListTask skuListTask = new SkuListTask(c,
                PaymentSettings.getBase64PublicKey(c));
        // updateAsync is started here, so the task may be returned before any prices are known;
        // until it holds an entry, getPrice answers null for that SKU.
        skuListTask.updateAsync(PaymentSettings.getInitialSkuArrays(c));
        return skuListTask;
    }

    @Override
    @NativeCallInterface(uriPath = "/native/get_auth_header", sync = true)
    public String getAuthHeader() {

        // The info is loaded, updated and saved before headers are built, so the returned headers
        // and the stored auth state come from the same updated values.
        AuthInfo info = AuthInfo.load(mActivity);
        info.update();
        info.save();

        Map<String, String> headerMap = ProjectHeader.getAuthorizeHeaders(info, getContext());

        // Every header becomes a string property under "contents", for example
        // {"contents":{"name":"value"}}.
        return sendJsonSuccess(headerMap).toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/checkin", sync = true)
    public String startCheckin(String filter_accuracy, String filter_location_update_term,
                               String period, String filter_similar_distance) {
        String result;
        // result_not_permission is returned both when permission is missing and when location is
        // switched off, so the caller cannot tell the two cases apart from the reply.
        if(PermissionCheckUtil.isLocationGrantedPermissions(mActivity.getApplicationContext())) {
            if (!isLocationEnabled()) {
                ((MainActivity) mActivity).checkLocationSettings();
                result = sendJsonSuccessMessage("result_not_permission").toString();
            } else {
                // hasOldLocation is checked before the fast updates are requested, so result_ok
                // means a location that meets the accuracy and term filters already existed, and
                // result_wait means the caller must wait for the new updates.
                boolean result_ok = ((MainActivity) mActivity).hasOldLocation(
                                            Integer.valueOf(filter_accuracy),
                                            Integer.valueOf(filter_location_update_term)
                                    );
                ((MainActivity) mActivity).requestFastLocationUpdates(
                        Integer.valueOf(filter_accuracy),
                        Integer.valueOf(filter_location_update_term),
                        Integer.valueOf(period),
                        Double.valueOf(filter_similar_distance));
                result = result_ok ?
                        sendJsonSuccessMessage("result_ok").toString() :
                        sendJsonSuccessMessage("result_wait").toString();
            }
        }else{
            ((MainActivity) mActivity).requestLocationPermissions();
            result = sendJsonSuccessMessage("result_not_permission").toString();
        }

        return result;
    }

    /**
     * Reports whether location can be used; the check depends on the platform version.
     */
    private boolean isLocationEnabled() {
        boolean isEnable = true;
        // From API 19 the single LOCATION_MODE setting decides; a missing setting is read as
        // LOCATION_MODE_OFF, which gives false.
        if (Build.VERSION.SDK_INT >= 19 ) {
            int mode = Settings.Secure.getInt(getContext().getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                isEnable = false;
            }
        }else{
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Below API 19 both GPS and network providers must be on; if either one is off, the
            // result is false.
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isEnable = false;
            }
        }

        return isEnable;
    }

    @Override
    @NativeCallInterface(uriPath = "/native/cv/play")
    public String playCv(String cv_id) {

        try {

            // Any name that cannot be resolved ends in the catch below; the reply is result_ok
            // whether or not the voice played.
            String filePath = getCharacterSampleVoiceAssetPath(cv_id);

            boolean ret = SoundPlayer.playVoice(filePath);
            AppLog.d(this, "[js_object] play success? : " + ret);

        } catch (IllegalArgumentException e) {
            AppLog.e(this, "[js_object] playing cv failed : %s", cv_id);
            e.printStackTrace();
        }

        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/sound/cv/stop")
    public String stopCv() {

        SoundPlayer.stopVoice();

        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/sound/bgm/play")
    public String playBgm(String name_en) {
        // Builds the asset path from the raw name, so "odekake" becomes "sounds/bgm/odekake"
        // followed by the configured extension.
        String filePath = "sounds/bgm/" + name_en + Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION);

        try{
            InputStream bgmFile;
            // Opening the asset only checks that it exists; a missing file raises IOException and
            // yields the not-found error type instead of result_ok.
            bgmFile = getContext().getAssets().open(filePath);

            if(bgmFile == null) {
                return sendJsonErrorType(Config.getStrings(ConfigStrings.ERROR_SOUND_FILE_NOTO_FOUND)).toString();
            }

        }catch(IOException e) {
            return sendJsonErrorType(Config.getStrings(ConfigStrings.ERROR_SOUND_FILE_NOTO_FOUND)).toString();
        }

        // Playback failure after a successful existence check is only logged; the caller still
        // receives result_ok.
        try {
            SoundPlayer.playBgm(filePath);
            AppLog.d(this, "[js_object] play bgm success " + filePath);

        } catch (IllegalArgumentException e) {
            AppLog.e(this, "[js_object] playing bgm failed : %s", name_en);
            e.printStackTrace();
        }

        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/sound/bgm/stop")
    public String stopBgm() {

        SoundPlayer.stopBgm();

        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/sound/se/play")
    public String playSe(String name_en) {

        // Same pattern as playBgm but under "sounds/se/"; the existence check happens before
        // SoundPlayer.playSe is called.
        String filePath = "sounds/se/"+name_en+Config.getStrings(ConfigStrings.SOUND_PRESET_FILE_EXTENSION);

        try {
            InputStream seFile;
            seFile = getContext().getAssets().open(filePath);

            if(seFile == null) {
                return sendJsonErrorType(Config.getStrings(ConfigStrings.ERROR_SOUND_FILE_NOTO_FOUND)).toString();
            }

        } catch(IOException e) {
            return sendJsonErrorType(Config.getStrings(ConfigStrings.ERROR_SOUND_FILE_NOTO_FOUND)).toString();
        }

        try {

            SoundPlayer.playSe(filePath);

            AppLog.d(this, "[js_object] play se success " + filePath);

        } catch (IllegalArgumentException e) {
            AppLog.e(this, "[js_object] playing se failed : %s", name_en);
            e.printStackTrace();
        }

        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/sound/se/stop")
    public String stopSe() {

        SoundPlayer.stopSe();

        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/purchase", uiThread = true)
    public String purchase(String product_id, String callback_url) {

        // If callback_url starts with the package name, it is a product id: the two arguments are
        // taken as given in reverse order and swapped, so product_id ends up holding the value the
        // web side passed as callback_url.
        if(callback_url.startsWith("jp.dorravel.loc.torsania")){
            String tmp = product_id;
            product_id = callback_url; // productID receive
            callback_url = tmp; // callback_url receive
        }
        AppLog.logd(AppLogChannel.DEBUG, "[PurchaseLog] product_id : " + product_id +  "|  callbackURL : " + callback_url);

        // The purchase starts only when the preventer allows it; a throttled call is silently
        // skipped but still answers start_purchace, so the reply does not confirm that a purchase
        // began.
        if(((MainActivity) mActivity) != null && mPaymentPreventer.isAllowed()) {
            ((MainActivity) mActivity).startPurchase(PurchaseType.inapp, product_id, callback_url);
        }

        return sendJsonSuccessMessage("start_purchace").toString();
    }

    /**
     * Returns the raw price string, not a JSON wrapper, and returns null when the task has no
     * SkuInfo for the SKU.
     */
    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/get_price")
    public String getPrice(String sku) {
        // Locks on this JsObject, so concurrent price lookups through the same instance run one at
        // a time.
        synchronized (this) {
            String price;
            SkuInfo skuinfo = mSkuListTask.getSkuInfo(sku);
            if(skuinfo != null) {
                price = skuinfo.getPrice();
            }else{
                price = null;
            }
            AppLog.d(this, "[js_object] getPrice : %s -> %s", sku, price);
            return price;
        }
    }

    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/get_purchase_data")
    public String getPurchaseData() {

        PurchaseInfo purchaseInfo = new PurchaseInfo(getContext());

        // Built by string concatenation, so the reply is valid JSON only if toJsonString returns a
        // JSON value; it is wrapped as {"contents":...} to match the other replies.
        String result = "{\"contents\":" + purchaseInfo.toJsonString() + "}";

        return result;
    }

    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/finish_tutorial")
    public String sendLtvFoxTutorial() {

        // Tells MainActivity to finish the tutorial and answers with the message tutorial_end.
        AppLog.logd(AppLogChannel.DEBUG, "fox_tutorial");

        ((MainActivity) mActivity).finishTutorial();

        return sendJsonSuccessMessage("tutorial_end").toString();
    }

    @Override
    @NativeCallInterface(uiThread = true, uriPath = "/native/load_url_path")
    public String loadUrlPath(String path) {

        // The log shows INDEX_URL joined with the path, but only the path itself is passed to
        // loadUnhashedPath; the reply echoes it as {"contents":{"path":path}}.
        AppLog.logd(AppLogChannel.DEBUG, "TORSANIA ----->>> : %s", AppConfig.getString("INDEX_URL") + path);
        ((MainActivity) mActivity).loadUnhashedPath(path);

        return sendJsonSuccess("path", path).toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/clear_cache", uiThread = true)
    public String clearCache() {

        // The flag decides which view is cleared; if it is set but mXWalkJsView is null, the
        // method falls through to cache_clear_error even when mJsView exists.
        if(AppConfig.getHasUseCrossWalk()){
            if(mXWalkJsView != null) {
                mXWalkJsView.clearCache(true);
                return sendJsonSuccessMessage("cache_clear_success").toString();
            }
        }else{
            if(mJsView != null) {
                mJsView.clearCache(true);
                return sendJsonSuccessMessage("cache_clear_success").toString();
            }
        }

        // Reached only when the view matching the flag is null; the reply is
        // {"error":{"type":"cache_clear_error"}}.
        return sendJsonErrorType("cache_clear_error").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_header_enabled", uiThread = true)
    public String setHeaderEnabled(String enabled_fg) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_ticker_board_description", uiThread = true)
    public String setTickerBoardDescription(String ticker_description) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_header_visibility", uiThread = true)
    public String setHeaderVisibility(String visible) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_header_banner_visibility", uiThread = true)
    public String setHeaderBannerVisibility(String visible) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_global_navigation_visibility", uiThread = true)
    public String setGlobalNavigationVisibility(String visible, String animation_fg) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_global_navigation_button_enabled", uiThread = true)
    public String setGlobalNavigationButtonEnabled(String enable_fg, String button_type) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_topic_path_enabled", uiThread = true)
    public String setTopicPathEnabled(String enable_fg) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/set_topic_path_description", uiThread = true)
    public String setTopicPathDescription(String description) {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/start_bg_animation", uiThread = true)
    public String startBgAnimation() {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/stop_bg_animation", uiThread = true)
    public String stopBgAnimation() {
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/web_view/visible")
    public String isWebViewVisible(){
        // The boolean is turned into the string "true" or "false", so the reply holds a JSON
        // string rather than a JSON boolean.
        String shown_fg = String.valueOf(((MainActivity) mActivity).webFragment.isVisible());
        return sendJsonSuccess("visible_fg", shown_fg).toString();
    }

    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/ping")
    public String ping() {
        return sendJsonSuccessMessage("pong").toString();
    }

    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/app_version")
    public String getAppVersion() {
        // Both values are fixed literals here, so the reply changes only when these lines change;
        // build_version is sent as a string, giving
        // {"contents":{"app_version":"1.4.7","build_version":"42"}}.
        String app_ver = "1.4.7";
        int build_ver = 42;
        Map<String, String> data = new HashMap<String, String>();

        data.put("app_version", app_ver);
        data.put("build_version", String.valueOf(build_ver));

        return sendJsonSuccess(data).toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/exit", uiThread = true)
    public String exit() {

        ((MainActivity) mActivity).finish();

        // The reply is built after finish() has been called on the activity.
        return sendJsonSuccessMessage("exit_app").toString();
    }

    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/start_backup")
    public String startBackup() {
        // The backup runs through the SocialManager singleton, and start_backup is returned right
        // after backup() returns.
        SocialManager mgr = SocialManager.getInstance();
        mgr.backup();
        return sendJsonSuccessMessage("start_backup").toString();
    }

    @Override
    @NativeCallInterface(sync = true, uriPath = "/native/post_tweet")
    public String postTweet(String message) {
        String ret = "";

        // The checks run in order: a null message fails first, then a missing connection, and only
        // then is the access token considered.
        if(message == null)
            return sendJsonErrorType(
                    Config.getStrings(ConfigStrings.ERROR_MISSING_MESSAGE)
            ).toString();
        if(!SocialManager.getInstance().isConnected())
            return sendJsonErrorType(
                    Config.getStrings(ConfigStrings.ERROR_INVALID_SNS_CONNECTION)
            ).toString();

        // With a token the message goes straight to MainActivity and result_ok is returned.
        if (SocialManager.getInstance().hasAccessToken()) {
            ((MainActivity) mActivity).sendSocialMessage(message);
            ret = sendJsonSuccessMessage("result_ok").toString();
        } else {
            // Without a token an alert request is posted on the default EventBus; its positive
            // button posts REPLACE_SETTING_ON_WEBVIEW, and its negative button does nothing.
            EventBus.getDefault().post(
                new AlertDialogEvent(
                    Config.getStrings(ConfigStrings.DEFAULT_TITLE),
                    Config.getStrings(ConfigStrings.TWITTER_ACCESS_TOKEN_NOT_FOUND_MESSAGE),
                    Config.getStrings(ConfigStrings.TWITTER_ACCESS_TOKEN_NOT_FOUND_BUTTON_POSITIVE),
                    Config.getStrings(ConfigStrings.DEFAULT_DONE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Handle OK and go to SettingView
                            EventBus.getDefault().post(
                                new JsObjectEvent(JsObjectEventCase.REPLACE_SETTING_ON_WEBVIEW)
                            );
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           // Handle Cancel
                        }
                    },
                   true
                )
            );

            // The error is returned at once, without waiting for the user to answer the dialog.
            ret = sendJsonErrorType(
                    Config.getStrings(ConfigStrings.ERROR_ACCESS_TOKEN_NOT_FOUND)
            ).toString();
        }

        return ret;
    }

    @Override
    @NativeCallInterface(uriPath = "/native/test", sync = true)
    public String test(String testKey) {
        // Reads and logs a config value, then returns the fixed string "piyo" whatever testKey
        // holds; the reply is not JSON.
        String test_string = AppConfig.getString("test_string");
        AppLog.logd(AppLogChannel.DEBUG, "AppConfig.getString : %s", test_string);

        return "piyo";
    }

    @Override
    @NativeCallInterface(uriPath = "/native/map/open", sync = true)
    public String showMapFromPath(String path) {
        String result;

        // result_ok is returned in both branches; without location permission the map is not
        // opened and only the permission request is made.
        if (PermissionCheckUtil.isLocationGrantedPermissions(mActivity.getApplicationContext())) {
            ((MainActivity) mActivity).openMapsActivity(path);
            result = sendJsonSuccessMessage("result_ok").toString();
        }else{
            ((MainActivity) mActivity).requestLocationPermissions();
            result = sendJsonSuccessMessage("result_ok").toString();
        }

        return result;
    }

    /**
     * Returns the application context, not the activity, so it stays valid for asset, settings and
     * purchase lookups; mActivity itself is used where an activity is needed.
     */
    public Context getContext() {
        return mActivity.getApplicationContext();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/sound/config/open", uiThread = true)
    public String showSoundConfigDialog() {
        ((MainActivity) mActivity).showSoundConfigDialog();
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @NativeCallInterface(uriPath = "/native/sns/config/open", uiThread = true)
    public String showSnsConnectionDialog() {
        ((MainActivity) mActivity).showSnsConnectionDialog();
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/cache/dialog/open", uiThread = true)
    public String openCacheClearDialog() {
        ((MainActivity) mActivity).showCacheClearDialog((AppCacheClearDialogFragment.OnCacheClearedListener) null);
        return sendJsonSuccessMessage("result_ok").toString();
    }


    /**
     * Wraps a single string property under "contents", for example ("path", "/a") gives
     * {"contents":{"path":"/a"}}.
     */
    private static JsonObject sendJsonSuccess(String key, String val){
        JsonObject tmp = new JsonObject();
        JsonObject result = new JsonObject();
        tmp.addProperty(key, val);
        result.add("contents", tmp);

        return result;
    }


    /**
     * Same shape as the string overload, but the value is written as a JSON boolean.
     */
    private static JsonObject sendJsonSuccess(String key, Boolean val){
        JsonObject tmp = new JsonObject();
        JsonObject result = new JsonObject();
        tmp.addProperty(key, val);
        result.add("contents", tmp);

        return result;
    }

    /**
     * Copies each map entry under "contents"; entries are cast to String, so a non-String key or
     * value throws ClassCastException, and key order follows the map's iteration order.
     */
    private static JsonObject sendJsonSuccess(Map<String, String> mapval){
        JsonObject tmp = new JsonObject();
        JsonObject result = new JsonObject();
        for(Map.Entry e : mapval.entrySet()){
            tmp.addProperty( (String) e.getKey(), (String) e.getValue());
        }
        result.add("contents", tmp);

        return result;
    }

    /**
     * The common acknowledgement shape: "pong" becomes {"contents":{"message":"pong"}}.
     */
    private static JsonObject sendJsonSuccessMessage(String val){
        JsonObject tmp = new JsonObject();
        JsonObject result = new JsonObject();

        tmp.addProperty("message", val);
        result.add("contents", tmp);

        return result;
    }

    /**
     * Error counterpart of the single-property success helper, nesting the property under "error"
     * instead of "contents".
     */
    private static JsonObject sendJsonError(String key, String val){
        JsonObject tmp = new JsonObject();
        JsonObject result = new JsonObject();
        tmp.addProperty(key, val);
        result.add("error", tmp);

        return result;
    }

    /**
     * Error counterpart of the map success helper, with the same String casts.
     */
    private static JsonObject sendJsonError(Map<String, String> mapval){
        JsonObject tmp = new JsonObject();
        JsonObject result = new JsonObject();
        for(Map.Entry e : mapval.entrySet()){
            tmp.addProperty( (String) e.getKey(), (String) e.getValue());
        }
        result.add("error", tmp);

        return result;
    }

    /**
     * The error shape the handlers return, for example {"error":{"type":"cache_clear_error"}}.
     */
    private static JsonObject sendJsonErrorType(String val){
        JsonObject tmp = new JsonObject();
        JsonObject result = new JsonObject();
        tmp.addProperty("type", val);
        result.add("error", tmp);

        return result;
    }

    @Override
    @NativeCallInterface(uriPath = "/native/open/external_browser", uiThread = true)
    public String openExternalBrowser(String path) {
        // The browser is launched before the reply is built, and result_ok is returned even if no
        // activity could handle the URL.
        startExternalBrowser(path);
        return sendJsonSuccessMessage("result_ok").toString();
    }

    /**
     * Does nothing when mActivity is null; when no app can handle the VIEW intent, the failure is
     * only logged.
     */
    public void startExternalBrowser(String url) {
        if(mActivity != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // Started from the activity rather than the application context, so the intent
                // needs no NEW_TASK flag.
                mActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppLog.logd(AppLogChannel.DEBUG, "[JsView] ActivityNotFoundException : " + url);
            }
        }
    }

    @Override
    @NativeCallInterface(uriPath = "/native/repro/track")
    public String trackByRepro(String eventName) {
        // The event name is passed through unchanged, and the reply is always result_ok.
        Repro.track(eventName);
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/repro/profile")
    public String profileByRepro(String labelName, String value, String valueType) {
        String result;
        // Matching is exact and case-sensitive: "string", "integer", "double" or "date" picks a
        // setter, anything else such as "Integer" gives the wrong-type error; valueType must not
        // be null.
        result = (valueType.equals("string")) ? setStringProfile(labelName, value):
                (valueType.equals("integer")) ? setIntProfile(labelName, value):
                (valueType.equals("double")) ? setDoubleProfile(labelName, value):
                (valueType.equals("date")) ? setDateProfile(labelName, value) :
                sendJsonErrorType(
                        Config.getStrings(ConfigStrings.ERROR_PROFILE_VALUE_IS_NOT_CORRECT_TYPE)
                ).toString();
        return result;
    }

    private String setStringProfile(String labelName, String value) {
        Repro.setStringUserProfile(labelName, value);
        return sendJsonSuccessMessage("result_ok").toString();
    }

    /**
     * Parses with Integer.parseInt, so "12" is stored as 12 while "12.5" or a number past the int
     * range hits the catch and returns the wrong-type error.
     */
    private String setIntProfile(String labelName, String value) {
        String result;
        try{
            Repro.setIntUserProfile(labelName, Integer.parseInt(value));
            result = sendJsonSuccessMessage("result_ok").toString();
        }catch (NumberFormatException e) {
            result = sendJsonErrorType(
                    Config.getStrings(ConfigStrings.ERROR_PROFILE_VALUE_IS_NOT_CORRECT_TYPE)
            ).toString();
        }
        return result;
    }

    /**
     * Parses with Double.parseDouble; text that is not a number returns the wrong-type error
     * instead of result_ok.
     */
    private String setDoubleProfile(String labelName, String value) {
        String result;
        try{
            Repro.setDoubleUserProfile(labelName, Double.parseDouble(value));
            result = sendJsonSuccessMessage("result_ok").toString();
        }catch (NumberFormatException e){
            result = sendJsonErrorType(
                    Config.getStrings(ConfigStrings.ERROR_PROFILE_VALUE_IS_NOT_CORRECT_TYPE)
            ).toString();
        }
        return result;
    }

    private String setDateProfile(String labelName, String value) {
        String result;
        // Expects "yyyy-MM-dd HH:mm:ss" in the default time zone; SimpleDateFormat is lenient by
        // default and parse only needs a leading match, so trailing text is accepted and
        // out-of-range fields roll over.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            Repro.setDateUserProfile(labelName, sdf.parse(value));
            result = sendJsonSuccessMessage("result_ok").toString();
        }catch (ParseException e){
            result = sendJsonErrorType(
                    Config.getStrings(ConfigStrings.ERROR_PROFILE_VALUE_IS_NOT_CORRECT_TYPE)
            ).toString();
        }
        return result;
    }

    @Override
    @NativeCallInterface(uriPath = "/native/purchase/restore", uiThread = true)
    public String startPurchaseRestore(){
        ((MainActivity)mActivity).restorePurchases(getContext());
        return sendJsonSuccessMessage("result_ok").toString();
    }

    @Override
    @NativeCallInterface(uriPath = "/native/deeplink_or_browser/open", uiThread = true)
    public String openDeeplinkOrExternalBrowser(String deeplink, String external_browser_link) {
        // Tries the deep link first; only when no activity handles it does control fall back to
        // the browser link.
        Uri uri = Uri.parse(deeplink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startExternalBrowser(external_browser_link);
        }
        // result_ok is returned whichever link was opened, including when the browser fallback
        // also fails and is only logged.
        return sendJsonSuccessMessage("result_ok").toString();
    }
}
