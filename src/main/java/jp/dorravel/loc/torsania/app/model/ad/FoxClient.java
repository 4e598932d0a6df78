/*
 * Reports to an ad attribution SDK: the install conversion, re-engagement and session starts,
 * named LTV events, and in-app purchases. The constructor needs an Activity context. It creates
 * AdManager, sends the default conversion, then creates LtvManager. Purchases take two steps.
 * savePurchaseData stores purchase JSON from an Intent in the "pref" file and marks it unsent.
 * Later, sendPurchaseData reads that JSON, looks up the SKU's title and price, reports both an LTV
 * conversion and an analytics event, and marks the record sent.
 */
package jp.dorravel.loc.torsania.app.model.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.dorravel.lib.payment.v3.SkuInfo;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.loc.torsania.app.util.FormatCheck;
import jp.dorravel.loc.torsania.app.util.log.AppLog;
import jp.dorravel.loc.torsania.app.util.log.AppLogChannel;
import jp.dorravel.loc.torsania.payment.PaymentSettings;

import org.json.JSONObject;

/**
 * FoXlifE
 *
 */
public class FoxClient {
	//広告アトリビューション用設定
	private static final String CONVERSION_VALUE = "default";

	//インテントからの購入データを保存するための設定
	private static final String KEY_INTENT_PRODUCT_ID = "productId";
	private static final String KEY_INTENT_ORDER_ID = "orderId";
	private static final String KEY_INTENT_PURCHASE_STATE = "purchaseState";
	private static final String KEY_INTENT_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String KEY_PREF_INAPP_PURCHASE_DATA = "__foxclient__.inapp_purchase_data";
	public static final String KEY_PREF_INAPP_PURCHASE_DATA_SENDED = "__foxclient__.inapp_purchase_data.sended";
	/**
	 * purchaseState value for a successful purchase; only records in this state are reported.
	 */
	private static final Integer VALUE_INTENT_PURCHASE_STATE_SUCCESS = 0;		//購入リクエスト応答ステータス

	private static final String PREFERENCE_NAME = "pref";

	//----------------------------------------------------------------
	//
	// 変数
	//
	//----------------------------------------------------------------
	private Context mContext;					//context
	private AdManager mAdManager;	//AdManager
	private LtvManager mLtvManager;	//LtvManager

	//----------------------------------------------------------------
	//
	// 初期化
	//
	//----------------------------------------------------------------
	//コンストラクタ
	public FoxClient(Context context) {
		mContext = context;

		// Throws before any SDK object is created, so the client is never left half built.
		if (!isActivityContext(context)) {
			throw new RuntimeException("FoxClient needs activity instance.");
		}

		init();
	}

	//初期化
	public void init()
	{
		// AdManger生成
		mAdManager = new AdManager(mContext);

		//コンバージョン送信
		sendConversion();

		// LtvManager生成
		mLtvManager = new LtvManager(mAdManager);
	}

	//アクティビティがコンテキストかどうかを返却
	protected boolean isActivityContext(Context context) {
		// Tests mContext, which the constructor assigns before calling this.
		return mContext instanceof Activity;
	}


	//Resume時は常に呼び出すようにする。
	public void handleOnResume(Intent intent) {
		// 広告表示経由でリエンゲージメントした場合
		mAdManager.sendReengagementConversion(intent);

		//セッション開始を通知
	   AnalyticsManager.sendStartSession(mContext);
	}



	//----------------------------------------------------------------
	//
	// コンバージョン送信
	//
	//----------------------------------------------------------------
	public void sendConversion() {
		mAdManager.sendConversion(CONVERSION_VALUE);
	}

	//コンバージョン送信(enum利用)
	public void notifyEvent(String eventTypeString) {
		// valueOf throws IllegalArgumentException for any string other than exactly "tutorial_end"
		// or "purchase_end", and NullPointerException for null, so nothing is sent.
		FoxEventType eventType = FoxEventType.valueOf(eventTypeString);
		AppLog.logd(AppLogChannel.DEBUG,"[executeFoxMethod test String :: "+eventTypeString+"]");

		sendLtvConversion(eventType);
	}

	//LTVコンバージョン送信
	protected void sendLtvConversion(FoxEventType e)
	{
		mLtvManager.sendLtvConversion(e.getEventValue());
	}

	//----------------------------------------------------------------
	//
	// 購入処理
	//
	//----------------------------------------------------------------

