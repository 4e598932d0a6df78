package jp.dorravel.lib.payment.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the raw purchase JSON and the fields read
 * from it. The signature is checked by the helper before one is made.
 */
public class PurchaseData {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mOrderId;
    private final String mSku;
    private final int mPurchaseState;
    private final String mToken;

    public PurchaseData(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId", null);
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
