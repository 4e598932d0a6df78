/*
 * Runs a single billing operation through chained callbacks. The constructor creates the billing
 * helper and two database logging models. start records type and sku, validates parameters and
 * runs helper setup, after which onPrepareFinished hands control to the subclass through
 * onStartStepAction. Subclasses end a run with finishOnSuccess, finishOnError or finishOnCancel,
 * each of which logs, notifies the OnPurchaseFinishListener and disposes the helper. Step messages
 * and purchase states reach the database only while logging is enabled.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.common.db.model.PaymentStepLogModel;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabHelperInterface;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public abstract class PaymentTask {

    /**
     * Request code for the purchase flow unless getRequestCode is overridden.
     */
    public static final int REQUEST_CODE = 1;

    private IabHelperInterface mHelper;
    private Context mContext;
    private OnPurchaseFinishListener mOnPurchaseFinishListener;
    private String mBase64PublicKey;
    private String mSku;
    private PurchaseType mType;

    private String mDeveloperPayload;
    private boolean mEnableLog;
    private PaymentStateModel mPaymentStateModel;
    private PaymentStepLogModel mPaymentStepLogModel;

    /**
     * Logging starts on. prepare and initLog call overridable factory methods from this
     * constructor, so subclass overrides run before any subclass fields are initialized.
     */
    public PaymentTask(Context context, String base64) {
        mContext = context;
        mBase64PublicKey = base64;
        mEnableLog = true;
        prepare();
        initLog();
    }

    protected void prepare() {
        // Creates a helper only when none exists, so calling prepare again after dispose builds a
        // fresh one.
        if (mHelper == null) {
            mHelper = createIabHelper();
        }
    }

    /**
     * Once the helper is nulled, a later start fails checkTaskParameter with "helper is null" and
     * reports a task error, unless prepare runs again first.
     */
    public PaymentTask dispose() {
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
        return this;
    }

    protected void initLog() {
        mPaymentStateModel = createPaymentStateModel(getContext());
        mPaymentStepLogModel = createPaymentStepLogModel(getContext());
    }

    public PaymentTask start(PurchaseType type, String sku) {
        logStepMessage("[start] " + type + " " + sku);
        setType(type);
        setSku(sku);
        // The finish listener must be set before start: without one the check fails, and
        // finishOnError then has no one to notify.
        if (!checkTaskParameter()) {
            PurchaseLog.logd("[purchase] task parameter verification failed");
            finishOnError(PaymentTaskResult.taskError("task parameter verification failed"));
        } else {
            // Setup completes asynchronously, and its result goes to onPrepareFinished.
            mHelper.startSetup(new IabListener.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    onPrepareFinished(result);
                }
            });
        }
        return this;
    }

    protected void onPrepareFinished(IabResult result) {
        logStepMessage("[purchase] onPrepareFinished");
        if (result.isSuccess()) {
            PurchaseLog.logd("[purchase] setup success");
            onStartStepAction();
        } else {
            PurchaseLog.loge("[purchase] setup error");
            finishOnError(PaymentTaskResult.create(result));
        }
    }

    protected boolean checkTaskParameter() {
        // Checks run in order, so only the first missing item is logged.
        boolean result = false;
        if (getContext() == null) {
            PurchaseLog.logd("[purchase] context is null");
        } else if (getBase64PublicKey() == null) {
            PurchaseLog.logd("[purchase] base64 key is null");
        } else if (getIabHelper() == null) {
            PurchaseLog.logd("[purchase] helper is null");
        } else if (getOnPurchaseFinishListener() == null) {
            PurchaseLog.logd("[purchase] finish listener is null");
        } else {
            PurchaseLog.logd("[purchase] parameter check passed");
            result = true;
        }
        return result;
    }

    protected IabHelperInterface createIabHelper() {
        PurchaseLog.logd("[payment_task] create helper");

        // The context and key are assigned in the constructor before prepare runs, so both are
        // already set here.
        return new IabHelper(getContext(), getBase64PublicKey());
    }

    public IabHelperInterface getIabHelper() {
        return mHelper;
    }

    protected Context getContext() {
        return mContext;
    }

    protected String getBase64PublicKey() {
        return mBase64PublicKey;
    }

    public PaymentTask setOnPurchaseFinishedListener(OnPurchaseFinishListener finishListener) {
        mOnPurchaseFinishListener = finishListener;
        return this;
    }

    protected OnPurchaseFinishListener getOnPurchaseFinishListener() {
        return mOnPurchaseFinishListener;
    }

    public String getSku() {
        return mSku;
    }

    protected void setSku(String sku) {
        mSku = sku;
    }

    public PurchaseType getType() {
        return mType;
    }

    protected void setType(PurchaseType type) {
        mType = type;
    }

    protected String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    protected PaymentTask setDeveloperPayload(String developerPayload) {
        mDeveloperPayload = developerPayload;
        return this;
    }

    protected abstract void onStartStepAction();

    protected int getRequestCode() {
        return REQUEST_CODE;
    }

    protected PaymentStateModel createPaymentStateModel(Context c) {
        return new PaymentStateModel(c);
    }

    protected PaymentStepLogModel createPaymentStepLogModel(Context c) {
        return new PaymentStepLogModel(c);
    }

    protected PaymentStateModel getPaymentStateModel() {
        return mPaymentStateModel;
    }

    protected PaymentStepLogModel getPaymentStepLogModel() {
        return mPaymentStepLogModel;
    }

    public void logState(PurchaseData info) {
        if (isEnableLog() && info != null) {
            PurchaseLog.logd("[payment_task] logState : %s", info.toString());
            PaymentStateModel model = getPaymentStateModel();
            if (model != null) {
                // This form stores DEFAULT_VALUE_STATUS (-1) as the status; the overload below
                // stores a caller-supplied status instead.
                PaymentState state = PaymentState.create(info);
                model.insertOrUpdate(state);
            }
        }
    }

    public void logState(PurchaseData info, int status) {
        if (isEnableLog() && info != null) {
            PaymentStateModel model = getPaymentStateModel();
            if (model != null) {
                PaymentState state = PaymentState.create(info, status);
                model.insertOrUpdate(state);
            }
        }
    }

    public void logStepMessage(String format, Object... args) {
        if (isEnableLog()) {
            // The raw format is logged first, then the formatted text. Formatting is skipped when
            // there are no arguments, so text such as "[success] 100%" built by the finish methods
            // never passes through String.format.
            PurchaseLog.logd(format, args);
            String message = format;
            if (args != null && args.length > 0) {
                message = String.format(format, args);
            }
            PurchaseLog.logd(message);
            PaymentStepLogModel model = getPaymentStepLogModel();
            if (model != null) {
                PaymentStepLog log = PaymentStepLog.create(message, 1);
                model.insert(log);
            }
        }
    }

    public boolean isEnableLog() {
        return mEnableLog;
    }

    public void setEnableLog(boolean enable) {
        mEnableLog = enable;
    }

    /**
     * The listener is called while the helper is still set, and dispose follows in every finish
     * method, so each run ends with the helper released.
     */
    protected void finishOnSuccess(PaymentTaskResult result) {
        logStepMessage("[success] " + result);
        OnPurchaseFinishListener listener = getOnPurchaseFinishListener();
        if (listener != null) {
            listener.onSuccess(result);
        }
        dispose();
    }

    protected void finishOnError(PaymentTaskResult result) {
        logStepMessage("[error] " + result);
        OnPurchaseFinishListener listener = getOnPurchaseFinishListener();
        if (listener != null) {
            listener.onError(result);
        }
        dispose();
    }

    protected void finishOnCancel(PaymentTaskResult result) {
        logStepMessage("[cancel] " + result);
        OnPurchaseFinishListener listener = getOnPurchaseFinishListener();
        if (listener != null) {
            listener.onCancel(result);
        }
        dispose();
    }

    /**
     * Lets each subclass decide which owned purchases its steps act on.
     */
    protected abstract Inventory.InventoryFilter getInventoryFilter();

    /**
     * Each finish method calls the matching one of these after logging the outcome.
     */
    public static interface OnPurchaseFinishListener {
        public void onSuccess(PaymentTaskResult result);

        public void onError(PaymentTaskResult result);

        public void onCancel(PaymentTaskResult result);
    }

}
