package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;

/**
 * A payment task that has each owned purchase checked (by the app server, through the
 * PurchaseStatusCheckInterface) before it acts on it.
 */
public abstract class PurchaseStatusApiTask extends PaymentTask {

    private PurchaseStatusCheckInterface mPurchaseStatusCheckInterface;

    public PurchaseStatusApiTask(Context context, String base64) {
        super(context, base64);
    }

    public PurchaseStatusApiTask setPurchaseStatusCheckInterface(PurchaseStatusCheckInterface checkInterface) {
        mPurchaseStatusCheckInterface = checkInterface;
        return this;
    }

    /**
     * Without a check interface the purchase fails the check with a task error, so nothing is
     * consumed unchecked.
     */
    protected void checkPurchaseStatus(PurchaseData info, PurchaseStatusCallback callback,
                                       IabListener.OnConsumeFinishedListener listener) {
        if (mPurchaseStatusCheckInterface == null) {
            callback.onResult(PaymentTaskResult.taskError("purchase status check interface is null"), info, listener);
        } else {
            mPurchaseStatusCheckInterface.checkPurchaseStatus(info, callback, listener);
        }
    }

    /**
     * Which side of the purchase a status check runs on.
     */
    public enum CheckPosition {
        before_payment,
        after_payment
    }

    /**
     * Gets the check's result, with the purchase and the consume listener that the check was given.
     */
    public interface PurchaseStatusCallback {
        public void onResult(PaymentTaskResult result, PurchaseData info, IabListener.OnConsumeFinishedListener listener);
    }
}
