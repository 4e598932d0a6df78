// Stand-in for the Adjust SDK (AdjustConfig); no attribution service.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
    }

    /**
     * With no attribution service there is nothing to report: the listener is never called.
     */
    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
    }
}
