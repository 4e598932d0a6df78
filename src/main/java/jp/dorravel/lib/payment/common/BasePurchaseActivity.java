/*
 * An activity that runs one store purchase and reports its outcome through setResult. A caller
 * builds the request with getPurchaseBundle and getPurchaseIntent, then starts the activity.
 * onCreate validates and stores the sku, type and bundle, and then creates a payment task chosen
 * by type. The task's listener maps success, restoration, cancel and error onto the finishOn
 * methods. Each of those sets a result code with the original bundle and finishes. Store activity
 * results are routed to the task's helper. The task is disposed in onDestroy.
 */
package jp.dorravel.lib.payment.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.ConsumeTask;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusCheckInterface;
import jp.dorravel.lib.payment.v3.task.SubscriptionTask;

/**
 * BasePurchaseActivity
 * <p/>
 * purchase process.
 */
public abstract class BasePurchaseActivity extends Activity implements PurchaseStatusCheckInterface {

  /**
   * REQUEST CODE. この値は固定.
   */
  public static final int REQUEST_CODE = 1;

  /**
   * RESULT CODE
   */
  public static final int RESULT_FAILED = Activity.RESULT_FIRST_USER; // default is Activity.RESULT_CANCELED == 0
  /**
   * Resolves to 2, since RESULT_FIRST_USER is 1; cancel reports RESULT_CANCELED (0) and success
   * RESULT_OK (-1).
   */
  public static final int RESULT_RESTORED = Activity.RESULT_FIRST_USER + 1;

  /**
   * BUNDLE KEY
   */
  public static final String KEY_BUNDLE = "bundle";
  /**
   * Keys inside the nested bundle stored under KEY_BUNDLE, not top-level intent extras.
   */
  public static final String KEY_BUNDLE_PURCHASE_TYPE = "type";
  public static final String KEY_BUNDLE_PURCHASE_SKU = "sku";
  public static final String KEY_BUNDLE_RESULT_ERROR_MESSAGE = "error";


  /**
   * These fields are set by inputRequestBundle during onCreate and are read later by
   * preparePurchase and the result intents.
   */
  private String mSku;
  private PurchaseType mType;
  private String mDeveloperPayload;
  private PurchaseStatusApiTask mTask;
  private Bundle mBundle;

  public static Intent getPurchaseIntent(Context context, Class<? extends BasePurchaseActivity> clazz, Bundle bundle) {
    Intent intent = new Intent(context, clazz);
    intent.putExtra(KEY_BUNDLE, bundle);
    return intent;
  }

  /**
   * Stores the type by its enum name, so PurchaseType.valueOf can read it back in checkIntent.
   */
  public static Bundle getPurchaseBundle(PurchaseType type, String sku) {
    Bundle bundle = new Bundle();
    bundle.putString(KEY_BUNDLE_PURCHASE_TYPE, type.toString());
    bundle.putString(KEY_BUNDLE_PURCHASE_SKU, sku);
    return bundle;
  }

  /**
   * Returns the stored request bundle, so the caller gets back the sku and type it sent.
   */
  public Intent getResultOKIntent(String message) {
    Intent resultIntent = new Intent();
    Bundle bundle = getBundle();
    resultIntent.putExtra(KEY_BUNDLE, bundle);
    return resultIntent;
  }

  /**
   * Adds the error to the request bundle itself, so the result also carries the original sku and
   * type; a new bundle when the request's was never stored (checkIntent failed).
   */
  public Intent getResultErrorIntent(String errorDesc) {
    Intent resultIntent = new Intent();
    Bundle bundle = getBundle();
    if (bundle == null) {
      bundle = new Bundle();
    }
    bundle.putString(KEY_BUNDLE_RESULT_ERROR_MESSAGE, errorDesc);
    resultIntent.putExtra(KEY_BUNDLE, bundle);
    return resultIntent;
  }

  /**
   * Overridable hook that stores the validated request. Its result becomes checkIntent's return
   * value.
   */
  protected boolean inputRequestBundle(Bundle b) {
    String sku = b.getString(KEY_BUNDLE_PURCHASE_SKU);
    PurchaseType type = PurchaseType.valueOf(b.getString(KEY_BUNDLE_PURCHASE_TYPE));

    setBundle(b);
    setSku(sku);
    setType(type);
    return true;
  }

  /**
   * On a failed check, no task is created, and releasePurchase in onDestroy then sees mTask as
   * null.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // インテントはnullは想定外なため。
    if (!checkIntent(getIntent())) {
      PurchaseLog.logd("[purchase] intent is illegal.");
      finishOnError("[purchase] checkIntent false");
      return;
    }

    initUi();
    preparePurchase();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releasePurchase();
  }

  protected void initUi() {
    setContentView(R.layout.activity_base_purchase);
    showWaitDialog();
    initUiHolo();
  }

  /**
   * The annotation only marks the API level 11 call; this stops a touch outside the window from
   * finishing the activity mid-purchase.
   */
  @TargetApi(11)
  protected void initUiHolo() {
    setFinishOnTouchOutside(false);
  }

  /**
   * インテントチェック.
   * インテントが不正ならfalse.
   *
   * @param intent インテント
   * @return 正しくインテントがセットされていればtrue
   */
  protected boolean checkIntent(Intent intent) {
    if (intent == null) {
      PurchaseLog.loge("[purchase] intent is invalid");
      return false;
    }

    Bundle b = intent.getBundleExtra(KEY_BUNDLE);
    if (b == null) {
      PurchaseLog.loge("[purchase] bundle is none");
      return false;
    }

    String sku = b.getString(KEY_BUNDLE_PURCHASE_SKU);
    if (sku == null || sku.length() <= 0) {
      PurchaseLog.loge("[purchase] sku is invalid");
      return false;
    }

    // valueOf throws on a missing or unknown type name, so such an intent ends in an exception
    // instead of a false return.
    PurchaseType type = PurchaseType.valueOf(b.getString(KEY_BUNDLE_PURCHASE_TYPE));
    PurchaseLog.logd("[purchase] sku:%s type:%s", sku, type.toString());
    return inputRequestBundle(b);
  }

