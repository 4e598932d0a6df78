package jp.dorravel.lib.payment.v3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SKU details and owned purchases that one inventory query found, each keyed by sku.
 */
public class Inventory {

    private final Map<String, SkuInfo> mSkuMap = new LinkedHashMap<>();
    private final Map<String, PurchaseData> mPurchaseMap = new LinkedHashMap<>();

    public Inventory() {
    }

    void addSkuInfo(SkuInfo skuInfo) {
        mSkuMap.put(skuInfo.getSku(), skuInfo);
    }

    void addPurchase(PurchaseData purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Copies in the SKU details of another inventory (its purchases are not copied); a null
     * inventory adds nothing.
     */
    public void addSkuInfoFromInventory(Inventory inventory) {
        if (inventory != null) {
            mSkuMap.putAll(inventory.mSkuMap);
        }
    }

    public List<SkuInfo> getAllSkuInfo() {
        return new ArrayList<>(mSkuMap.values());
    }

    /**
     * The owned purchases the filter matches; a null filter matches all.
     */
    public List<PurchaseData> getFilteredPurchases(InventoryFilter filter) {
        List<PurchaseData> result = new ArrayList<>();
        for (PurchaseData purchase : mPurchaseMap.values()) {
            if (filter == null || filter.isMatch(purchase)) {
                result.add(purchase);
            }
        }
        return result;
    }

    public interface InventoryFilter {
        public boolean isMatch(PurchaseData info);
    }
}
