/*
 * Binds AppBgView's four image layers, two back and two front, from the inflated layout into its
 * fields, raising an error for any missing id, and nulls them all on unbind.
 */
package jp.dorravel.loc.torsania.app.view;

import android.view.View;

import butterknife.ButterKnife;

import jp.dorravel.loc.torsania.R;

public class AppBgView$$ViewBinder<T extends jp.dorravel.loc.torsania.app.view.AppBgView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error raised when the view is missing.
    view = finder.findRequiredView(source, R.id.back_view_1, "field 'mBackView1'");
    target.mBackView1 = finder.castView(view, R.id.back_view_1, "field 'mBackView1'");
    view = finder.findRequiredView(source, R.id.back_view_2, "field 'mBackView2'");
    target.mBackView2 = finder.castView(view, R.id.back_view_2, "field 'mBackView2'");
    view = finder.findRequiredView(source, R.id.front_view_1, "field 'mFrontView1'");
    target.mFrontView1 = finder.castView(view, R.id.front_view_1, "field 'mFrontView1'");
    view = finder.findRequiredView(source, R.id.front_view_2, "field 'mFrontView2'");
    target.mFrontView2 = finder.castView(view, R.id.front_view_2, "field 'mFrontView2'");
  }

  @Override public void unbind(T target) {
    target.mBackView1 = null;
    target.mBackView2 = null;
    target.mFrontView1 = null;
    target.mFrontView2 = null;
  }
}
