/*
 * Inflates the ticker board layout into itself, binds its description text view with ButterKnife,
 * and lets callers replace the text.
 */
package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import jp.dorravel.loc.torsania.R;

public class AppTickerBoardView extends RelativeLayout {
    @Bind(R.id.ticker_board_description)TextView mDescriptionView;

    public AppTickerBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If the layout gives the text marquee ellipsizing, the text only scrolls while selected
        // or focused; selecting it here lets it scroll without focus.
        mDescriptionView.setSelected(true);
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_app_ticker_board_view, this);
        ButterKnife.bind(this, view);
    }

    public void setDescription(String description) {
        mDescriptionView.setText(description);
    }
}
