/*
 * Collects listeners for page-load progress and page-not-found events on an XWalkJsView and
 * forwards those events to them. Progress listeners gather in a set that is created on first
 * registration, and onPageLoadProgress hands each progress value to every registered listener.
 * Only one not-found listener is held at a time, and handleOnPageNotFound returns its answer.
 */
package jp.dorravel.loc.torsania.app.webkit.xwalk;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.xwalk.core.XWalkView;

public class XWalkJsViewClientListener {

  /**
   * Stays null until the first listener is added. As a set, it keeps a listener registered twice
   * only once.
   */
  private Set<PageLoadListener> mPageLoadSet;
  protected XWalkJsView mXWalkJsView;
  private PageNotFoundListener mPageNotFoundListener;

  public interface PageLoadListener {
    public void onPageLoadProgress(String url, int progress);
  }
  
  public interface PageNotFoundListener {
    public boolean onPageNotFound(XWalkView view, int errorCode, String description, String failingUrl);
  }
  
  public XWalkJsViewClientListener(XWalkJsView jsview) {
    mXWalkJsView = jsview;
  }

  public void addOnPageLoadListener(PageLoadListener listener) {
    if(mPageLoadSet == null) {
      mPageLoadSet = new CopyOnWriteArraySet<PageLoadListener>(); 
    }
    mPageLoadSet.add(listener);
  }

  public void onPageLoadProgress(String url, int progress) {
    if (mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
      // The copy-on-write set iterates over a snapshot, so a listener added during a callback
      // does not disturb this loop.
      for(PageLoadListener listener: mPageLoadSet) {
        listener.onPageLoadProgress(url,progress);
      }
    }
  }

  public void setOnPageNotFoundListener(PageNotFoundListener listener) {
    // Replaces any earlier listener. Passing null clears it, so handleOnPageNotFound then returns
    // false.
    mPageNotFoundListener = listener;
  }
  
  public boolean handleOnPageNotFound(XWalkView view, int errorCode, String description, String failingUrl) {
    // Returns the listener's boolean as given, or false when no listener is set.
    return (mPageNotFoundListener != null? mPageNotFoundListener.onPageNotFound(view, errorCode, description, failingUrl) : false);
  }
  
}
