/*
 * Hosts the app's single fragment container and bridges the embedded web page to native features.
 * Start-up shows a debug or splash fragment, builds the location tracker and may restore
 * purchases. A REPLACE_WEBVIEW event later swaps in a web-view fragment, authorizes the user and
 * loads INDEX_URL. Location, purchase, dialog, toast and progress requests arrive as interface
 * calls or as EventBus events, and this activity receives the events only between onResume and
 * onPause. Activity results are stored when they arrive and handled on the next onResume, and most
 * work that touches the web fragment is posted through handler.
 */
package jp.dorravel.loc.torsania.app.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.repro.android.Repro;

import java.util.List;

import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.payment.AppPaymentRestoreTask;
import jp.dorravel.loc.torsania.app.activity.handler.ActivityHandler;
import jp.dorravel.loc.torsania.app.config.Config;
import jp.dorravel.loc.torsania.app.config.ConfigStrings;
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent;
import jp.dorravel.loc.torsania.app.event.JsObjectEvent;
import jp.dorravel.loc.torsania.app.event.NotificationEvent;
import jp.dorravel.loc.torsania.app.event.StartActivityEvent;
import jp.dorravel.loc.torsania.app.event.ToastEvent;
import jp.dorravel.loc.torsania.app.fragment.AppCacheClearDialogFragment;
import jp.dorravel.loc.torsania.app.fragment.AppDebugFragment;
import jp.dorravel.loc.torsania.app.fragment.AppSnsConnectionDialogFragment;
import jp.dorravel.loc.torsania.app.fragment.AppSoundConfigDialogFragment;
import jp.dorravel.loc.torsania.app.fragment.AppSplashFragment;
import jp.dorravel.loc.torsania.app.fragment.webview.AppJsviewFragment;
import jp.dorravel.loc.torsania.app.fragment.webview.AppWebVeiwFragment;
import jp.dorravel.loc.torsania.app.fragment.webview.AppXWalkJsviewFragment;
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.info.AppInfoManager;
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider;
import jp.dorravel.loc.torsania.app.model.auth.Authorizer;
import jp.dorravel.loc.torsania.app.model.exception.DencoException;
import jp.dorravel.loc.torsania.app.model.gps.DencoGPSTracker;
import jp.dorravel.loc.torsania.app.model.gps.DencoGPSTrackerListener;
import jp.dorravel.loc.torsania.app.model.gps.DencoMockLocationChecker;
import jp.dorravel.loc.torsania.app.model.permission.PermissionCheckUtil;
import jp.dorravel.loc.torsania.app.model.social.SocialManager;
import jp.dorravel.loc.torsania.app.util.LivedActivityRunnable;
import jp.dorravel.loc.torsania.app.util.SoundPlayer;
import jp.dorravel.loc.torsania.app.util.cache.CacheManager;
import jp.dorravel.loc.torsania.app.util.cache.CacheManager.DeepLinkType;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.webkit.model.JsObjectActivityInterface;

