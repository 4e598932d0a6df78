/*
 * Runs a subscription purchase as a chain of asynchronous steps, each started from the previous
 * step's callback. Before payment it lists owned subscription purchases and checks each one's
 * status through checkPurchaseStatus, one at a time. It then launches the purchase flow for the
 * configured SKU and, on success, repeats the same listing and status check. CheckPosition tells
 * the shared stepX and stepY code which step to resume. A failure ends the task through
 * finishOnError, while a cancel or an already-owned item ends it through finishOnCancel.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class SubscriptionTask extends PurchaseStatusApiTask {

    /**
     * Kept for launching the purchase flow; the same activity is also passed to the parent as its
     * context.
     */
    private Activity mActivity;

    public SubscriptionTask(Activity activity, String base64PublicKey) {
        super(activity, base64PublicKey);
        mActivity = activity;
    }

    @Override
    protected boolean checkTaskParameter() {
        // Both the parent's checks and the subscription-specific checks must pass.
        return super.checkTaskParameter() && checkPaymentParameter();
    }

    protected boolean checkPaymentParameter() {
        // Rejects the task unless the type is subs, a SKU is set and an activity is present. Each
        // failed check is logged and returns false.
        if (getType() != PurchaseType.subs) {
            PurchaseLog.logd("[subscription_task] The purchase type must be subs.");
            return false;
        }
        if (getSku() == null) {
            PurchaseLog.logd("[subscription_task] sku must not be null.");
            return false;
        }
        if (getPurchaseActivity() == null) {
            PurchaseLog.logd("[subscription_task] activity must not be null.");
            return false;
        }
        return true;
    }

    @Override
    protected void onStartStepAction() {
        step1CheckList();
    }

    public void step1CheckList() {
        logStepMessage("[step1] check list start");
        stepXCheckList(CheckPosition.before_payment);
    }

    protected void onStep1CheckListFinished() {
        logStepMessage("[step1] check list end");
        step2StartPayment(getType(), getSku(), getDeveloperPayload());
    }

    protected void step2StartPayment(PurchaseType type, String sku, String developerPayload) {
        logStepMessage("[step2] start payment start");
        Activity activity = getPurchaseActivity();
        int requestCode = getRequestCode();
        IabListener.OnIabPurchaseFinishedListener listener = new IabListener.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, PurchaseData info) {
                onStep2StartPaymentFinished(result, info);
            }
        };
        try {
            // The outcome arrives in onStep2StartPaymentFinished through the listener.
            getIabHelper().launchPurchaseFlow(activity, sku, requestCode, listener, developerPayload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    protected void onStep2StartPaymentFinished(IabResult result, PurchaseData info) {
        logStepMessage("[step2] start payment end");
        // Success goes on to the post-payment check. Already-owned and user cancel both end as a
        // cancel rather than an error, and any other code ends as an error.
        if (result.isSuccess()) {
            PurchaseLog.logd("[purchase][step2] payment success");
            step3CheckList();
        } else if (result.isAlreadyOwned()) {
            PurchaseLog.logd("[purchase][step2] payment already owned");
            finishOnCancel(PaymentTaskResult.create(result));
        } else if (result.isCancel()) {
            PurchaseLog.logd("[purchase][step2] payment cancel");
            finishOnCancel(PaymentTaskResult.create(result));
        } else {
            PurchaseLog.logd("[purchase][step2] payment failure");
            finishOnError(PaymentTaskResult.create(result));
        }
    }

    public void step3CheckList() {
        logStepMessage("[step3] check list start");
        stepXCheckList(CheckPosition.after_payment);
    }

    protected void onStep3CheckListFinished() {
        logStepMessage("[step3] check list end");
        PurchaseLog.logd("[purchase] congratulations all flow passed successfully!!");
        finishOnSuccess(PaymentTaskResult.success());
    }

    public void stepXCheckList(final CheckPosition position) {
        logStepMessage("[stepX][%s] check list start", position.toString());
        try {
            // No SKU lists are passed, so the query covers existing purchases. The position is
            // handed on so the callback knows where to resume.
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
        logStepMessage("[stepX][%s] check list end", position);
        List<PurchaseData> list = null;
        if (result.isFailure()) {
            // A failed query ends the task, and the status check is skipped.
            finishOnError(PaymentTaskResult.create(result));
        } else {
            if (inventory != null) {
                PurchaseLog.logd("[purchase][stepX] inventory is not null");
                // Only subscription purchases pass getInventoryFilter. A null inventory leaves
                // list null, which stepY treats as nothing to check.
                list = inventory.getFilteredPurchases(getInventoryFilter());
            }
            stepYPurchaseStatusCheck(position, list);
        }
    }

    protected void stepYPurchaseStatusCheck(final CheckPosition position, final List<PurchaseData> list) {
        logStepMessage("[stepY][%s] purchase status check start", position.toString());
        if (list != null && !list.isEmpty()) {
            // Purchases are checked one after another: each successful result advances count and
            // starts the next check. With 3 purchases, checks run on indexes 0, 1 and 2; after the
            // third success count is 3 and the step ends. The first failure ends the task with
            // that result.
            PurchaseStatusCallback purchaseStatusCallback = new PurchaseStatusCallback() {
                private int count = 0;
                @Override
                public void onResult(PaymentTaskResult result, PurchaseData purchaseData,
                                     IabListener.OnConsumeFinishedListener listener) {
                    logState(purchaseData, result.getResponseCode());
                    if (result.isSuccess()) {
                        PurchaseLog.logd("[purchase][stepY][%s] PurchaseStatus onSuccess %d", position.toString(), count);
                        count++;
                        if (count >= list.size()) {
                            onStepYPurchaseStatusCheckFinished(position);
                        } else {
                            checkPurchaseStatus(list.get(count), this, null);
                        }
                    } else {
                        PurchaseLog.logd("[purchase][stepY][%s] PurchaseStatus onFalse", position.toString());
                        finishOnError(result);
                    }
                }
            };
            checkPurchaseStatus(list.get(0), purchaseStatusCallback, null);
        } else {
            PurchaseLog.logd("[purchase][stepY][%s] no subscription list found.", position.toString());
            // With no purchases to check, the step ends at once and the flow moves on.
            onStepYPurchaseStatusCheckFinished(position);
        }
    }

    protected void onStepYPurchaseStatusCheckFinished(CheckPosition position) {
        logStepMessage("[stepY][%s] purchase status check end", position.toString());
        // Routes back to step 1 or step 3 depending on where the check began. Any other position
        // ends the task with a task error.
        if (position == CheckPosition.before_payment) {
            onStep1CheckListFinished();
        } else if (position == CheckPosition.after_payment) {
            onStep3CheckListFinished();
        } else {
            PurchaseLog.loge("[purchase][stepY][%s] purchase status check callback position is illegal.", position.toString());
            finishOnError(PaymentTaskResult.taskError("program logic error."));
        }
    }

    @Override
    protected Inventory.InventoryFilter getInventoryFilter() {
        return new Inventory.InventoryFilter() {
            @Override
            public boolean isMatch(PurchaseData purchaseData) {
                // Null purchases are rejected, and the item type must equal the string form of
                // PurchaseType.subs.
                return purchaseData != null && PurchaseType.subs.toString().equals(purchaseData.getItemType());
            }
        };
    }

    protected Activity getPurchaseActivity() {
        return mActivity;
    }
}
