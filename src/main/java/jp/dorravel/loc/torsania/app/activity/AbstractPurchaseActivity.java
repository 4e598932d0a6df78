/*
 * Adds a purchase-status URL to the base purchase flow and sends status checks through an
 * app-specific post client. Callers build the launch bundle with getPurchaseBundle, and
 * inputRequestBundle rejects any bundle without the URL. onCreate gets the client from the
 * subclass, checkPurchaseStatus forwards to it, and onDestroy stops and empties its request queue.
 * The consumable filter treats inapp items as consumable unless their SKU has the reserved prefix.
 */
package jp.dorravel.loc.torsania.app.activity;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.loc.torsania.payment.AppPaymentPostClient;

/**
 * 課金プロセスを管理する Activity のベースクラス
 * BasePurchaseActivity のサブクラスです。
 * アプリ固有の設定がある場合、本クラスをサブクラス化してオーバライドしてください
 *
 * TODO: 消費型アイテムのすべてを対処する場合は getConsumableFilter をオーバライドしてください
 *
 */
public abstract class AbstractPurchaseActivity extends BasePurchaseActivity {
    static public String KEY_BUNDLE_PURCHASE_STATUS_INAPP_URL = "inapp_url";

    private String mPurchaseStatusInAppUrl;
    private AppPaymentPostClient mPaymentPostClient;

    /**
     * Adds the status URL to the base bundle of item type and SKU; inputRequestBundle later
     * requires it.
     */
    public static Bundle getPurchaseBundle(PurchaseType itemType,
                                           String sku,
                                           String inAppUrl)
    {
        Bundle bundle = BasePurchaseActivity.getPurchaseBundle(itemType, sku);
        bundle.putString(KEY_BUNDLE_PURCHASE_STATUS_INAPP_URL, inAppUrl);
        return  bundle;
    }

    @Override
    protected boolean inputRequestBundle(Bundle bundle) {
        // The bundle is valid only if the base class accepts it and the URL key then holds a
        // non-null string.
        boolean valid = super.inputRequestBundle(bundle);
        if (valid) {
            mPurchaseStatusInAppUrl = bundle.getString(KEY_BUNDLE_PURCHASE_STATUS_INAPP_URL);
            if (mPurchaseStatusInAppUrl == null)  {
                valid = false;
            }
        }
        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass factory is called once, after super.onCreate. checkPurchaseStatus uses this
        // field, so it needs onCreate to have run first.
        mPaymentPostClient = createAppPaymentPostClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPaymentPostClient!=null && mPaymentPostClient.getQueue()!=null) {
            RequestQueue queue = mPaymentPostClient.getQueue();
            // Stops dispatching first, then cancels every pending request with a filter that
            // matches all of them, so no cancelled request's callbacks are delivered.
            queue.stop();
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * 在庫インベントリーの消費型アイテムを識別するフィルタを返します。
     * デフォルトの実装では inapp 型で 'unconsumable.' で始まらないアイテムを消費型とみなします。
     * 異なるフィルタの実装は、サブクラスでオーバライドして設定してください。
     *
     * @return InventoryFilter
     */
    @Override
    protected Inventory.InventoryFilter getConsumableFilter() {
        return new Inventory.InventoryFilter() {
            @Override
            public boolean isMatch(PurchaseData info) {
                // For example, an inapp item with SKU coin_100 matches, and one with SKU
                // unconsumable.pass does not. A null item, a null SKU or an item of any other type
                // also does not match.
                if (info != null && PurchaseType.inapp.toString().equals(info.getItemType())) {
                    String sku = info.getSku();
                    // 'unconsumable.' 以外のアイテムを消費型とみなす
                    if (sku!=null && !sku.startsWith("unconsumable.")) {
                        return true;
                    }
                }
                return false;
            }
        };
    }
    protected String getPurchaseStatusInAppUrl() {
        return mPurchaseStatusInAppUrl;
    }
    /**
     * 購入状態の確認を AppPaymentPostClient に委譲します
     * @param info 購入データ
     */
    @Override
    public void checkPurchaseStatus(PurchaseData info,
                                    final PurchaseStatusApiTask.PurchaseStatusCallback purchaseStatusCallback,
                                    final IabListener.OnConsumeFinishedListener consumeFinishedListener) {
        mPaymentPostClient.checkPurchaseStatus(info, purchaseStatusCallback, consumeFinishedListener);
    }
    /**
     *
     * @return AppPaymentPostClient
     */
    protected abstract AppPaymentPostClient createAppPaymentPostClient();
}
