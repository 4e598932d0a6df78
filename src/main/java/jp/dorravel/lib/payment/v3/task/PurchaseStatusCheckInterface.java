package jp.dorravel.lib.payment.v3.task;

import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;

/**
 * Checks one purchase (for example with the app server) and answers once through the callback,
 * handing back the purchase and the listener it was given.
 */
public interface PurchaseStatusCheckInterface {
    public void checkPurchaseStatus(PurchaseData info, PurchaseStatusApiTask.PurchaseStatusCallback callback,
                                    IabListener.OnConsumeFinishedListener listener);
}
