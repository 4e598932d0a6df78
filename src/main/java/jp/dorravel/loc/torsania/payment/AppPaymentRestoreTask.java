/*
 * Runs a consume and restore pass through ConsumeRestoreTask, logs each success, cancel or error,
 * and then forwards it to an optional listener. The constructor sets the endpoint to the INDEX_URL
 * setting plus the purchase path. The object then hands itself to the task as its purchase-status
 * checker, so the task's status checks post purchase data through the inherited
 * checkPurchaseStatus. end only writes a log line.
 */
package jp.dorravel.loc.torsania.payment;

import android.app.Activity;
import android.content.Context;

import jp.dorravel.lib.payment.v3.task.ConsumeRestoreTask;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.loc.torsania.app.info.AppConfig.AppConfig;
import jp.dorravel.loc.torsania.app.util.log.AppLog;

/**
 * Google PlayのConsume、Purchase Restoreを行う処理
 */
public class AppPaymentRestoreTask extends AppPaymentPostClient  {
    public AppPaymentRestoreTask(Context context) {
        // The two strings are joined directly, so if INDEX_URL ended with a slash the endpoint
        // would contain a double slash before api.
        super(context, AppConfig.getString("INDEX_URL") + PaymentSettings.kPURCHASE_POST_URL);
    }

    public void execute(Activity activity, final PaymentTask.OnPurchaseFinishListener listener) {
        AppLog.logd(2, "[app_payment_restore_task] preparePurchase");

        /**
         * 課金用の公開鍵を読み込む。
         */
        String base64PublicKey = getBase64PublicKey(getContext());

        // The public key read from resources is passed to the task along with the activity it runs
        // against.
        ConsumeRestoreTask consumeRestoreTask = new ConsumeRestoreTask(activity, base64PublicKey);
        consumeRestoreTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {
            @Override
            public void onSuccess(PaymentTaskResult taskResult) {
                // Outcomes are logged, then passed to the listener when one is given.
                AppLog.logd(128, "[app_payment_restore_task] consume restore success.");
                // A null listener is allowed, and then outcomes are only logged.
                if (listener != null) {
                    listener.onSuccess(taskResult);
                }
            }

            @Override
            public void onCancel(PaymentTaskResult taskResult) {
                AppLog.loge(132, "[app_payment_restore_task] consume restore canceled.");
                if (listener != null) {
                    listener.onCancel(taskResult);
                }
            }

            @Override
            public void onError(PaymentTaskResult taskResult) {
                AppLog.loge(132, "[app_payment_restore_task] consume restore failure.");
                if (listener != null) {
                    listener.onError(taskResult);
                }
            }
        });
        // Registered before start so that status checks made by the task go through this client.
        consumeRestoreTask.setPurchaseStatusCheckInterface(this);
        consumeRestoreTask.start();
    }

    public void end() {
        AppLog.logd(128, "[app_payment_restore_task] end");

    }
}
