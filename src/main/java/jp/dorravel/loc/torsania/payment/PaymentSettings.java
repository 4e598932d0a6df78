/*
 * Reads payment settings from app resources, namely the billing public key string and the array of
 * initial product ids. It also holds the path that is appended to the server base URL for purchase
 * posts.
 */
package jp.dorravel.loc.torsania.payment;

import android.content.Context;

import jp.dorravel.loc.torsania.R;

public class PaymentSettings {

    public static final String kPURCHASE_POST_URL = "/api/payment/android/purchase";

    /**
     * public key
     *
     * @return base64_public_key
     */
    public static String getBase64PublicKey(Context context) {
        // base64 publicKey format
        String key = context.getString(R.string.payment_public_key);
        return key;
    }

    /**
     * PurchaseIds
     *
     * @return productId list
     */
    public static String[] getInitialSkuArrays(Context context) {
        // Returns the array in the order it is declared in resources.
        String[] resources = context.getResources().getStringArray(R.array.payment_items);
        return resources;
    }
}
