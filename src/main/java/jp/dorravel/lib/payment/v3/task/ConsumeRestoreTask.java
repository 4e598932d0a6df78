/*
 * Reuses the ConsumeTask flow only to consume owned in-app items: it starts as inapp with an empty
 * sku and accepts any payment parameters. It replaces the payment step with a restore success,
 * which is reached only when step 1 consumed nothing, so it then reports an empty list.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class ConsumeRestoreTask extends ConsumeTask {

    public ConsumeRestoreTask(Activity act, String base64Key) {
        super(act, base64Key);
    }

    public void start() {
        super.start(PurchaseType.inapp, "");
    }

    @Override
    protected boolean checkPaymentParameter() {
        return true;
    }

    @Override
    protected void step2StartPayment(PurchaseType type, String sku,
            String developerPayload) {
        PurchaseLog.logd("[purchase][step2] payment is skipped in restore task.");
        finishOnSuccess(PaymentTaskResult.restoreSuccess(mConsumedSkuList));
    }

}
