/*
 * Persists one in-app purchase record as an ORMLite table row that Gson can also serialize, with
 * the order id as the unique, representative key. The static create methods copy fields from a
 * PurchaseData, give the created and updated times the same instant, and set database version 2.
 * forceToConvertPurchaseData goes the other way, rebuilding a PurchaseData from the stored item
 * type and original JSON.
 */
package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import jp.dorravel.lib.payment.v3.PurchaseData;

import org.json.JSONException;

@DatabaseTable
public class PaymentState extends JsonEntity {

	/**
	 * The one-argument create stores this status; logState in PaymentTask uses the two-argument
	 * create to store a response code instead.
	 */
	public static final int DEFAULT_VALUE_STATUS = -1;
	public static final Integer DEFAULT_VALUE_DATABASE_VERSION = 1;
	public static final String DEFAULT_VALUE_ITEM_TYPE = "inapp";

	public static final String KEY_UPDATED_AT = "updated_at";
	public static final String KEY_STATUS = "status";
	public static final String KEY_ORDER_ID= "order_id";
	public static final String KEY_PURCHASE_TOKEN = "purchase_token";
	public static final String KEY_PURCHASE_STATE = "purchase_state";
	public static final String KEY_ORIGINAL_DATA = "original_data";
	public static final String KEY_DATABASE_VERSION = "database_version";
	public static final String KEY_ITEM_TYPE = "item_type";

	@DatabaseField(columnName = KEY_UPDATED_AT)
	@Expose
	private Date updatedAt;

	@DatabaseField(columnName = KEY_STATUS)
	@Expose
	private int status;

	/**
	 * unique = true lets the database hold only one row per order id; getRepresentativeKey and
	 * getRepresentativeValue report this column and its value to JsonEntity.
	 */
	@DatabaseField(columnName = KEY_ORDER_ID, unique = true)
	@Expose
	private String orderId;

	@DatabaseField(columnName = KEY_PURCHASE_TOKEN)
	@Expose
	private String purchaseToken;

	@DatabaseField(columnName = KEY_PURCHASE_STATE)
	@Expose
	private Integer purchaseState;

	@DatabaseField(columnName = KEY_ORIGINAL_DATA)
	@Expose
	private String originalData;

	/**
	 * The column default of 1 matches DEFAULT_VALUE_DATABASE_VERSION, whereas rows built by create
	 * carry 2.
	 */
	@DatabaseField(columnName = KEY_DATABASE_VERSION, defaultValue = "1")
	@Expose
	private Integer databaseVersion;

	/**
	 * A row stored without an item type reads back as "inapp", and forceToConvertPurchaseData
	 * hands this value to the rebuilt PurchaseData.
	 */
	@DatabaseField(columnName = KEY_ITEM_TYPE, defaultValue = DEFAULT_VALUE_ITEM_TYPE)
	@Expose
	private String itemType;
	
	public Date getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getPurchaseToken() {
		return purchaseToken;
	}
	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}
	public Integer getPurchaseState() {
		return purchaseState;
	}
	public void setPurchaseState(Integer purchaseState) {
		this.purchaseState = purchaseState;
	}
	public String getOriginalData() {
		return originalData;
	}
	public void setOriginalData(String originalData) {
		this.originalData = originalData;
	}
	public Integer getDatabaseVersion() {
		return databaseVersion;
	}
	public void setDatabaseVersion(Integer databaseVersion) {
		this.databaseVersion = databaseVersion;
	}
	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}
	@Override
	public String getRepresentativeKey() {
		return KEY_ORDER_ID;
	}
	@Override
	public Object getRepresentativeValue() {
		return getOrderId();
	}
	
	public static PaymentState create(PurchaseData info) {
		return create(info, DEFAULT_VALUE_STATUS);
	}

	public static PaymentState create(PurchaseData info, int status) {
		PaymentState state = new PaymentState();
		state.setOriginalData(info.getOriginalJson());
		state.setStatus(status);
		state.setOrderId(info.getOrderId());
		state.setPurchaseToken(info.getToken());
		state.setPurchaseState(info.getPurchaseState());
		Date now = new Date();
		// setCreatedAt comes from JsonEntity; both timestamps share one Date, so a new record
		// starts with created equal to updated.
		state.setCreatedAt(now);
		state.setUpdatedAt(now);
		state.setDatabaseVersion(2);
		state.setItemType(info.getItemType());
		return state;
	}
	
	/**
	 * The JSONException comes from the PurchaseData constructor, so stored original data that it
	 * cannot parse surfaces here rather than at load time.
	 */
	public PurchaseData forceToConvertPurchaseData() throws JSONException {
		return new PurchaseData(getItemType(), getOriginalData(), "");
	}
}
