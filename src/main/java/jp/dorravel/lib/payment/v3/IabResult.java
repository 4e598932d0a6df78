package jp.dorravel.lib.payment.v3;

import android.content.Context;

import jp.dorravel.loc.torsania.R;

/**
 * Outcome of a billing operation: a response code (a billing service code, or one of the helper's
 * own negative codes) and a message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponseCode() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean isAlreadyOwned() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
    }

    /**
     * True for a cancel reported by the billing service and for a buy screen closed without
     * paying.
     */
    public boolean isCancel() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
                || mResponse == IabHelper.IABHELPER_USER_CANCELLED;
    }

    /**
     * Text for the user; codes without their own text get the unknown text with the code.
     */
    public String getResponseDesc(Context context) {
        switch (mResponse) {
            case IabHelper.BILLING_RESPONSE_RESULT_OK:
                return context.getString(R.string.__lib_purchase_billing_status_ok);
            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED:
            case IabHelper.IABHELPER_USER_CANCELLED:
                return context.getString(R.string.__lib_purchase_billing_status_user_canceled);
            case IabHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return context.getString(R.string.__lib_purchase_billing_status_billing_unavailable);
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return context.getString(R.string.__lib_purchase_billing_status_item_unavailable);
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return context.getString(R.string.__lib_purchase_billing_status_item_already_owned);
            case IabHelper.IABHELPER_VERIFICATION_FAILED:
                return context.getString(R.string.__lib_purchase_billing_status_verification_failed);
            default:
                return context.getString(R.string.__lib_purchase_billing_status_unknown, mResponse);
        }
    }

    @Override
    public String toString() {
        return "IabResult: " + mResponse + " " + mMessage;
    }
}
