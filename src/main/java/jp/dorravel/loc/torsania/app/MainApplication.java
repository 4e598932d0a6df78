/*
 * Initialises the app's process-wide services once at start-up: crash reporting, leak detection on
 * older Android versions, the app and purchase loggers, app configuration, social and settings
 * state, the Volley request queue, Adjust attribution and Repro analytics. Everything runs from
 * onCreate in a fixed order. The app-log resource flag read near the top also selects the Adjust
 * environment and log level. setupRepro reads AppConfig, so it has to run after
 * AppConfig.initAppConfig. A final AppStateMonitor sends a Repro "resume" event whenever it
 * reports the START state.
 */
package jp.dorravel.loc.torsania.app;

import android.os.Build;
import androidx.multidex.MultiDexApplication;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.crashlytics.android.Crashlytics;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;
import io.repro.android.Repro;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.config.Config;
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.info.AppConfig.SettingsHolder;
import jp.dorravel.loc.torsania.app.info.DeviceIdProvider;
import jp.dorravel.loc.torsania.app.model.network.NetworkQueue;
import jp.dorravel.loc.torsania.app.model.social.SocialManager;
import jp.dorravel.loc.torsania.app.util.AppStateMonitor;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;

public class MainApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // LeakCanary is installed only below Android 6.0 (API 23); on newer devices it is never
        // set up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LeakCanary.install(this);
        }
        // The app-log flag read here is reused further down to choose the Adjust environment and
        // its log level, not only for AppLog.
        boolean enableAppLog = getResources().getBoolean(R.bool.app_log_enable);
        boolean enablePurchaseLog = getResources().getBoolean(R.bool.purchase_log_enable);

        //setup log
        AppLog.setTag(getApplicationContext());
        AppLog.setEnableLog(enableAppLog);
        PurchaseLog.setTag(getApplicationContext());
        PurchaseLog.setEnableLog(enablePurchaseLog);

        //アプリ初期設定
        AppConfig.initAppConfig(getApplicationContext());

        //ソーシャル関連
        SocialManager.init(getApplicationContext());
        SettingsHolder.instance.init(getApplicationContext());
        //Volleyリクエストキューの初期化
        NetworkQueue.init(getApplicationContext());

        // Example: with app_log_enable true, Adjust runs in "sandbox" with VERBOSE logging; with
        // it false, Adjust runs in "production" at its default log level.
        String environment = null;
        if (enableAppLog) environment = "sandbox";
        else environment = "production";

        final AdjustConfig config = new AdjustConfig(
                this,
                "YOUR_ADJUST_APP_TOKEN",
                environment
        );
        if (enableAppLog)
            config.setLogLevel(LogLevel.VERBOSE);

        Config.initConfigKotlin(getResources());

        // The attribution listener only writes the attribution to the debug log channel and stores
        // nothing.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                AppLog.logd(AppLogChannel.DEBUG, "[TEST] attribution: " + attribution.toString());
            }
        });

        // Adjust starts only after the environment, log level and listener are set on the config,
        // so those settings take effect from the first session.
        Adjust.onCreate(config);

        this.setupRepro();

        // The monitor is not kept in a field; its listener reacts only to the START state and
        // ignores every other state.
        new AppStateMonitor(
                this,
                new AppStateMonitor.Listener() {
                    @Override
                    public void onStateChanged(AppStateMonitor.State state) {
                        if (state == AppStateMonitor.State.START) {
                            Repro.track("resume");
                        }
                    }
                }
        );
    }

    private void setupRepro() {
        // The Repro key depends on AppConfig.isDebug, which reads state set by
        // AppConfig.initAppConfig earlier in onCreate.
        String appKey = AppConfig.isDebug() ?
                "YOUR_REPRO_DEBUG_APP_TOKEN" : "YOUR_REPRO_APP_TOKEN";
        Repro.setup(this, appKey);
        Repro.enablePushNotification("YOUR_GCM_SENDER_ID");
        String rid = new DeviceIdProvider(getApplicationContext()).getUserRid();
        // A user ID is attached only when the device id provider returns a non-empty rid;
        // otherwise no user ID is set here.
        if (!rid.isEmpty()) {
            Repro.setUserID(rid);
        }

        Repro.startRecording();
        // When AppConfig.isDebug is false, Repro logging is reduced to errors only; debug runs
        // keep the default level.
        if (!AppConfig.isDebug()) {
            Repro.setLogLevel(Log.ERROR);
        }

    }
}
