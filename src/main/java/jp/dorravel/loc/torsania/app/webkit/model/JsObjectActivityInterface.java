package jp.dorravel.loc.torsania.app.webkit.model;

import jp.dorravel.lib.payment.v3.PurchaseType;

/**
 * What the hosting activity does for JsObject.
 */
public interface JsObjectActivityInterface {
    void startPurchase(PurchaseType type, String product_id, String callback_url);
}
