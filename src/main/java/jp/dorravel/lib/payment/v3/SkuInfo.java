package jp.dorravel.lib.payment.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one SKU as the billing service lists them. Plain fields, so it survives a Gson round
 * trip.
 */
public class SkuInfo {

    private String mItemType;
    private String mSku;
    private String mPrice;
    private String mTitle;
    private String mJson;

    public SkuInfo(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    /**
     * The formatted price with its currency sign, for example "¥120".
     */
    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return "SkuInfo(type:" + mItemType + "):" + mJson;
    }
}
