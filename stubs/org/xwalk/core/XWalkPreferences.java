// Stand-in for Crosswalk's process-wide preferences (org.xwalk.core.XWalkPreferences): remote
// debugging switches the system WebView's content debugging, which the XWalkView stand-in uses.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    private XWalkPreferences() {
    }

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