	/**
	 * 購入したアイテムを情報として送信
	 */
	public boolean sendPurchaseData() {
		AppLog.logd(AppLogChannel.DEBUG, "[fox] sendPurchaseData");

		SharedPreferences pref = pref(mContext);
		String jsonString = pref.getString(KEY_PREF_INAPP_PURCHASE_DATA, null);
		// Defaults to true, so when nothing was ever saved the method returns false without
		// sending.
		Boolean isSent = pref.getBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, true);

		if (isSent) return false;

		if ( jsonString != null && FormatCheck.isJson(jsonString)) {
			try {
				JSONObject object = new JSONObject(jsonString);
				Integer   purchaseState = object.getInt(KEY_INTENT_PURCHASE_STATE);
				String    sku           = object.getString(KEY_INTENT_PRODUCT_ID);
				String    orderId       = object.getString(KEY_INTENT_ORDER_ID);

				// skuが無い場合はここで処理を止める
				if (sku == null) {
					AppLog.logd(AppLogChannel.DEBUG, "[fox] sku is null");
					return false;
				}

				String eventName  = "アイテム購入";

				//レシートのステータスが成功のときだけアイテム送信をする
				if ( purchaseState != null && purchaseState == VALUE_INTENT_PURCHASE_STATE_SUCCESS ) {
					SkuInfo info = getSkuInfo(sku);

					if (info == null) {
						AppLog.logd(AppLogChannel.DEBUG, "[fox] sku info is null");
						return false;
					}

					String categoryName = info.getTitle();
					String priceString = info.getPrice();
					int amount = 1;

					float priceValue = parsePrice(priceString);

					// The _price parameter is added before the purchase_end LTV conversion is
					// sent.
					mLtvManager.addParam("_price", String.valueOf(priceValue));
					mLtvManager.sendLtvConversion(FoxEventType.purchase_end.getEventValue());

					// イベントを投げる
					sendEvent(mContext, eventName, orderId, sku, categoryName, priceValue, amount);

					// Marked sent only after both reports. A missing SKU info or a thrown
					// exception leaves the record unsent for the next call. apply writes
					// asynchronously.
					pref.edit().putBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, true).apply();

					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * 購入投げるべき情報が来たときに一時保存しておくという役割
	 * @return 保存できたかどうか
	 */
	public boolean savePurchaseData(Intent intent) {
		boolean success = false;

		if (intent != null) {
			String jsonString = intent.getStringExtra(KEY_INTENT_INAPP_PURCHASE_DATA);

			// Stores only JSON-looking extras, overwriting any earlier record and resetting the
			// sent flag to false. The result of commit is ignored, so true means only that a
			// record was found.
			if (jsonString != null && FormatCheck.isJson(jsonString)) {
				// データを保存する
				SharedPreferences pref = pref(mContext);
				pref.edit().putString(KEY_PREF_INAPP_PURCHASE_DATA, jsonString)
						.putBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, false)
						.commit();

				success = true;
			}
		}

		return success;
	}

	protected void sendEvent(Context context, String eventName, String orderId, String sku, String skuTitle, float priceValue, int quantity) {
		AppLog.logd(AppLogChannel.DEBUG, "[fox] sendEvent %s %s %s %s %f %d", eventName, orderId, sku, skuTitle, priceValue, quantity);
		AnalyticsManager.sendEvent(
				context,
				eventName,
				orderId,
				sku,
				skuTitle,
				priceValue,
				quantity
		);
	}

	protected SkuInfo getSkuInfo(String sku) {
		// Builds a new SkuListTask with the app's public key on each call; sendPurchaseData treats
		// a null result as failure.
		SkuListTask task = new SkuListTask(
				mContext,
				PaymentSettings.getBase64PublicKey(mContext)
		);

		return task.getSkuInfo(sku);
	}

	/**
	 * A private file named "pref", separate from the default preferences that DeviceIdProvider uses.
	 */
	public static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static float parsePrice(String priceString) {
		float priceValue = 0;

		if (priceString != null) {
			try {
				// Keeps only digits, '.', '+' and '-', then parses. Example: "$1,200.50" becomes
				// "1200.50", giving 1200.5. A string with no digits becomes "", which throws, so
				// the result is 0.
				String newString = priceString.replaceAll("[^.\\+\\-\\d]", "");
				priceValue = Float.valueOf(newString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return priceValue;
	}
}
