/*
 * Fetches SKU details from the billing service for a growing set of requested SKUs and keeps them
 * in an in-memory map. The map is also cached, encrypted, in a file in the app's cache directory.
 * The constructor loads that file, and each run of the task, started by startWithAsync or
 * updateAsync, queries every SKU in the query set in batches of MAX_QUERY_SIZE. Each run merges
 * the results into the map and saves it on success. Callers read details with getSkuInfo, or with
 * getSkuInfoWithUpdate, which schedules a query when a SKU is missing.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.dorravel.lib.payment.common.IO;
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.Security;
import jp.dorravel.lib.payment.v3.SkuInfo;

public class SkuListTask extends PaymentTask {

    /**
     * Details by SKU, filled from the cache file and from successful queries. A later entry
     * overwrites an earlier one with the same key.
     */
    private Map<String, SkuInfo> mSkuMap;
    private static final String SAVE_FILE_NAME = ".sku_list_task.dat";
    /**
     * Every SKU requested so far. Nothing removes entries, so each run re-queries all of them.
     */
    private Set<String> mQuerySkuSet;

    @Override
    protected Inventory.InventoryFilter getInventoryFilter() {
        return null;
    }

    public SkuListTask(Context context, String base64PublicKey) {
        super(context, base64PublicKey);
        init();
    }

    protected void init() {
        // The collections must exist before loadCachedSkuList below runs, because it writes into
        // mSkuMap.
        mSkuMap = new HashMap<>();
        mQuerySkuSet = new HashSet<>();

        // Also persists the map when the base task reports success through this listener.
        setOnPurchaseFinishedListener(new OnPurchaseFinishListener() {
            @Override
            public void onSuccess(PaymentTaskResult result) {
                PurchaseLog.logd("[sku_list_task] onSuccess");
                saveCachedSkuList(getCacheSaveFile());
            }

            @Override
            public void onCancel(PaymentTaskResult result) {
                PurchaseLog.logd("[sku_list_task] onCancel");
            }

            @Override
            public void onError(PaymentTaskResult result) {
                PurchaseLog.logd("[sku_list_task] onError");
            }
        });

        loadCachedSkuList(getCacheSaveFile());
    }

    public PaymentTask startWithAsync(final String sku) {
        PurchaseLog.logd("[sku_list_task] startWithAsync: %s", sku);
        // prepare runs on the calling thread before the background work. start then runs on an
        // AsyncTask worker, and this task is returned at once, before any result exists.
        prepare();
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                start(PurchaseType.inapp, sku);
                return null;
            }
        };
        task.execute();
        return this;
    }

    @Override
    public PaymentTask start(PurchaseType type, String sku) {
        return super.start(type, sku);
    }

    @Override
    protected void onStartStepAction() {
        PurchaseLog.logd("[sku_list_task] onStartStepAction");
        // getSku may be null because updateAsync starts with null. getQuerySkuList skips null
        // arguments, so the query then covers only the stored set.
        List<String> skuListAll = getQuerySkuList(getSku());
        step1UpdateSkuInfo(skuListAll);
    }

    protected void step1UpdateSkuInfo(final List<String> skuListAll) {
        final Inventory inventoryTotal = new Inventory();
        // One listener is reused for every batch, so count tracks how many batches have finished
        // and inventoryTotal gathers their details.
        IabListener.QueryInventoryFinishedListener listener =
                new IabListener.QueryInventoryFinishedListener() {
            private int count = 0;

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Details are merged before the failure check, so a failing batch still hands over
                // what earlier batches returned. onStep1UpdateSkuInfo then ignores them and ends
                // with an error.
                inventoryTotal.addSkuInfoFromInventory(inventory);
                if (result.isFailure()) {
                    onStep1UpdateSkuInfo(result, inventoryTotal);
                } else {
                    count++;
                    // Stops once the finished batches cover the list. With 45 SKUs, batches 0-20,
                    // 20-40 and 40-45 run; after the third, count is 3 and 60 >= 45. With an empty
                    // list, one empty query runs and 20 >= 0 ends the loop at once.
                    if (count * MAX_QUERY_SIZE >= skuListAll.size()) {
                        onStep1UpdateSkuInfo(result, inventoryTotal);
                    } else {
                        int startIndex = count * MAX_QUERY_SIZE;
                        int endIndex = (count + 1) * MAX_QUERY_SIZE;
                        // Passing this keeps the same counter and accumulator for the next batch.
                        step1UpdateSkuInfo(
                                getSafeSubList(skuListAll, startIndex, endIndex),
                                this
                        );
                    }
                }
            }
        };
        List<String> subSkuList = getSafeSubList(skuListAll, 0, MAX_QUERY_SIZE);
        step1UpdateSkuInfo(subSkuList, listener);
    }

    private void step1UpdateSkuInfo(List<String> skuList,
            IabListener.QueryInventoryFinishedListener callback) {
        PurchaseLog.logd("[sku_list_task] step1UpdateSkuInfo");
        if (skuList == null || skuList.isEmpty()) {
            PurchaseLog.logd("[sku_list_task] request sku list is empty");
        } else {
            for (String sku : skuList) {
                PurchaseLog.logd("[sku_list_task] request sku : %s", sku);
            }
        }
        try {
            // Results come back through the callback, which starts the next batch or the finish
            // step.
            getIabHelper().queryInventoryAsync(true, skuList, null, callback);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    protected void onStep1UpdateSkuInfo(IabResult result, Inventory inventory) {
        PurchaseLog.logd("[sku_list_task] onStep1UpdateSkuInfo");
        if (result.isFailure()) {
            PurchaseLog.logd("[sku_list_task] request failure. %s", result.getMessage());
            finishOnError(PaymentTaskResult.create(result));
        } else {
            PurchaseLog.logd("[sku_list_task]");
            if (inventory != null) {
                // Only successful results reach this branch. Each non-null SkuInfo is stored under
                // its own SKU.
                List<SkuInfo> list = inventory.getAllSkuInfo();
                if (list != null) {
                    for (SkuInfo skuInfo : list) {
                        if (skuInfo != null) {
                            String sku = skuInfo.getSku();
                            putSkuInfo(sku, skuInfo);
                        }
                    }
                }
            }
            finishOnSuccess(PaymentTaskResult.success());
        }
    }

    public void updateAsync(final String... skus) {
        addQuerySkuList(skus);
        // The SKUs join the query set first, so the run started with a null SKU still queries
        // them.
        startWithAsync(null);
    }

    public void saveCachedSkuList(File saveFile) {
        Map<String, SkuInfo> map = getAllCachedSkuInfo();
        Gson gson = getGsonBuilder().create();
        // The whole map is serialized as JSON, then encrypted with Security.getEncryptData and
        // written by IO.spit.
        String rawData = gson.toJson(map);
        String encryptedData = Security.getEncryptData(getContext(), "0123456789abcdef", rawData);
        IO.spit(saveFile, encryptedData);
    }

    public void loadCachedSkuList(File loadFile) {
        if (loadFile.exists()) {
            String encryptedData = IO.slurp(loadFile);
            String rawData = Security.getDecryptData(getContext(), "0123456789abcdef", encryptedData);
            Gson gson = getGsonBuilder().create();
            // A TypeToken is needed because Map<String, SkuInfo> loses its type arguments at
            // runtime; without it Gson could not build SkuInfo values.
            Type type = new TypeToken<Map<String, SkuInfo>>(){}.getType();
            Map<String, SkuInfo> map = gson.fromJson(rawData, type);
            // The loaded entries are merged into the map rather than replacing it. A null map from
            // parsing is ignored by putSkuInfoMap.
            putSkuInfoMap(map);
        }
    }

    protected File getCacheSaveFile() {
        return new File(getContext().getCacheDir(), SAVE_FILE_NAME);
    }

    /**
     * Returns a new builder on each call. Subclasses can override it to configure how SkuInfo is
     * serialized, and the change applies to both save and load.
     */
    protected GsonBuilder getGsonBuilder() {
        return new GsonBuilder();
    }

    public SkuListTask putSkuInfo(String sku, SkuInfo skuInfo) {
        mSkuMap.put(sku, skuInfo);
        return this;
    }

    public SkuListTask putSkuInfoMap(Map<String, SkuInfo> data) {
        if (data != null && data.entrySet() != null) {
            for (Map.Entry<String, SkuInfo> entry : data.entrySet()) {
                mSkuMap.put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public SkuInfo getSkuInfo(String sku) {
        return mSkuMap.get(sku);
    }

    protected Map<String, SkuInfo> getAllCachedSkuInfo() {
        return mSkuMap;
    }

    public SkuInfo getSkuInfoWithUpdate(String sku) {
        // Returns what is cached right now. A missing SKU yields null and starts a background
        // query, so a later call can find it once that run succeeds.
        SkuInfo skuInfo = getSkuInfo(sku);
        if (skuInfo == null) {
            updateAsync(sku);
        }
        return skuInfo;
    }

    public List<String> getQuerySkuList(String... skus) {
        // Returns a fresh list, so callers iterating it are unaffected by later additions to the
        // set.
        List<String> resultList = new ArrayList<>();
        if (skus != null && skus.length > 0) {
            for (String sku : skus) {
                if (sku != null) {
                    mQuerySkuSet.add(sku);
                }
            }
        }
        if (mQuerySkuSet != null) {
            for (String sku : mQuerySkuSet) {
                resultList.add(sku);
            }
        }
        return resultList;
    }

    protected SkuListTask addQuerySkuList(String... skus) {
        if (skus != null && skus.length > 0) {
            for (String sku : skus) {
                mQuerySkuSet.add(sku);
            }
        }
        return this;
    }

    @Override
    protected void finishOnSuccess(PaymentTaskResult result) {
        // Saves the map before the base class finishes the task.
        saveCachedSkuList(getCacheSaveFile());
        super.finishOnSuccess(result);
    }

    private <T> List<T> getSafeSubList(List<T> oldList, int startIndex, int endIndex) {
        // Clamps the end index to the list size, so the last batch may be shorter. The start index
        // must stay within the list; the batch loop ensures this by asking for the next slice only
        // while count * MAX_QUERY_SIZE is below the size.
        return oldList == null ? null : oldList.subList(startIndex, oldList.size() < endIndex ? oldList.size() : endIndex);
    }

    /**
     * Upper bound on SKUs per inventory query, and the step between batch start indexes.
     */
    public static final int MAX_QUERY_SIZE = 20;
}