public class MainActivity extends BaseActivity
        implements DencoGPSTrackerListener, JsObjectActivityInterface {

    /**
     * Null until showWebFragment runs. showProgress, hideProgress, the NotificationEvent handler
     * and the settings-page event use it without a null check, so they rely on the web view having
     * been shown first.
     */
    public AppWebVeiwFragment webFragment;

    /**
     * Request code passed to startActivityForResult for PurchaseActivity and matched again in
     * handleActivityResult.
     */
    private static final int PURCHASE_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Sentinel meaning no result is waiting; it differs from the request codes used here (1 and
     * 1235). The pending fields start at 0, so the first onResume passes request code 0 to
     * handleActivityResult, which only logs it, and then sets this sentinel.
     */
    private static final int AVOID_PENDING_REQUEST_CODE = 200;

    /**
     * Passed to Status.startResolutionForResult in resolutionRequired; the result under this code
     * decides whether the tracker marks location settings as checked.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 1235;

    /**
     * Tags runtime location permission requests so onRequestPermissionsResult can pick out their
     * results.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 63;

    //Gpsチェッカ―
    private DencoGPSTracker gpsTracker;

    /**
     * Counts how many auth-failure dialogs have been shown and is compared with
     * AppConfig.getMaxRetryCount to decide whether a retry button is offered. Nothing in this
     * class resets it.
     */
    private int retryCount = 0;

    /**
     * Both start-up fragments are created once, with the activity, and the same instances are
     * reused each time they are shown.
     */
    private AppDebugFragment debugFragment = AppDebugFragment.newInstance();
    private AppSplashFragment splashFragment = AppSplashFragment.newInstance();

    //pending
    private int pendingRequestCode;
    /**
     * Together with pendingRequestCode these hold only the latest result from onActivityResult; a
     * second result arriving before onResume overwrites the first.
     */
    private int pendingResultCode;
    private Intent pendingResultData;

    /**
     * Runs deferred UI work. Methods that post here return before the web fragment or dialog is
     * touched.
     */
    private final ActivityHandler handler = new ActivityHandler(this);

    /**
     * Set by the cache-clear button event. Once true, every later createWebFragment call clears
     * the new fragment's cache, and nothing here sets it back to false.
     */
    private boolean clearCacheOnLoad = false;

    /**
     * デバッグ時はDebugFragment、その他の場合はSplashFragmentを起動時に表示する
     */
    private void showInitialFragment() {
        if (AppConfig.isDebug()) {
            showDebugFragment();
        } else {
            showSplashFragment();
        }
    }

    private void createWebFragment() {
        // Debug builds choose between the XWalk and plain fragments by the crosswalk flag, and any
        // other build always gets the XWalk fragment. A new instance is made on every call, so a
        // repeated REPLACE_WEBVIEW event replaces the previous fragment.
        if (AppConfig.isDebug()) {
            if (AppConfig.getHasUseCrossWalk()) {
                webFragment = AppXWalkJsviewFragment.newInstance();
            } else {
                webFragment = AppJsviewFragment.Companion.newInstance();
            }
        } else {
            webFragment = AppXWalkJsviewFragment.newInstance();
        }
        // Applies an earlier cache-clear request to the freshly created fragment, passing false.
        // The immediate clear in the event handler passes true instead.
        if (clearCacheOnLoad) {
            webFragment.clearCache(false);
        }
    }

    public void showDebugFragment() {
        // Replaces whatever is in fragment_container and records the change on the back stack; the
        // debug, splash and web screens all reuse the tag "fragment".
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, debugFragment, "fragment")
                .addToBackStack(null).commit();
    }

    public void showSplashFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, splashFragment, "fragment")
                .addToBackStack(null).commit();
    }

    public void showWebFragment() {
        // createWebFragment assigns webFragment before the transaction and before showWebView and
        // loadIndexUrl post runnables that dereference it, so this order must be kept.
        createWebFragment();
        if (webFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, webFragment, "fragment")
                    .addToBackStack(null).commit();
            initUtilities();
            showWebView();
            loadIndexUrl();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logd(2, "[main_activity] onCreate");
        // The layout must be set first so that fragment_container exists for the initial fragment
        // transaction, and AppConfig is initialized before showInitialFragment reads isDebug.
        setContentView(R.layout.layout_main_activity);
        // config initialize
        AppConfig.initAppConfig(getApplicationContext());
        // fragment initialize
        showInitialFragment();
        // component initialize
        initGpsTracker();
        // background process
        startStartupTask(getApplicationContext());

        // init audio process
        initAudioProcess();

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logd(2, "[CONSOLE LOG] MainActivity onResume");
        // Deep links are checked against the current intent on every resume. A link is consumed
        // only once the web fragment exists, so a link seen earlier is tried again on later
        // resumes.
        handleDeepLinkIntent();

        // The Google API client is connected only when location permission is held, matching the
        // same check in onPause.
        if (PermissionCheckUtil.checkSelfPermissionLocation(getApplicationContext()))
            gpsTracker.connectGoogleApiClient();

        // resume activity result handling
        deliverPendingResult();

        // resume dialog fragments
        onResumeFragments();

        // Runs on every resume, so the mock-location dialog can appear again each time the
        // activity comes back.
        checkMockLocation();

        // Registering here and unregistering in onPause keeps registration balanced, because
        // EventBus rejects registering the same subscriber twice. The onEventMainThread handlers
        // therefore fire only while the activity is resumed, and events posted while it is paused
        // are not delivered to it.
        EventBus.getDefault().register(this);

        new CacheManager().handleIntent(DeepLinkType.Open, getIntent());

    }

    @Override
    protected void onPause() {
        AppLog.logd(2, "[CONSOLE LOG] MainActivity onPause");
        // Disconnects before super.onPause, under the same permission check that onResume uses to
        // connect.
        if (PermissionCheckUtil.checkSelfPermissionLocation(getApplicationContext()))
            gpsTracker.disconnectGoogleApiClient();
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the SoundPlayer that initUtilities set up, and detaches this activity from the
        // tracker so it no longer gets tracker callbacks.
        AppInfoManager.clear();
        SoundPlayer.release();

        if (gpsTracker != null) {
            gpsTracker.unRegisterDencoGPSTrackerListener();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logd(2, "[main_activity] onActivityResult");
        // Results are only stored here. deliverPendingResult in onResume handles them, so the
        // payment and settings dialogs they trigger open from a resumed activity.
        saveActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of the back key is consumed, and it opens the exit confirmation.
        // Every other event, including the back key's ACTION_UP, goes to the superclass.
        boolean ret = false;
        // 戻るボタンは終了確認ダイアログを表示する
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    confirmExit();
                    ret = true;
                    break;
            }
        }

        ret = ret ? ret : super.dispatchKeyEvent(event);

        return ret;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.logd(2, "[mainActivity] onNewIntent" + intent.getData());
        // Intents delivered to the running activity are handed to SocialManager. setIntent is not
        // called, so handleDeepLinkIntent keeps reading the intent that started the activity.
        SocialManager.getInstance().handleIntent(intent);
    }

    //region permission

    //request permission
    public void requestLocationPermissions() {
        //
        // Marshmallow以降の場合
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android M, permissions are granted at install time, so nothing is requested.
            // On M and later only the permissions the utility reports as not granted are
            // requested, and an empty list sends no request.
            List<String> array = PermissionCheckUtil.getDeGrantedLocationPermissions(getApplicationContext());
            if (!array.isEmpty())
                requestPermissions(array.toArray(new String[array.size()]), LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    //result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE: {
                // Each returned permission name is scanned. The dialog is shown for
                // ACCESS_FINE_LOCATION only when the utility still reports location as not
                // granted; the grantResults array itself is not read.
                for (String permission : permissions) {
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (!PermissionCheckUtil.isLocationGrantedPermissions(getApplicationContext())) {
                            //
                            // 権限を付与しない場合
                            //

                            //権限要求ダイアログ
                            showPermissionDialog();
                        }
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    public void showPermissionDialog() {
        // The OK button dismisses the dialog and requests the permissions again, so each denial
        // loops back through onRequestPermissionsResult to this dialog.
        AlertDialog ad = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert).create();

        ViewGroup root = (ViewGroup) findViewById(R.id.dialog_permission);
        View layout = getLayoutInflater().inflate(R.layout.view_permission_dialog, root);

        ad.setView(layout);

        //positive
        View okBtn = layout.findViewById(R.id.permission_dialog_btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
                //request permission
                requestLocationPermissions();
            }
        });

        handler.post(new LivedActivityRunnable(this) {
            @Override
            public void runOnLivedActivity() {
                ad.show();
            }
        });

    }
    //endregion permission


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming base context before the superclass attaches it, so the activity works
        // on the wrapped context from then on.
        super.attachBaseContext(context.wrapper.support.base.BaseContextWrapper.wrap(newBase));
    }

    protected boolean authorizeUser() {
        // Returns true when no authorization is required or when doAuthorize finishes without
        // throwing. An AuthorizeException leaves false, so loadIndexUrl shows the retry dialog; a
        // DencoException is printed and also yields false. Repro is told of a new user only after
        // a fresh authorization, and the user ID is set only when the stored rid is non-empty.
        boolean isAuthorized = false;

        Authorizer authorizer = new Authorizer(this.getApplicationContext());
        try {
            if (authorizer.isRequiredAuthorize()) {
                authorizer.doAuthorize();

                Repro.track("create:user");

                String rid = (new DeviceIdProvider(getApplicationContext())).getUserRid();
                if (!rid.isEmpty()) {
                    Repro.setUserID(rid);
                }

            }
            isAuthorized = true;
        } catch (Authorizer.AuthorizeException e) {
            // do nothing. execute retry
        } catch (DencoException e) {
            e.printStackTrace();
        }

        return isAuthorized;
    }

    // WebViewの表示
    public void showWebView() {
        // Deferred through handler. The runnable reads webFragment when it runs, not when it is
        // posted.
        handler.post(new LivedActivityRunnable(this) {
            @Override
            public void runOnLivedActivity() {
                MainActivity.this.webFragment.showView();
            }
        });
    }

    public void loadIndexUrl() {
        // Authorization runs synchronously on the calling thread before anything is posted.
        // Success loads INDEX_URL in the web fragment and reports it to Crashlytics; failure posts
        // the auth-failed dialog, whose retry button calls this method again.
        if (authorizeUser()) {

            final String to_url = AppConfig.getString("INDEX_URL");
            handler.post(new LivedActivityRunnable(this) {
                @Override
                public void runOnLivedActivity() {
                    MainActivity.this.webFragment.loadJsView(to_url);

                    //crashlyticsに通知
                    setCrashlyticsEnv(to_url);
                }
            });
        } else {
            // unauthorized case
            handler.post(new LivedActivityRunnable(this) {
                @Override
                public void runOnLivedActivity() {
                    MainActivity.this.showAuthFailedDialog();
                }
            });
        }
    }

    //認証リトライダイアログ
    //リトライがコンフィグのリトライ数以上の場合には「終了する」のボタンしか表示させない。
    public void showAuthFailedDialog() {
        // retryCount is compared before it is incremented. With a maximum of 3, the dialog offers
        // retry on its first three showings (counts 0, 1 and 2) and only the finish button from
        // the fourth showing on.
        if (retryCount < AppConfig.getMaxRetryCount()) {
            // The dialog is described by an AlertDialogEvent posted on EventBus and shown by the
            // AlertDialogEvent handler below, which receives it only while the activity is
            // registered.
            EventBus.getDefault().post(new AlertDialogEvent(
                    Config.getStrings(ConfigStrings.DEFAULT_TITLE),
                    Config.getStrings(ConfigStrings.AUTH_FAILED_MESSAGE),
                    Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                    Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_RETRY),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //アプリ終了
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //indexロードからもう一度
                            loadIndexUrl();
                        }
                    }));
        } else {
            // 終了ボタンのみでダイアログを表示する。
            EventBus.getDefault().post(new AlertDialogEvent(
                    Config.getStrings(ConfigStrings.DEFAULT_TITLE),
                    Config.getStrings(ConfigStrings.AUTH_FAILED_MESSAGE),
                    Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //アプリ終了
                            finish();
                        }
                    },
                    null));
        }
        retryCount++;
    }

    public void refreshSocial() {
        SocialManager.getInstance().refresh();
    }

    //region gps

    private void initGpsTracker() {
        // GPSTrackerの初期化
        gpsTracker = new DencoGPSTracker(getApplicationContext());
        // The activity is registered as listener before location services are initialized, and
        // onDestroy unregisters it.
        gpsTracker.registerDencoGPSTrackerListener(this);
        gpsTracker.initLocationService();
    }


    private void openPlayStoreForGms() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the Play Store page for Google Play services; it is used by the positive button of
        // the install prompt.
        intent.setData(Uri.parse("market://details?id=com.google.android.gms&hl=ja"));
        startActivity(intent);
    }

    private void showGooglePlayServicesAlert() {
        // Outside touches do not dismiss it. The negative button finishes the activity, so the
        // user either goes to the store or leaves.
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(Config.getStrings(ConfigStrings.GPS_TRACKER_GOOGLE_SERVICES_NOT_INSTALL_MESSAGE))
                .setPositiveButton(Config.getStrings(ConfigStrings.NEED_DOWNLOAD), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPlayStoreForGms();
                    }
                })
                .setNegativeButton(Config.getStrings(ConfigStrings.GPS_TRACKER_GOOGLE_SERVICES_NOT_INSTALL_NAGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private void showGpsSettingsAlert() {
        // The negative button has no listener, so it only closes the dialog and leaves location
        // settings unchanged.
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(Config.getStrings(ConfigStrings.GPS_TRACKER_ALERT_MESSAGE))
                .setPositiveButton(Config.getStrings(ConfigStrings.GPS_TRACKER_ALERT_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationSettings();
                    }
                })
                .setNegativeButton(Config.getStrings(ConfigStrings.GPS_TRACKER_ALERT_NAGATIVE), null)
                .create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private void showMockLocationDialog() {
        // Back and search keys are swallowed and outside touches are ignored, so the only way out
        // is the button, which finishes the activity.
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(Config.getStrings(ConfigStrings.GPS_TRACKER_MOCK_LOCATION_ALERT_MESSAGE))
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                            case KeyEvent.KEYCODE_SEARCH:
                                return true;
                        }
                        return false;
                    }
                })
                .setNegativeButton(Config.getStrings(ConfigStrings.GPS_TRACKER_MOCK_LOCATION_ALERT_NAGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }


    /**
     * Logs the parameters and hands them to the tracker unchanged; DencoGPSTracker decides what
     * they mean.
     */
    public void requestFastLocationUpdates(int acc, int sec, int timeout, double kalman_distance) {
        AppLog.logd(2, "[GPSTracker] getLocations + acc : " + acc + " sec : " + sec + " timeout : " + timeout +" kalman_distance : "+kalman_distance);
        gpsTracker.updateFastLocationRequest(acc, sec, timeout, kalman_distance);
    }

    public void checkLocationSettings() {
        gpsTracker.checkLocationSettings();
    }

    public boolean hasOldLocation(int acc, int sec) {
        return gpsTracker.checkOldLocation(acc, sec);
    }
    //endregion gps


    @Override
    public void startPurchase(PurchaseType type, String product_id, String callback_url) {
        AppLog.logd(2, "[main_activity] startPurchase");
        AppLog.logd(2, "[PurchaseLog] product_id : " + product_id + "|  callbackURL : " + callback_url);
        // The purchase endpoint is INDEX_URL with /api/payment/android/purchase appended. For
        // example, a base ending in /game gives .../game/api/payment/android/purchase.
        String inAppUrl = AppConfig.getString("INDEX_URL") + "/api/payment/android/purchase";
        AppLog.logd(2, "[PurchaseLog][main_activity] inAppUrl : " + inAppUrl);
        Bundle args = PurchaseActivity.getPurchaseBundle(type, product_id, inAppUrl);
        // On RESULT_OK, handleActivityResult reads a callback_url from the result's "bundle" extra
        // and forwards it to the page.
        args.putString("callback_url", callback_url);
        Intent intent = PurchaseActivity.getPurchaseIntent(this, PurchaseActivity.class, args);
        startActivityForResult(intent, PURCHASE_ACTIVITY_REQUEST_CODE);
    }

    //region pending result 
    /*
        onActivityResultで受け取った結果を保持し、onResume時に処理を行う
    */
    private void deliverPendingResult() {
        // Handles a stored result at most once. After handling, the request code is reset to the
        // sentinel and the data dropped, so later resumes without a new result do nothing.
        if (pendingRequestCode != AVOID_PENDING_REQUEST_CODE) {
            handleActivityResult(pendingRequestCode, pendingResultCode, pendingResultData);
            pendingRequestCode = AVOID_PENDING_REQUEST_CODE;
            pendingResultCode = -1;
            pendingResultData = null;
        }
    }

    private void saveActivityResult(int requestCode, int resultCode, Intent data) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;
        pendingResultData = data;
    }

    /*
        #handleActivityResult
        保持しておいた結果がdeliverPendingResultからここに渡り、処理がされる。
    */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logd(2, "[main_activity]rqeustcode : " + requestCode + " result code " + resultCode);
        // A purchase result needs both a data intent and its "bundle" extra, or nothing is shown.
        // RESULT_OK leads to the success dialog, RESULT_CANCELED to the cancel dialog, and
        // RESULT_FIRST_USER logs the error string and shows the error dialog; any other code is
        // ignored.
        if (data != null && requestCode == PURCHASE_ACTIVITY_REQUEST_CODE) {
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle == null) {
                AppLog.logd(4, "[main_activity] Purchase bundle is null");
                return;
            }
            switch (resultCode) {
                case RESULT_OK:
                    //購入完了
                    String callback_url = bundle.getString("callback_url");
                    showPaymentSuccessDialog(callback_url);
                    break;
                case RESULT_CANCELED:
                    //購入キャンセル
                    showPaymentCancelDialog();
                    break;
                case RESULT_FIRST_USER:
                    String error = bundle.getString("error");
                    AppLog.logd(4, "[payment] error: " + error);
                    showPaymentErrorDialog();
                    break;
            }
        }

        // For the location-settings resolution only cancellation changes state, by telling the
        // tracker that settings were already checked; acceptance is only logged.
        if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE) {
            switch (resultCode) {
                case RESULT_OK:
                    AppLog.logd(2, "[GPSTracker] allow location");
                    break;
                case RESULT_CANCELED:
                    AppLog.logd(2, "[GPSTracker] not allow location");
                    gpsTracker.setCheckedLocationSettings(true);
                    break;
            }
        }
    }
    //endregion

    //region dialog

    public void showSoundConfigDialog() {
        // The tag lookup in hasDialog prevents a second copy while one with the same tag is still
        // in the fragment manager; the SNS dialog below uses the same guard.
        if (!hasDialog("sound_config_dialog")) {
            DialogFragment dialogFragment = new AppSoundConfigDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "sound_config_dialog");
        }
    }

    public void showSnsConnectionDialog() {
        if (!hasDialog("sns_connection_dialog")) {
            AppSnsConnectionDialogFragment dialogFragment = new AppSnsConnectionDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "sns_connection_dialog");
        }
    }

    public void showCacheClearDialog(AppCacheClearDialogFragment.OnCacheClearedListener listener) {
        // Unlike the sound and SNS dialogs, this one has no duplicate check. A null listener just
        // means none is registered.
        AppCacheClearDialogFragment dialog = new AppCacheClearDialogFragment();
        if (listener != null) {
            dialog.registerOnCacheClearedListener(listener);
        }
        dialog.show(getSupportFragmentManager(), dialog.getSHOW_CACHE_CLEAR_DIALOG_TAG());
    }

    private Boolean hasDialog(String tag) {
        Fragment prevDialog = getSupportFragmentManager().findFragmentByTag(tag);
        return prevDialog != null;
    }

    private void confirmExit() {
        // The negative listener is empty because AlertDialog buttons dismiss the dialog on their
        // own; only the positive button finishes the activity.
        final AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(Config.getStrings(ConfigStrings.DEFAULT_TITLE))
                .setMessage(Config.getStrings(ConfigStrings.APPLICATION_EXIT_MESSAGE))
                .setPositiveButton(Config.getStrings(ConfigStrings.DEFAULT_POSITIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(Config.getStrings(ConfigStrings.DEFAULT_NAGATIVE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        ad.show();
    }

    private void showPaymentSuccessDialog(final String callback_url) {
        // On OK the page gets a "payment" notification. Its parameter is a JSON object holding
        // callback_url, for example {"callback_url":"abc"}.
        showPaymentMessageDialog(getString(R.string.purchase_dialog_message_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The notification is posted through handler, while the dismiss below runs
                // immediately.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject param = new JsonObject();
                        param.addProperty("callback_url", callback_url);
                        webFragment.notificationToJS("payment", param.toString());
                    }
                });
                dialogInterface.dismiss();
            }
        });
    }

    private void clearWebCache() {
        // Does nothing before the web fragment exists, and passes true, the same flag as the
        // immediate clear from the cache-clear event.
        if (webFragment != null) {
            webFragment.clearCache(true);
        }
    }

    private void showRestoreCompleteDialog() {
        // Its only button clears the web cache and closes the dialog. Because it is built by
        // showCustomButtonDialog, back and outside touches cannot dismiss it.
        showCustomButtonDialog(
                "確認完了",
                "未解決の購入がないか確認しました。\nデータを読み込みなおします。",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        clearWebCache();
                        dialogInterface.dismiss();
                    }
                },
                Config.getStrings(ConfigStrings.DEFAULT_DONE));
    }

    private void showPaymentCancelDialog() {
        // A null listener makes showTitledMessageDialog install a button that only dismisses.
        showPaymentMessageDialog(getString(R.string.purchase_dialog_message_user_canceled), null);
    }

    private void showPaymentErrorDialog() {
        // Shows the purchase title over the payment_dialog_failed layout, with an OK button that
        // only dismisses.
        showDefaultPaymentDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    private void showDefaultPaymentDialog(DialogInterface.OnClickListener listener) {
        String dialogTitle = getString(R.string.purchase_dialog_title);
        showPaymentFailedDialog(dialogTitle, listener);
    }

    private void showPaymentMessageDialog(String message, DialogInterface.OnClickListener listener) {
        String dialogTitle = getString(R.string.purchase_dialog_title);
        showTitledMessageDialog(dialogTitle, message, listener);
    }

    /**
     * The content comes from the payment_dialog_failed layout instead of a message string, and the
     * title is set only when it is non-null.
     */
    private void showPaymentFailedDialog(String title, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (listener != null) {
            alertDialogBuilder.setPositiveButton(Config.getStrings(ConfigStrings.DEFAULT_POSITIVE), listener);
        } else {
            alertDialogBuilder.setPositiveButton(Config.getStrings(ConfigStrings.DEFAULT_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        ViewGroup root = (ViewGroup) findViewById(R.id.payment_failed_view_group);
        View layout = getLayoutInflater().inflate(R.layout.payment_dialog_failed, root);
        alertDialogBuilder.setView(layout);

        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        alertDialogBuilder.show();
    }

    private void showTitledMessageDialog(String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (listener != null) {
            alertDialogBuilder.setPositiveButton(Config.getStrings(ConfigStrings.DEFAULT_POSITIVE), listener);
        } else {
            alertDialogBuilder.setPositiveButton(Config.getStrings(ConfigStrings.DEFAULT_POSITIVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        if (message != null) {
            alertDialogBuilder.setMessage(message);
        }
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        alertDialogBuilder.show();
    }

    /**
     * positiveButtonStrng must not be null, because isEmpty is called on it; an empty string falls
     * back to the DEFAULT_POSITIVE label. With a null listener the button only dismisses.
     */
    private void showCustomButtonDialog(String title, String message, DialogInterface.OnClickListener listener, String positiveButtonStrng) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        if (listener != null) {
            alertDialogBuilder.setPositiveButton(positiveButtonStrng.isEmpty() ? Config.getStrings(ConfigStrings.DEFAULT_POSITIVE) : positiveButtonStrng, listener);
        } else {
            alertDialogBuilder.setPositiveButton(positiveButtonStrng.isEmpty() ? Config.getStrings(ConfigStrings.DEFAULT_POSITIVE) : positiveButtonStrng, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        if (message != null) {
            alertDialogBuilder.setMessage(message);
        }
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        // The dialog is created rather than shown straight from the builder, so outside-touch and
        // key handling can be set before show.
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);        // touch outside.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {// to cancel keyevent
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {// 戻るボタン：キャンセルさせない。
                    return true;
                } else {
                    return false;
                }
            }
        });
        alertDialog.show();
    }
    //endregion

    public void sendSocialMessage(String message) {
        SocialManager.getInstance().sendMessage(message);
    }

    public void loadUnhashedPath(final String path) {
        // An empty path is ignored. Otherwise loading is posted and runs against whichever web
        // fragment is current when it executes.
        AppLog.logd(2, "[main_activity] loadJsViewWithUnHashFragmentedPath : %s", path);
        if (!"".equals(path)) {
            handler.post(new LivedActivityRunnable(this) {
                @Override
                public void runOnLivedActivity() {
                    MainActivity.this.webFragment.loadUnHashFragmentedPath(path);
                }
            });
        }
    }

    public void showProgress() {
        // Calls the fragment directly with no null check, so it relies on showWebFragment having
        // run; hideProgress has the same requirement.
        webFragment.showProgress();
    }

    public void hideProgress() {
        webFragment.hideProgress();
    }

    public void sendNotificationToJs(final String type, final String param) {
        // sendLocation forwards here, so location updates reach the page through the same posted
        // path as other notifications.
        handler.post(new LivedActivityRunnable(this) {
            @Override
            public void runOnLivedActivity() {
                MainActivity.this.webFragment.notificationToJS(type, param);
            }
        });
    }

    //region payment
    //アプリ起動時、認証済みであれば購入の復元処理を実行する
    private void startStartupTask(Context context) {
        // Restoration runs only for a user who is already authorized, so a first launch that still
        // needs authorization skips it. No listener is passed, so the outcome shows no dialog, and
        // a DencoException is only logged.
        Authorizer authorizer = new Authorizer(context);
        try {
            if (!authorizer.isRequiredAuthorize()) {
                AppPaymentRestoreTask task = new AppPaymentRestoreTask(context);
                task.execute(this, null);
            }
        } catch (DencoException e) {
            AppLog.logd(2, "authorizer exception.");
        }
    }

    /**
     * Progress is shown before the task starts and hidden on success, cancel and error alike, and
     * on success the restore dialog follows. When authorization is still required, nothing happens
     * and no progress appears.
     */
    public void restorePurchases(Context context) {
        Authorizer authorizer = new Authorizer(context);
        try {
            if (!authorizer.isRequiredAuthorize()) {
                AppPaymentRestoreTask task = new AppPaymentRestoreTask(context);
                showProgress();
                task.execute(this, new PaymentTask.OnPurchaseFinishListener() {
                    @Override
                    public void onSuccess(PaymentTaskResult paymentTaskResult) {
                        showRestoreCompleteDialog();
                        hideProgress();
                        AppLog.logd(2, "TEST Restore onSuccess");
                    }

                    @Override
                    public void onCancel(PaymentTaskResult paymentTaskResult) {
                        hideProgress();
                        AppLog.logd(2, "TEST Restore onCancel");
                    }

                    @Override
                    public void onError(PaymentTaskResult paymentTaskResult) {
                        hideProgress();
                        AppLog.logd(2, "TEST Restore onError");
                    }
                });
            }
        } catch (DencoException e) {
            AppLog.logd(2, "Authrizer exception.");
        }
    }
    //endregion

    //region Others

    private void openLocationSettings() {
        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    private void showToastMessage(String message, String productMessage) {
        // Debug builds toast the developer message. Other builds toast productMessage only when it
        // is non-empty, so an empty product message shows no toast.
        if (AppConfig.isDebug()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else { // product
            if (!"".equals(productMessage)) {
                Toast.makeText(this, productMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openMapsActivity(String path) {
        // The path travels as the "profilePath" extra, and the activity is started through
        // startActivityWithMaintainAudioStatus rather than plain startActivity.
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("profilePath", path);
        startActivityWithMaintainAudioStatus(intent);
    }

    private void checkMockLocation() {
        if (isMockLocation())
            showMockLocationDialog();
    }
    //endregion other

    private void setCrashlyticsEnv(String value) {
        // The env key is set only when a value is given and the app_log_enable resource is true.
        // The user identifier is set on every call, from the stored rid.
        if (value != null && getResources().getBoolean(R.bool.app_log_enable)) {
            Crashlytics.setString("env", value);
        }
        Crashlytics.setUserIdentifier((new DeviceIdProvider(getApplicationContext())).getUserRid());
    }

    public boolean isMockLocation() {
        return DencoMockLocationChecker.isMockLocation(getApplicationContext());
    }


    public void onEventMainThread(DencoGPSTracker.CheckinEvent event) {
        // EventBus calls the onEventMainThread handlers on the main thread. The check-in itself is
        // carried out by the event object.
        event.doCheckin();
        AppLog.logd(2, "event Checkin");
    }

    public void onEventMainThread(ToastEvent event) {
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public void onEventMainThread(StartActivityEvent event) {
        startActivity(event.getIntent());
    }

    public void onEventMainThread(JsObjectEvent event) {
        // REPLACE_WEBVIEW builds and shows a new web fragment each time. The settings case loads
        // INDEX_URL + "/#/setting" and assumes the fragment exists. The cache-clear case clears
        // the current fragment now and also flags every future fragment for clearing.
        switch (event.getEventCase()) {
            case REPLACE_WEBVIEW:
                showWebFragment();
                break;
            case SHOW_PROGRESS:
                showProgress();
                break;
            case HIDE_PROGRESS:
                hideProgress();
                break;
            case REPLACE_SETTING_ON_WEBVIEW:
                webFragment.loadJsView(AppConfig.getString("INDEX_URL") + "/#/setting");
                break;
            case TAP_WEBVIEW_CACHE_CLEAR_BUTTON:
                clearCacheOnLoad = true;
                if(webFragment != null){
                    webFragment.clearCache(true);
                }
                break;
        }
    }

    public void onEventMainThread(NotificationEvent event) {
        // Unlike sendNotificationToJs this is not posted, since EventBus already delivers it on
        // the main thread; it needs webFragment to be set.
        webFragment.notificationToJS(event.getKey(), event.getParam());
    }

    public void onEventMainThread(AlertDialogEvent event) {
        // The event builds its own dialog against this activity, using the titles, buttons and
        // listeners that were put into it, such as those from showAuthFailedDialog.
        event.makeDialog(this).show();
    }

    //region JsObjectActivityInterface
    @Override
    public void showGooglePlayServicesSettingsAlert() {
        AppLog.logd(2, "googlePlayServicessettingsAlert");
        // This alert request and the two below each leave building the dialog to handler instead
        // of doing it in the caller's stack.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showGooglePlayServicesAlert();
            }
        });
    }

    @Override
    public void showGPSSettingsAlert() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showGpsSettingsAlert();
            }
        });
    }

    @Override
    public void showMockLocationAlert() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showMockLocationDialog();
            }
        });
    }

    @Override
    public void sendLocation(String type, String param) {
        sendNotificationToJs(type, param);
    }

    @Override
    public void showToast(final String message, final String productMessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showToastMessage(message, productMessage);
            }
        });
    }

    @Override
    public void resolutionRequired(Status status) {
        try {
            // Launches the resolution for location settings, whose result returns through
            // onActivityResult under SETTINGS_ACTIVITY_REQUEST_CODE. If the intent cannot be sent,
            // the exception is dropped and no result arrives.
            status.startResolutionForResult(this, SETTINGS_ACTIVITY_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            // Ignore the error.
        }
    }

    //endregion JsObjectActivityInterface

    //region Deep Link
    private void initUtilities() {
        // Called from showWebFragment, so the sound player is initialized each time a web fragment
        // is shown, and it is released in onDestroy.
        SoundPlayer.initialize();
    }

    private void handleDeepLinkIntent() {
        Intent intent = getIntent();
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                if ("example-torsania".equals(uri.getScheme())) {
                    if ("open".equals(uri.getHost())) {
                        String path = uri.getPath();
                        // The path must be non-empty and the web fragment present. Clearing the
                        // intent data afterwards stops the same link from loading again on the
                        // next resume; otherwise the data is kept and checked again then.
                        if (!path.isEmpty() && webFragment != null) {
                            webFragment.loadJsView(AppConfig.getString("INDEX_URL") + "/#" + path);
                            getIntent().setData(null);
                        }
                    }
                }
            }
        }
    }
    //endregion
}
