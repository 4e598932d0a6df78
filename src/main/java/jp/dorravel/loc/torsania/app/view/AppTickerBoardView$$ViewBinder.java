/*
 * Binds an AppTickerBoardView's description field to the text view with the matching id under
 * source and clears it again on unbind; a missing id makes findRequiredView fail with an error
 * naming the field.
 */
package jp.dorravel.loc.torsania.app.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.dorravel.loc.torsania.R;

public class AppTickerBoardView$$ViewBinder<T extends AppTickerBoardView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ticker_board_description, "field 'mDescriptionView'");
    target.mDescriptionView = finder.castView(view, R.id.ticker_board_description, "field 'mDescriptionView'");
  }

  @Override public void unbind(T target) {
    target.mDescriptionView = null;
  }
}
