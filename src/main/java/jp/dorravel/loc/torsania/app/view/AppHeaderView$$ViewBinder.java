/*
 * Connects an AppHeaderView's annotated fields to the views with matching ids under source, and
 * hooks the logo and setting buttons up to the header's click methods. bind fills the fields one
 * after another, and unbind sets every one of them back to null.
 */
package jp.dorravel.loc.torsania.app.view;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.dorravel.loc.torsania.R;

public class AppHeaderView$$ViewBinder<T extends AppHeaderView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field when the id is missing, so the
    // header layout must contain every one of these ids.
    view = finder.findRequiredView(source, R.id.header_navi_area, "field 'mNaviAreaView'");
    target.mNaviAreaView = finder.castView(view, R.id.header_navi_area, "field 'mNaviAreaView'");
    view = finder.findRequiredView(source, R.id.header_logo_button, "field 'mLogoButton' and method 'onClickLogoButton'");
    target.mLogoButton = finder.castView(view, R.id.header_logo_button, "field 'mLogoButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickLogoButton();
        }
      });
    view = finder.findRequiredView(source, R.id.header_setting_button, "field 'mSettingButton' and method 'onClickSettingButton'");
    target.mSettingButton = finder.castView(view, R.id.header_setting_button, "field 'mSettingButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickSettingButton();
        }
      });
    view = finder.findRequiredView(source, R.id.header_ticker_board_view, "field 'mTickerBoardView'");
    target.mTickerBoardView = finder.castView(view, R.id.header_ticker_board_view, "field 'mTickerBoardView'");
    view = finder.findRequiredView(source, R.id.header_banner_control_view, "field 'mBannerControlView'");
    target.mBannerControlView = finder.castView(view, R.id.header_banner_control_view, "field 'mBannerControlView'");
    view = finder.findRequiredView(source, R.id.header_front_view, "field 'mFrontView'");
    // This is a plain View field, so no cast is needed.
    target.mFrontView = view;
  }

  @Override public void unbind(T target) {
    // Only the fields are cleared; the click listeners set in bind stay attached to the buttons.
    target.mNaviAreaView = null;
    target.mLogoButton = null;
    target.mSettingButton = null;
    target.mTickerBoardView = null;
    target.mBannerControlView = null;
    target.mFrontView = null;
  }
}
