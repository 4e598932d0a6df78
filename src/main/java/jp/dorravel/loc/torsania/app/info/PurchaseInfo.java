/*
 * Loads payment state records from PaymentStateModel.all() when constructed. It serializes them
 * with the Gson builder that PaymentState supplies, either as a bare JSON array or wrapped as the
 * purchaseLogs field of an object.
 */
package jp.dorravel.loc.torsania.app.info;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.loc.torsania.app.util.JsonSerializeObject;

public class PurchaseInfo extends JsonSerializeObject {
	//購入ログ
	@Expose
	@SerializedName("purchaseLogs")
	private List<PaymentState> purchaseLogs;

	public List<PaymentState> getPurchaseLogs() {
		return purchaseLogs;
	}

	public void setPurchaseLogs(List<PaymentState> logs) {
		this.purchaseLogs = logs;
	}

	//ctor
	private Context mContext;
	public PurchaseInfo(Context context)
	{
			mContext = context;
			initData();
	}

	//初期化
	private void initData() {
		// Runs from the constructor, so the list reflects the database at construction time, not
		// at serialization time.
		PaymentStateModel mModel = new PaymentStateModel(mContext);
		setPurchaseLogs(mModel.all());
	}

	public String getPurchaseLogsJson() {
		String json = getGsonBuilder().create().toJson(getPurchaseLogs());
		// Falls back to the empty array "[]" when the output is null, shorter than two characters,
		// or a single null element written as "[null]" in any letter case.
		if (json == null || json.length() < 2 || json.toLowerCase().equals("[null]")) {
			json = "[]";
		}
		return json;
	}

	// {"purchaseLogs": [...]}, the fields marked @Expose
	public String toJsonString() {
		return getGsonBuilder().create().toJson(this);
	}

	//GSONビルダー
	public static GsonBuilder getGsonBuilder() {
		return PaymentState.createGsonBuilder();
	}
}
