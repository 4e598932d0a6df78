/*
 * Connects the three view fields of AppXWalkJsviewFragment to views in its inflated layout by id,
 * for ButterKnife.bind and ButterKnife.unbind in that fragment. findRequiredView fails when an id
 * is absent, and castView checks the view type. The layout must therefore hold a view of the right
 * type for each id. unbind nulls all three fields again.
 */
package jp.dorravel.loc.torsania.app.fragment.webview;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.webkit.AppXWalkJsView;

public class AppXWalkJsviewFragment$$ViewBinder<T extends AppXWalkJsviewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.xwalk_root_view, "field 'rootView'");
    target.rootView = view;
    view = finder.findRequiredView(source, R.id.xwalk_appjsview, "field 'appJsView'");
    target.appJsView = finder.<AppXWalkJsView>castView(view, R.id.xwalk_appjsview, "field 'appJsView'");
    view = finder.findRequiredView(source, R.id.xwalk_progressBar, "field 'progressBar'");
    target.progressBar = finder.<ProgressBar>castView(view, R.id.xwalk_progressBar, "field 'progressBar'");
  }

  @Override public void unbind(T target) {
    target.rootView = null;
    target.appJsView = null;
    target.progressBar = null;
  }
}
