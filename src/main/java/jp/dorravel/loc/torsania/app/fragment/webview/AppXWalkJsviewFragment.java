/*
 * Hosts the app's web front end in an AppXWalkJsView and bridges it to native features.
 * onCreateView binds the views, records root detection and attaches page listeners. Progress
 * updates show or hide the progress bar, and the first full load of the index URL sets Repro user
 * properties, fetches the SNS connection flag and registers the FCM token. A page-not-found error
 * loads a local error page and posts an AlertDialogEvent. The dialog offers retry until the retry
 * limit is reached, and after that only finish. Native events reach the page as javascript:emit
 * calls built by notificationToJS, and onResume and onPause pause and resume the web view and its
 * timers while recording times through TimeChecker.
 */
package jp.dorravel.loc.torsania.app.fragment.webview;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.repro.android.Repro;

import java.lang.ref.WeakReference;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.config.Config;
import jp.dorravel.loc.torsania.app.config.ConfigStrings;
import jp.dorravel.loc.torsania.app.event.AlertDialogEvent;
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.info.AppConfig.SettingsHolder;
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider;
import jp.dorravel.loc.torsania.app.model.rootdetector.RootDetectorModel;
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue;
import jp.dorravel.loc.torsania.app.util.TimeChecker;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.app.webkit.AppXWalkJsView;
import jp.dorravel.loc.torsania.app.webkit.client.ProjectRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuildException;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilder;
import jp.dorravel.loc.torsania.app.webkit.client.VolleyRequestBuilderFactory;
import jp.dorravel.loc.torsania.app.webkit.xwalk.XWalkJsViewClientListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class AppXWalkJsviewFragment extends AppWebVeiwFragment implements AppXWalkJsView.AppJsViewListener {

    public static AppXWalkJsviewFragment newInstance() {
        return new AppXWalkJsviewFragment();
    }

    @Bind(R.id.xwalk_root_view)
    View rootView;
    @Bind(R.id.xwalk_appjsview)
    AppXWalkJsView appJsView;
    @Bind(R.id.xwalk_progressBar)
    ProgressBar progressBar;

    /**
     * True until the index URL first reaches 100% progress; it guards the one-time Repro profile
     * setup and FCM registration and is reset in every onCreateView.
     */
    private boolean isFirstLoad;
    /**
     * Set when clearCache ran while the web view did not exist; onCreateView then clears the cache
     * once and resets the flag.
     */
    private Boolean isClearCache = false;
    /**
     * URL that the retry button reloads; it holds the error page until a non-error-page URL fails,
     * then each such failing URL.
     */
    private String lastRequestUrl = ERROR_PAGE_URL;
    /**
     * While true, further page-not-found errors only reload the error page and post no new dialog;
     * only the retry button clears it.
     */
    private boolean isShowingErrorDialog;
    /**
     * Counts the error dialogs posted since the view was created; showErrorDialog compares it with
     * AppConfig.getMaxRetryCount to decide whether retry is offered.
     */
    private int tryRequestApiCount;

    /**
     * Local asset page shown in place of any page that fails to load.
     */
    public static final String ERROR_PAGE_URL = "file:///android_asset/html/error.html";

    public AppXWalkJsviewFragment() { }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.layout_xwalk_jsviewfragment, container, false);
        // Runs the generated ViewBinder, so rootView, appJsView and progressBar are usable only
        // from here on.
        ButterKnife.bind(this, view);
        getActivity().getApplicationContext();
        showRootedInfo();
        tryRequestApiCount = 0;
        isShowingErrorDialog = false;
        // Both the progress bar and the root view start hidden; the root view stays hidden until
        // showView is called.
        progressBar.setVisibility(View.GONE);
        isFirstLoad = true;
        hideView();
        // Applies a cache clear requested through clearCache before this view existed.
        if (isClearCache) {
            appJsView.clearCache(true);
            isClearCache = false;
        }
        appJsView.setListener(this);
        appJsView.getJsViewClientListener().addOnPageLoadListener(new XWalkJsViewClientListener.PageLoadListener() {
            @Override
            public void onPageLoadProgress(String url, int progress) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadProgress %s", url);
                //open over 100% don't show progress
                if (progress >= 100 && url != null && url.contains(AppConfig.getString("INDEX_URL"))) {
                    hideProgress();
                    // The first full index load triggers the Repro profile setup and token
                    // registration; later loads of the same page skip them.
                    if (isFirstLoad) {
                        isFirstLoad = false;
                        setupReproProfile();
                        registerFcmToken(getContext());
                    }
                } else {
                    if (appJsView.getVisibility() == View.VISIBLE) {
                        showProgress();
                    }
                }
            }
        });

        appJsView.getJsViewClientListener().setOnPageNotFoundListener(new XWalkJsViewClientListener.PageNotFoundListener() {
            @Override
            public boolean onPageNotFound(XWalkView view, int errorCode, String description, String failingUrl) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] page not found error %d %s %s", errorCode, description, failingUrl);
                // Failures of the error page itself are ignored, so loading it cannot open another
                // dialog. Any other failing URL is remembered for the retry button.
                if (!ERROR_PAGE_URL.equals(failingUrl)) {
                    lastRequestUrl = failingUrl;
                    showErrorDialog();
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        appJsView.onShow();
        appJsView.resumeTimers();

        JsonObject params = new JsonObject();
        // Both times go to JS in seconds, as milliseconds divided by 1000. They are read before
        // setDate below, so they come from values stored earlier, for example by onPause.
        params.addProperty("paused_at", new TimeChecker(getContext()).getPaused_at().getTime() / 1000);
        params.addProperty("resumed_at", new TimeChecker(getContext()).getResumed_at().getTime() / 1000);
        // The page receives javascript:emit('resume',{"paused_at":...,"resumed_at":...}) through
        // notificationToJS.
        notificationToJS("resume", params.toString());
        new TimeChecker(getContext()).setDate();
    }

    @Override
    public void onPause() {
        // The web view and its timers are paused and the time is stored before the fragment's own
        // pause handling in super.onPause.
        appJsView.onHide();
        appJsView.pauseTimers();
        new TimeChecker(getContext()).setDate();
        super.onPause();
    }

    @Override
    public void loadJsView(String url) {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] loadJsView : %s", url);
        appJsView.loadUrl(url);
    }

    private void showErrorDialog() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showErrorDialog");
        // The error page is loaded on every call, even when a dialog is already up; only posting
        // the dialog and counting are guarded.
        loadJsView(ERROR_PAGE_URL);
        if (!isShowingErrorDialog) {
            // Example: if getMaxRetryCount returns 3, the first three dialogs (count 0, 1, 2)
            // offer retry and the fourth offers only finish.
            if (tryRequestApiCount < AppConfig.getMaxRetryCount()) {
                EventBus.getDefault().post(new AlertDialogEvent(
                                Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_TITLE),
                                Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_FAILED_REQUEST),
                                Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                                Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_RETRY),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        WeakReference<FragmentActivity> fragmentActivityWeakReference = new WeakReference<>(getActivity());
                                        // The finish button closes the hosting activity.
                                        fragmentActivityWeakReference.get().finish();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The flag is cleared before reloading, so a failure of
                                        // the retried URL can post a new dialog.
                                        isShowingErrorDialog = false;
                                        loadJsView(lastRequestUrl);
                                    }
                                })
                );
                isShowingErrorDialog = true;
            } else {
                EventBus.getDefault().post(new AlertDialogEvent(
                        Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_TITLE),
                        Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_FAILED_REQUEST),
                        Config.getStrings(ConfigStrings.COMMUNICATION_ERROR_BUTTON_TITLE_FINISH),
                        null, /* second action */
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                WeakReference<FragmentActivity> fragmentActivityWeakReference = new WeakReference<>(getActivity());
                                fragmentActivityWeakReference.get().finish();
                            }
                        },
                        null)
                );
                // Nothing resets the flag on this path, so later errors in this view only reload
                // the error page.
                isShowingErrorDialog = true;
            }
            // Counts each posted dialog; the count is reset only when onCreateView runs again.
            ++tryRequestApiCount;
        }
    }

    @Override
    public void showView() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showView");
        rootView.setVisibility(View.VISIBLE);
        // After the root view becomes visible, the page gets a "showWebView" event with an empty
        // object as its argument.
        notificationToJS("showWebView", "{}");
    }


    public void hideView() {
        // rootView is null before binding and after ButterKnife.unbind; the call does nothing
        // then.
        if (rootView!= null){
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] hideView");
            rootView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            // Visibility changes only when it differs, so repeated progress callbacks don't reset
            // the view each time.
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void loadUnHashFragmentedPath(String url){
        appJsView.loadUnHashFragmentedPath(url);
    }

    @Override
    public void notificationToJS(String type, String param) {
        AppLog.logd(AppLogChannel.DEBUG, "フロントへの通知 : " + type + ":" + param);
        // A null or empty type sends nothing.
        if (!TextUtils.isEmpty(type)) {
            // The type is quoted but param is inserted as is, so param must be a JavaScript
            // expression such as a JSON object; "resume" with {} gives
            // javascript:emit('resume',{}).
            appJsView.loadUrlNoCountCheck("javascript:emit('" + type + "'," + param + ")");
        }
    }


    @Override
    public void clearCache(boolean isReload) {
        try {
            // The web view cache is cleared with true in every case; isReload only decides whether
            // the index URL is then reloaded.
            appJsView.clearCache(true);
            if (isReload) {
                appJsView.reloadIndexUrl();
            }
        } catch (NullPointerException e) {
            isClearCache = true;
        }
    }

    /**
     * Called once per view, on the first full index load. It sets the device and app profile
     * fields in Repro and then starts the asynchronous SNS lookup.
     */
    private void setupReproProfile() {

        Repro.setStringUserProfile("os_version", Build.VERSION.RELEASE);
        Repro.setStringUserProfile("app_version", "1.4.7");
        Repro.setStringUserProfile("os", "Android");

        String rid = new DeviceIdProvider(getContext()).getUserRid();
        // os_id is set only when the rid is non-empty, as in MainApplication.setupRepro.
        if (!rid.isEmpty()) {
            Repro.setStringUserProfile("os_id", rid);
        }

        // The sound setting is sent as 1 or 0, not as a boolean.
        Repro.setIntUserProfile(
                "sound_enabled_fg",
                SettingsHolder.instance.getSettings().isSoundEnabled() ? 1 : 0);

        // The Twitter flag reaches Repro later, when the request below answers.
        fetchSnsConnection();
    }

    private void fetchSnsConnection() {
        // Twitter連携しているかを取得する
        String url = AppConfig.getString("INDEX_URL")
                + "/api/bonds/sns_connection";
        Response.Listener successlistener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Reads contents.twitter.connected_fg; a missing key or invalid JSON is logged,
                // and no profile value is set.
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject content = json.getJSONObject("contents");
                    JSONObject twitter = content.getJSONObject("twitter");
                    boolean connected = twitter.getBoolean("connected_fg");
                    Repro.setIntUserProfile("twitter_connected_fg", connected ? 1 : 0);
                } catch (JSONException ex) {
                    AppLog.logd(AppLogChannel.DEBUG, "Json parse exception : " + ex.getLocalizedMessage());
                }
            }
        };

        Response.ErrorListener errorlistener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.logd(AppLogChannel.DEBUG, "fetch sns connection error : " + error);
            }
        };

        // Sent as a GET request on the shared Volley queue.
        stringRequest(url, successlistener, errorlistener);
    }


    private void stringRequest(String url, Response.Listener successlistener, Response.ErrorListener errorlistener) {

        // The project factory supplies a builder configured for the app's API; only the URL and
        // method are set here.
        VolleyRequestBuilderFactory factory = new ProjectRequestBuilderFactory(getContext());
        VolleyRequestBuilder builder = factory.create();

        StringRequest request = null;
        builder.setUrlBase(url);
        builder.setMethod(Request.Method.GET);
        try {
            request = builder.createStringRequest(successlistener, errorlistener);
        } catch (VolleyRequestBuildException e) {
            AppLog.logd(AppLogChannel.DEBUG, "VolleyRequestBuildException -> " + e);
        }

        // The request goes to the queue set up by NetworkQueue.init in MainApplication.
        NetworkQueue.add(request);
    }


    @Override
    public void onSetJsViewVisibility(int visibility) {
        // Only GONE has an effect: it hides the progress bar. Other visibility values are ignored.
        switch (visibility) {
            case View.GONE:
                hideProgress();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is destroyed before unbinding, while appJsView still refers to it.
        appJsView.onDestroy();
        ButterKnife.unbind(this);
    }


    private void setRootedInfo(){
        // Stores the root detection result in AppConfig, where AppConfig.isRooted reads it.
        AppConfig.setRooted(RootDetectorModel.isRooting());
    }

    private void showRootedInfo(){
        setRootedInfo();
        // For debug root check
        if (AppConfig.isDebug()) {
            Toast.makeText(getActivity(), "dev rooted : "+  AppConfig.isRooted(), Toast.LENGTH_SHORT).show();
        }
    }



}
