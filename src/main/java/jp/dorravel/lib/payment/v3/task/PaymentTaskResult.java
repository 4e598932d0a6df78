/*
 * Represents the outcome of a payment task, extending IabResult so that billing response codes and
 * server HTTP statuses share one type. Factory methods build results for plain success, success
 * with the SKUs that were processed, restored purchases, server HTTP statuses, internal task
 * errors and copies of an IabResult. isSuccess accepts either the billing OK code or HTTP 200.
 * getResponseDesc maps the listed HTTP codes to localized strings and falls back to the parent
 * description for any other code.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.lib.payment.common.SourceInfo;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabResult;

public class PaymentTaskResult extends IabResult {
	
	/**
	 * SKUs the task handled, stored by reference as passed. It is a new empty ArrayList when the
	 * result is built through the two-argument constructor or create.
	 */
	protected List<String> mProcessedSkuList;
	protected final boolean mRestored;
	
	public PaymentTaskResult(int response, String message) {
		this(response, message, new ArrayList<String>());
	}

	public PaymentTaskResult(int response, String message, List<String> processedSkuList) {
		this(response, message, processedSkuList, false);
	}
	
	public PaymentTaskResult(int response, String message, List<String> processedSkuList,boolean restored) {
		super(response, message);
		mProcessedSkuList = processedSkuList;
		mRestored = restored;
	}

	public static PaymentTaskResult success() {
		return new PaymentTaskResult(IabHelper.BILLING_RESPONSE_RESULT_OK,"");
	}

	public static PaymentTaskResult success(List<String> processedSkuList) {
		return new PaymentTaskResult(IabHelper.BILLING_RESPONSE_RESULT_OK,"",processedSkuList);
	}

	/**
	 * Marks the result as restored and uses the message "restore". isRestored lets callers tell it
	 * apart from a plain success with the same response code.
	 */
	public static PaymentTaskResult restoreSuccess(List<String> processedSkuList) {
		return new PaymentTaskResult(IabHelper.BILLING_RESPONSE_RESULT_OK,"restore",processedSkuList, true);
	}

	public static final int HTTP_STATUS_200_OK = 200;
	public static final int HTTP_STATUS_400_BAD_REQUEST = 400;
	public static final int HTTP_STATUS_401_UNAUTHORIZED = 401;
	public static final int HTTP_STATUS_403_FORBIDDEN = 403;
	public static final int HTTP_STATUS_408_TIMEOUT = 408;
	public static final int HTTP_STATUS_500_SERVER_ERROR = 500;
	/**
	 * Code for any HTTP status that serverResult has no case for. The next constant marks errors
	 * raised inside the task by taskError.
	 */
	public static final int HTTP_STATUS_XXX_ERROR = 600;
	public static final int PAYMENT_TASK_ERROR = 700;

	@Override
	public boolean isSuccess() {
		// HTTP 200 counts as success in addition to the parent's check, so a result built by
		// serverResult(200) reports success.
		return super.isSuccess() || getResponseCode() == HTTP_STATUS_200_OK;
	}

	@Override
	public String getResponseDesc(Context context) {
		final int statusCode = getResponseCode();
		final String desc;
		switch (statusCode) {
			case HTTP_STATUS_200_OK:
				desc = context.getString(R.string.__lib_purchase_http_status_200);
				break;
			case HTTP_STATUS_400_BAD_REQUEST:
				desc = context.getString(R.string.__lib_purchase_http_status_400);
				break;
			case HTTP_STATUS_401_UNAUTHORIZED:
				desc = context.getString(R.string.__lib_purchase_http_status_401);
				break;
			case HTTP_STATUS_403_FORBIDDEN:
				desc = context.getString(R.string.__lib_purchase_http_status_403);
				break;
			case HTTP_STATUS_408_TIMEOUT:
				desc = context.getString(R.string.__lib_purchase_http_status_408);
				break;
			case HTTP_STATUS_500_SERVER_ERROR:
				desc = context.getString(R.string.__lib_purchase_http_status_500);
				break;
			case HTTP_STATUS_XXX_ERROR:
				desc = context.getString(R.string.__lib_purchase_http_status_xxx);
				break;
			default:
				// Codes not listed above, including PAYMENT_TASK_ERROR, use the parent's
				// description.
				desc = super.getResponseDesc(context);
		}
		return desc;
	}

	public static PaymentTaskResult serverResult(int status) {
		PaymentTaskResult result;
		switch (status) {
			case HTTP_STATUS_200_OK:
				result = new PaymentTaskResult(HTTP_STATUS_200_OK, "200 OK");
				break;
			case HTTP_STATUS_400_BAD_REQUEST:
				result = new PaymentTaskResult(HTTP_STATUS_400_BAD_REQUEST, "400 BAD REQUEST");
				break;
			case HTTP_STATUS_401_UNAUTHORIZED:
				result = new PaymentTaskResult(HTTP_STATUS_401_UNAUTHORIZED, "401 UNAUTHORIZED");
				break;
			case HTTP_STATUS_403_FORBIDDEN:
				result = new PaymentTaskResult(HTTP_STATUS_403_FORBIDDEN, "403 FORBIDDEN");
				break;
			case HTTP_STATUS_408_TIMEOUT:
				result = new PaymentTaskResult(HTTP_STATUS_408_TIMEOUT, "408 TIMEOUT");
				break;
			case HTTP_STATUS_500_SERVER_ERROR:
				result = new PaymentTaskResult(HTTP_STATUS_500_SERVER_ERROR, "500 SERVER ERROR");
				break;
			default:
				// Unlisted statuses collapse to 600 but keep the real status in the message,
				// zero-padded to three digits. For example, serverResult(502) yields code 600 with
				// "502 UNKNOWN ERROR", and 7 yields "007 UNKNOWN ERROR".
				result = new PaymentTaskResult(HTTP_STATUS_XXX_ERROR, String.format("%03d UNKNOWN ERROR", status));
				break;
		}
		return result;
	}

	public static PaymentTaskResult taskError(String message) {
		// Appends the text of SourceInfo(1).getConsoleLogFormat() to the caller's message,
		// separated by a space.
		String errorMessage = String.format("%s %s", message, new SourceInfo(1).getConsoleLogFormat());
		return new PaymentTaskResult(PAYMENT_TASK_ERROR, errorMessage);
	}

	public static PaymentTaskResult create(IabResult result) {
		// Only the code and message are copied; the SKU list starts empty and the restored flag is
		// false.
		return new PaymentTaskResult(result.getResponseCode(), result.getMessage());
	}
	
	public List<String> getProcessedSkuList() {
		return mProcessedSkuList;
	}
	
	public boolean isRestored() {
		return mRestored;
	}

}
