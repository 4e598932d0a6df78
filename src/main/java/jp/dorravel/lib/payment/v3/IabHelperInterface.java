/*
 * Defines the billing helper contract that PaymentTask drives: startSetup first, then purchase,
 * inventory query and consume operations, most of which report through IabListener callbacks.
 */
package jp.dorravel.lib.payment.v3;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface IabHelperInterface {

    public void startSetup(final IabListener.OnIabSetupFinishedListener listener);

    /**
     * Declares IabAsyncInProgressException; PaymentTask releases the helper through
     * disposeWhenFinished instead, which declares no checked exception.
     */
    public void dispose() throws IabHelper.IabAsyncInProgressException;

    public void disposeWhenFinished();

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                          final IabListener.OnIabPurchaseFinishedListener listener,
                                          String extraData) throws IabHelper.IabAsyncInProgressException;

    public void queryInventoryAsync(final boolean queryDetails,
                                           final List<String> moreSkus, final List<String> moreSubsSkus,
                                           final IabListener.QueryInventoryFinishedListener listener)
            throws IabHelper.IabAsyncInProgressException;

    /**
     * Synchronous counterpart of queryInventoryAsync that reports failure by throwing IabException
     * instead of calling a listener.
     */
    public Inventory queryInventory(final boolean queryDetails,
                                           final List<String> moreSkus, final List<String> moreSubsSkus) throws IabException;

    public void consumeAsync(PurchaseData purchase,
                                    IabListener.OnConsumeFinishedListener listener) throws IabHelper.IabAsyncInProgressException;

    public void consumeAsync(List<PurchaseData> purchases,
                                    IabListener.OnConsumeMultiFinishedListener listener) throws IabHelper.IabAsyncInProgressException;

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

}
