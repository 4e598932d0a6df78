// Stand-in for Crosswalk's UI client (org.xwalk.core.XWalkUIClient): the page start and stop
// callbacks the XWalkView stand-in passes on from its system WebView; by default they do nothing.
package org.xwalk.core;

public class XWalkUIClient {
    public enum LoadStatus {
        FINISHED, FAILED, CANCELLED
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
