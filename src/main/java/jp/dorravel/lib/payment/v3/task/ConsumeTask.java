/*
 * Runs an in-app purchase that first consumes consumable items already owned, then buys and
 * consumes the new one. After helper setup, step 1 queries the inventory and consumes every
 * matching purchase; if any were consumed the task ends with a restore success, otherwise step 2
 * launches the purchase flow. Step 3 queries and consumes again, and the task finishes with the
 * consumed skus. Each consume is preceded by a purchase status check, and mConsumedSkuList
 * collects skus from both passes within one start.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class ConsumeTask extends PurchaseStatusApiTask {

    /**
     * Purchases whose sku starts with this prefix fail getInventoryFilter, so no step consumes
     * them.
     */
    public static final String PREFIX_UNCONSUMABLE_ITEM = "unconsumable.";
    private Activity mActivity;
    /**
     * Cleared at each start and filled by consume callbacks in both passes; it becomes the sku
     * list in the final result.
     */
    protected List<String> mConsumedSkuList = new ArrayList<String>();

    public ConsumeTask(Activity act, String base64Key) {
        super(act, base64Key);
        mActivity = act;
    }

    @Override
    public PaymentTask start(PurchaseType type, String sku) {
        // Clearing first matters: on a reused task, skus from an earlier run would otherwise make
        // step 1 see a non-empty list and skip the payment.
        mConsumedSkuList.clear();
        return super.start(type, sku);
    }

    @Override
    protected boolean checkTaskParameter() {
        // Both checks must pass, and the base check runs first, so its log line is the one written
        // when both would fail.
        return super.checkTaskParameter() && checkPaymentParameter();
    }

    protected boolean checkPaymentParameter() {
        // Only inapp with a non-null sku passes; an empty sku such as the one ConsumeRestoreTask
        // uses is accepted.
        if (getType() != PurchaseType.inapp) {
            PurchaseLog.logd("[consume_task] The purchase type must be inapp.");
        } else if (getSku() == null) {
            PurchaseLog.logd("[consume_task] sku must not be null.");
        } else {
            // a missing activity is only logged; the check still passes
            if (getPurchaseActivity() == null) {
                PurchaseLog.logd("[consume_task] activity must not be null.");
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onStartStepAction() {
        step1CheckList();
    }

    public void step1CheckList() {
        logStepMessage("[step1] register recevier");
        stepXCheckList(CheckPosition.before_payment);
    }

    protected void onStep1CheckListFinished() {
        logStepMessage("[step1] check list end");
        // A non-empty list means step 1 consumed items that were already owned, so the task
        // reports them as restored and does not launch a new payment.
        if (!(mConsumedSkuList.isEmpty())) {
            finishOnSuccess(PaymentTaskResult.restoreSuccess(mConsumedSkuList));
        } else {
            step2StartPayment(getType(), getSku(), getDeveloperPayload());
        }
    }

    protected void step2StartPayment(PurchaseType type, String sku, String developerPayload) {
        logStepMessage("[step2] payment start : type:%s sku:%s develperPayload:%s", type.toString(), sku, developerPayload);
        try {
            // The outcome arrives later in onStep2StartPaymentFinished, with getRequestCode
            // identifying this flow.
            getIabHelper().launchPurchaseFlow(getPurchaseActivity(), sku, getRequestCode(), new IabListener.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(IabResult result, PurchaseData info) {
                    onStep2StartPaymentFinished(result, info);
                }
            }, developerPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    public void onStep2StartPaymentFinished(IabResult result, PurchaseData info) {
        logStepMessage("[step2] payment end");
        if (result.isSuccess()) {
            PurchaseLog.logd("[purchase][step2] payment success");
            step3CheckList();
        } else if (result.isAlreadyOwned()) {
            PurchaseLog.logd("[purchase][step2] payment already owned");
            Inventory.InventoryFilter filter = getInventoryFilter();
            if ((filter != null) && (!filter.isMatch(info))) {
                finishOnError(PaymentTaskResult.create(result));
            } else {
                step3CheckList();
            }
        } else if (result.isCancel()) {
            PurchaseLog.logd("[purchase][step2] payment cancel");
            finishOnCancel(PaymentTaskResult.create(result));
        } else {
            PurchaseLog.logd("[purchase][step2] payment unknown result");
            finishOnError(PaymentTaskResult.create(result));
        }
    }

    public void step3CheckList() {
        logStepMessage("[step3] check list start");
        stepXCheckList(CheckPosition.after_payment);
    }

    protected void onStep3CheckListFinished() {
        logStepMessage("[step3] check list end");
        finishOnSuccess(PaymentTaskResult.success(mConsumedSkuList));
    }

    public void stepXCheckList(final CheckPosition position) {
        logStepMessage("[stepX] check list start");
        try {
            // Queries details for all owned items with no extra skus; the captured position lets
            // one callback serve both step 1 and step 3.
            getIabHelper().queryInventoryAsync(true, null, null, new IabListener.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    onStepXCheckListFinished(position, result, inventory);
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    protected void onStepXCheckListFinished(CheckPosition position, IabResult result, Inventory inventory) {
        logStepMessage("[stepX] check list end");
        List<PurchaseData> consumeList = null;
        if (result.isFailure()) {
            finishOnError(PaymentTaskResult.create(result));
        } else {
            // On success with a null inventory, consumeList stays null, which stepY treats as
            // nothing to consume.
            if (inventory != null) {
                PurchaseLog.logd("[purchase][stepX] inventory is not null");
                consumeList = inventory.getFilteredPurchases(getInventoryFilter());
            }
            stepYPurchaseStatusCheck(position, consumeList);
        }
    }

    protected void stepYPurchaseStatusCheck(final CheckPosition position, final List<PurchaseData> infoList) {
        logStepMessage("[stepY][%s] purchase status check start", position.toString());
        // With nothing to consume, the pass ends at once and moves on to the next step.
        if (infoList == null || infoList.isEmpty()) {
            onStepYPurchaseStatusCheckFinished(position);
        } else {
            // Handles the status check for one purchase: it records the state with the response
            // code, consumes the purchase with the shared listener on success, and otherwise ends
            // the whole task with that error.
            final PurchaseStatusCallback purchaseStatusCallback = new PurchaseStatusCallback() {

                @Override
                public void onResult(PaymentTaskResult result, final PurchaseData info, IabListener.OnConsumeFinishedListener listener) {
                    logState(info, result.getResponseCode());
                    if (result.isSuccess()) {
                        PurchaseLog.logd("[purchase][stepY] purchase status check success %s", info != null ? info.getSku() : null);
                        try {
                            getIabHelper().consumeAsync(info, listener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    } else {
                        PurchaseLog.logd("[purchase][stepY] purchase status check false. %s", info != null ? info.getSku() : null);
                        finishOnError(result);
                    }
                }
            };

            // consumes the purchases one after another, checking each purchase status first
            final IabListener.OnConsumeFinishedListener consumedListener = new IabListener.OnConsumeFinishedListener() {

                // count is the number of finished consumes and also the index of the next
                // purchase: with three purchases, indices 1 and 2 are checked after the first and
                // second consumes, and the third consume ends the pass.
                private int count = 0;

                @Override
                public void onConsumeFinished(PurchaseData info, IabResult result) {
                    logState(info);
                    count++;
                    String sku = info != null ? info.getSku() : null;
                    if (result.isSuccess()) {
                        PurchaseLog.logd("[purchase][stepY] consume success %s", sku);
                        mConsumedSkuList.add(sku);
                        if (count >= infoList.size()) {
                            onStepYPurchaseStatusCheckFinished(position);
                        } else {
                            // Passing this keeps one counter for the whole chain.
                            checkPurchaseStatus(infoList.get(count), purchaseStatusCallback, this);
                        }
                    } else {
                        PurchaseLog.logd("[purchase][stepY] consume failed. %s", sku);
                        finishOnError(PaymentTaskResult.create(result));
                    }
                }
            };

            // Starts the chain with the first purchase; each later one starts only after the
            // previous consume succeeds, so consumes never overlap and the first failure stops the
            // rest.
            checkPurchaseStatus(infoList.get(0), purchaseStatusCallback, consumedListener);
        }
    }

    protected void onStepYPurchaseStatusCheckFinished(CheckPosition position) {
        logStepMessage("[stepY][%s] purchase status check end", position.toString());
        // Routes back into the main sequence: the before_payment pass continues at step 1's end,
        // and the after_payment pass continues at step 3's end.
        if (position == CheckPosition.before_payment) {
            onStep1CheckListFinished();
        } else if (position == CheckPosition.after_payment) {
            onStep3CheckListFinished();
        } else {
            finishOnError(PaymentTaskResult.taskError("program logic error. please check position type."));
        }
    }

    @Override
    protected Inventory.InventoryFilter getInventoryFilter() {
        return new Inventory.InventoryFilter() {

            @Override
            public boolean isMatch(PurchaseData info) {
                // Matches only non-null purchases of item type inapp whose sku lacks the
                // unconsumable prefix.
                return (info != null)
                        && PurchaseType.inapp.toString().equals(info.getItemType())
                        && !(info.getSku().startsWith(PREFIX_UNCONSUMABLE_ITEM));
            }
        };
    }

    /**
     * Returns the activity given to the constructor, which step 2 passes to launchPurchaseFlow.
     */
    protected Activity getPurchaseActivity() {
        return mActivity;
    }

}