  /**
   * The status-check interface and the finish listener are set before start, so the task can
   * report its outcome.
   */
  private void preparePurchase() {
    mTask = createPaymentTask(getType());
    mTask.setPurchaseStatusCheckInterface(this);
    mTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {
      @Override
      public void onSuccess(PaymentTaskResult result) {
        // A restored purchase is reported apart from a new one, with RESULT_RESTORED.
        if (result.isRestored()) {
          finishOnRestoration();
        } else {
          finishOnSuccess();
        }
      }

      @Override
      public void onCancel(PaymentTaskResult result) {
        finishOnCancel(result.getResponseDesc(BasePurchaseActivity.this));
      }

      @Override
      public void onError(PaymentTaskResult result) {
        finishOnError(result.getResponseDesc(BasePurchaseActivity.this));
      }
    });

    mTask.start(getType(), getSku());
  }

  private void releasePurchase() {
    if (mTask != null) {
      mTask.dispose();
      mTask = null;
    }
  }

  /**
   * Each finish method hides the wait dialog and calls setResult before finish, because a result
   * set after finish would not reach the caller.
   */
  protected void finishOnError(String errorDesc) {
    PurchaseLog.logd("[purchase] finishOnError");
    hideWaitDialog();
    setResult(RESULT_FAILED, getResultErrorIntent(errorDesc));
    finish();
  }

  protected void finishOnCancel(String errorDesc) {
    PurchaseLog.logd("[purchase] finishOnCancel");
    hideWaitDialog();
    setResult(RESULT_CANCELED, getResultErrorIntent(errorDesc));
    finish();
  }

  protected void finishOnSuccess() {
    PurchaseLog.logd("[purchase] finishOnSuccess");
    hideWaitDialog();
    setResult(RESULT_OK, getResultOKIntent(""));
    finish();
  }

  protected void finishOnRestoration() {
    PurchaseLog.logd("[purchase] finishOnRestoration");
    hideWaitDialog();
    setResult(RESULT_RESTORED, getResultOKIntent(getString(R.string.__lib_purchase_billing_status_restored)));
    finish();
  }

  /**
   * Both dialog hooks only log here; subclasses may override them to show real UI.
   */
  protected void showWaitDialog() {
    PurchaseLog.logd("[purchase] showWaitDialog");
  }

  protected void hideWaitDialog() {
    PurchaseLog.logd("[purchase] hideWaitDialog");
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;

    // Returning true without calling super consumes the back key, so it cannot close the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      /**
       * 戻るボタンを押したときの処理
       */
      PurchaseLog.logd("onKeyDown back pressed");
    } else {
      result = super.onKeyDown(keyCode, event);
    }

    return result;
  }

  @Override
  public void onBackPressed() {
    // back is ignored while a purchase is in progress
    PurchaseLog.logd("onBackPressed");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    PurchaseLog.logd("[purchase] onActivityResult");
    // Pass on the activity result to the helper for handling
    if (mTask != null && mTask.getIabHelper() != null && mTask.getIabHelper()
        .handleActivityResult(requestCode, resultCode, data)) {
      PurchaseLog.logd("[purchase] onActivityResult : purchase handled");
    } else {
      PurchaseLog.logd("[purchase] onActivityResult : purchase NOT handled");
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * getter_setter
   */
  protected void setSku(String sku) {
    mSku = sku;
  }

  protected String getSku() {
    return mSku;
  }

  protected void setType(PurchaseType type) {
    mType = type;
  }

  protected PurchaseType getType() {
    return mType;
  }

  protected void setDeveloperPayload(String developerPayload) {
    mDeveloperPayload = developerPayload;
  }

  protected String getDeveloperPayload() {
    return mDeveloperPayload;
  }

  protected void setBundle(Bundle bundle) {
    mBundle = bundle;
  }

  protected Bundle getBundle() {
    return mBundle;
  }

  /**
   * Subclasses supply the store's public key, which is passed to each payment task.
   */
  protected abstract String getBase64PublicKey();

  protected PurchaseStatusApiTask createPaymentTask(PurchaseType type) {
    PurchaseStatusApiTask task;
    String key = getBase64PublicKey();
    // Only inapp purchases get a ConsumeTask; every other type, including subscriptions, gets a
    // SubscriptionTask.
    if (getType() == PurchaseType.inapp) {
      PurchaseLog.logd("[purchase] new ConsumeTask");
      task = new ConsumeTask(this, key) {
        @Override
        protected Inventory.InventoryFilter getInventoryFilter() {
          return BasePurchaseActivity.this.getConsumableFilter();
        }
      };
    } else {
      PurchaseLog.logd("[purchase] new SubscriptionTask");
      task = new SubscriptionTask(this, key);
    }
    return task;
  }

  /**
   * Matches inapp purchases whose sku does not start with "unconsumable.": "gem.100" matches,
   * "unconsumable.pack" does not, and subscription items never do.
   */
  protected Inventory.InventoryFilter getConsumableFilter() {
    return new Inventory.InventoryFilter() {
      @Override
      public boolean isMatch(PurchaseData purchase) {
        if (purchase != null && PurchaseType.inapp.toString().equals(purchase.getItemType())) {
          String sku = purchase.getSku();
          if (sku != null && !sku.startsWith("unconsumable.")) {
            return true;
          }
        }
        return false;
      }
    };
  }
}
