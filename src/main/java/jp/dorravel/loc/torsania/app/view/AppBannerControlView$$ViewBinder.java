/*
 * Connects an AppBannerControlView to its inflated layout: bind looks up the window view and both
 * arrow buttons by id, stores them in the target's fields and hooks the arrows to the target's
 * click methods. unbind clears the three fields again.
 */
package jp.dorravel.loc.torsania.app.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import jp.dorravel.loc.torsania.R;

public class AppBannerControlView$$ViewBinder<T extends jp.dorravel.loc.torsania.app.view.AppBannerControlView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error instead of returning null when the id is absent, so every
    // field is set before any click can arrive.
    view = finder.findRequiredView(source, R.id.banner_window_view, "field 'mBannerWindowView'");
    target.mBannerWindowView = finder.castView(view, R.id.banner_window_view, "field 'mBannerWindowView'");
    view = finder.findRequiredView(source, R.id.banner_prev_button, "field 'mPrevBannerButton' and method 'onClickPrevBannerButton'");
    target.mPrevBannerButton = finder.castView(view, R.id.banner_prev_button, "field 'mPrevBannerButton'");
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap moves the banner once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClickPrevBannerButton();
      }
    });
    view = finder.findRequiredView(source, R.id.banner_next_button, "field 'mNextBannerButton' and method 'onClickNextBannerButton'");
    target.mNextBannerButton = finder.castView(view, R.id.banner_next_button, "field 'mNextBannerButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onClickNextBannerButton();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mBannerWindowView = null;
    target.mPrevBannerButton = null;
    target.mNextBannerButton = null;
  }
}
