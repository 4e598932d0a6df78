// Stand-in for the Adjust SDK (OnAttributionChangedListener); no attribution service calls it.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
