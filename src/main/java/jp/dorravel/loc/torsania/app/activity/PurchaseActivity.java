/*
 * Completes the purchase flow of AbstractPurchaseActivity by supplying its payment post client and
 * billing public key, and reports successful purchases to Adjust as revenue. onActivityResult lets
 * the base class handle the result first. Then, for RESULT_OK with data, it parses the
 * INAPP_PURCHASE_DATA JSON, looks up the SKU's details through SkuListTask and turns the display
 * price into a number with parsePrice. Revenue is sent in JPY only when purchaseState is 0. Any
 * parsing or lookup failure is caught and printed, and no event is sent.
 */
package jp.dorravel.loc.torsania.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import jp.dorravel.lib.payment.v3.SkuInfo;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.loc.torsania.payment.AppPaymentPostClient;
import jp.dorravel.loc.torsania.payment.PaymentSettings;
import jp.dorravel.loc.torsania.app.util.StringUtils;
import jp.dorravel.loc.torsania.app.util.log.AppLog;

import org.json.JSONObject;

public class PurchaseActivity extends AbstractPurchaseActivity {
    /**
     * Intent extra that carries the purchase JSON returned by the billing flow.
     */
    static final private String KEY_INTENT_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    //for parse json
    static final private String KEY_INTENT_PURCHASE_STATE = "purchaseState";
    static final private String KEY_INTENT_PRODUCT_ID = "productId";
    /**
     * Purchase state counted as completed; any other state sends no Adjust event.
     */
    static final private Integer VALUE_INTENT_PURCHASE_STATE_SUCCESS = 0;

    @Override
    protected AppPaymentPostClient createAppPaymentPostClient() {
        // The client posts to the URL from getPurchaseStatusInAppUrl, which is inherited from the
        // base activity.
        return new AppPaymentPostClient(getApplicationContext(), getPurchaseStatusInAppUrl());
    }

    @Override
    protected String getBase64PublicKey() {
        return PaymentSettings.getBase64PublicKey(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class processes the result before any revenue tracking below runs.
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; every other result code ends here with nothing tracked.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    AppLog.logd(2, "[purchase] send data to fox. %s", data.toString());
                    String purchaseData = data.getStringExtra(KEY_INTENT_PURCHASE_DATA);

                    try {
                        // A missing extra, malformed JSON or an absent purchaseState or productId
                        // key throws here or on the next lines, and control goes to the catch
                        // below.
                        JSONObject purchaseObj = new JSONObject(purchaseData);
                        Integer purchaseState = purchaseObj.getInt(KEY_INTENT_PURCHASE_STATE);
                        String sku = purchaseObj.getString(KEY_INTENT_PRODUCT_ID);

                        if (sku == null) {
                            AppLog.logd(2, "[fox] sku is null");
                            // break leaves the switch, so nothing more is done for this result.
                            break;
                        }

                        if (purchaseState != null && purchaseState.equals(VALUE_INTENT_PURCHASE_STATE_SUCCESS)) {
                            // The SKU lookup uses the same public key that getBase64PublicKey
                            // gives the base class.
                            SkuListTask skuListTask = new SkuListTask(getApplicationContext(), PaymentSettings.getBase64PublicKey(getApplicationContext()));
                            SkuInfo skuInfo = skuListTask.getSkuInfo(sku);
                            if (skuInfo == null) {
                                AppLog.logd(2, "[fox] sku info is null");
                                break;
                            }
                            String price = skuInfo.getPrice();
                            float purchasePrice = parsePrice(price);
                            AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
                            // The amount from parsePrice is recorded as JPY revenue, so a price of
                            // "¥1,200" is sent as 1200.0 JPY.
                            adjustEvent.setRevenue(purchasePrice, "JPY");
                            Adjust.trackEvent(adjustEvent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (purchaseData != null && !StringUtils.isEmpty(purchaseData)) {
                    }
                }
                break;
        }

    }

    /**
     * Keeps only digits, '.', '+' and '-' and parses the rest. Example: "¥1,200" becomes "1200"
     * and returns 1200.0. A null price returns 0. So does one that leaves nothing parsable, such
     * as "Free" becoming "": parseFloat throws, the exception is printed, and p stays 0.
     */
    public static float parsePrice(String price) {
        float p = 0;
        if (price != null) {
            try {
                String s_price = price.replaceAll("[^.\\+\\-\\d]", "");
                p = Float.parseFloat(s_price);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return p;
    }
}
