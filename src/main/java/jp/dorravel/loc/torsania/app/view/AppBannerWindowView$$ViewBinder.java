/*
 * Binds an AppBannerWindowView's banner_area_view child to mBannerAreaView, raising an error if
 * the layout lacks it, and clears that field on unbind.
 */
package jp.dorravel.loc.torsania.app.view;

import android.view.View;

import butterknife.ButterKnife;

import jp.dorravel.loc.torsania.R;

public class AppBannerWindowView$$ViewBinder<T extends jp.dorravel.loc.torsania.app.view.AppBannerWindowView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.banner_area_view, "field 'mBannerAreaView'");
    target.mBannerAreaView = finder.castView(view, R.id.banner_area_view, "field 'mBannerAreaView'");
  }

  @Override public void unbind(T target) {
    target.mBannerAreaView = null;
  }
}
