/*
 * Fills and clears the view fields of AppJsviewFragment. bind looks up six views by id in the
 * given source and assigns them, and unbind resets the same six fields to null.
 */
package jp.dorravel.loc.torsania.app.fragment;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.view.AppBgView;
import jp.dorravel.loc.torsania.app.view.AppFooterView;
import jp.dorravel.loc.torsania.app.view.AppHeaderView;
import jp.dorravel.loc.torsania.app.webkit.AppJsView;

public class AppJsviewFragment$$ViewBinder<T extends AppJsviewFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the id is absent, so every
    // one of these views must exist in the layout. castView converts each found view to its
    // field's type.
    view = finder.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    target.mRootView = view;
    view = finder.findRequiredView(source, R.id.app_header_view, "field 'mAppHeaderView'");
    target.mAppHeaderView = finder.castView(view, R.id.app_header_view, "field 'mAppHeaderView'");
    view = finder.findRequiredView(source, R.id.app_footer_view, "field 'mAppFooterView'");
    target.mAppFooterView = finder.castView(view, R.id.app_footer_view, "field 'mAppFooterView'");
    view = finder.findRequiredView(source, R.id.appjsview, "field 'mAppJsView'");
    target.mAppJsView = finder.castView(view, R.id.appjsview, "field 'mAppJsView'");
    view = finder.findRequiredView(source, R.id.appbgview, "field 'mAppBgView'");
    target.mAppBgView = finder.castView(view, R.id.appbgview, "field 'mAppBgView'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.progressBar, "field 'mProgressBar'");
  }

  @Override public void unbind(T target) {
    // Dropping the references lets the views be collected once the fragment no longer uses them.
    target.mRootView = null;
    target.mAppHeaderView = null;
    target.mAppFooterView = null;
    target.mAppJsView = null;
    target.mAppBgView = null;
    target.mProgressBar = null;
  }
}
