/*
 * Hooks the ad and attribution SDKs into the activity lifecycle for subclasses. onCreate sends an
 * install conversion, and onNewIntent stores each new intent so that onResume reports
 * re-engagement with it. onResume also starts an analytics session, clears notifications and
 * resumes Adjust, and onPause pauses Adjust. finishTutorial sends its conversion and Adjust event
 * at most once per instance, guarded by a counter that onCreate resets.
 */
package jp.dorravel.loc.torsania.app.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.dorravel.loc.torsania.app.util.log.AppLog;

/**
 * 広告関連(SDK周り)の共通アクティビティです。
 */

public abstract class AdvertisementSdkActivity extends FragmentActivity {

    private int mTutorialFisnishCount;

    /**
     * Activity起動時処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset for each new activity instance, so finishTutorial sends its events at most once per
        // instance.
        mTutorialFisnishCount=0;
        AppLog.logd(2,"FOX 4.1 インストールの計測 : sendConversion(default)");
        final AdManager ad = new AdManager(this);
        ad.sendConversion("default");
    }

    /**
     * インテント復帰(Fox 用)
     * @param intent
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        AppLog.logd(2, "FOX 4.1 インストールの計測 : setIntent");
        // Without replacing the stored intent, getIntent() in onResume would keep returning the
        // intent that first launched the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.logd(2,"FOX 4.1 インストールの計測 : sendReengagementConversion");

        AdManager ad = new AdManager(this);
        ad.sendReengagementConversion(getIntent());
        AppLog.logd(2,"FOX 6.1 起動計測の実装 : AnalyticsManager.sendStartSession");
        AnalyticsManager.sendStartSession( this );

        // Each resume cancels every notification this app has shown.
        clearNotificationManager();

        Adjust.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        Adjust.onPause();
    }

    private void initFox()
    {
    }

    public void finishTutorial() {
        AppLog.logd(2,"send fox LTV tutorial Clear !");
        // The first call moves the count from 0 to 1 and sends. Later calls on the same instance
        // find 1 and only log.
        if(mTutorialFisnishCount <= 0){
            mTutorialFisnishCount += 1;
            AppLog.logd(2,"fox send LTV tutorial Clear !count :"+String.valueOf(mTutorialFisnishCount));
            //計測開始
            AppLog.logd(2,"FOX 5. LTV計測の実装 : LtvManager sendConversion(3863) Tutorial完了");
            AdManager ad = new AdManager(this);

            LtvManager ltv = new LtvManager(ad);
            // Sends a fixed LTV id, then a fixed Adjust event token; both are literal constants.
            ltv.sendLtvConversion(3863);

            AdjustEvent adjustEvent = new AdjustEvent("y3wg21");
            Adjust.trackEvent(adjustEvent);
        }
    }

    public void clearNotificationManager()
    {
        NotificationManager notificationmanager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.cancelAll();
    }
}
