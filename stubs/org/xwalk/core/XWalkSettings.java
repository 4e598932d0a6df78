// Stand-in for Crosswalk's view settings (org.xwalk.core.XWalkSettings): passes the settings on to
// the system WebView's WebSettings that the XWalkView stand-in holds.
package org.xwalk.core;

import android.webkit.WebSettings;

public class XWalkSettings {
    private final WebSettings settings;

    XWalkSettings(WebSettings settings) {
        this.settings = settings;
    }

    public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    /** The system WebView has no such setting: nothing to pass on. */
    public void setSupportSpatialNavigation(boolean enable) {
    }
}
