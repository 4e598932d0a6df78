/*
 * Builds a row of three icon-font buttons from a layout and forwards every touch on them to a
 * single listener, tagged with the button's order from 0 to 2. Icons come from the shared
 * IconFontManager. When the manager reports that the icon font has been fetched, the whole row is
 * torn down and rebuilt so that the buttons get fresh drawables. mIconFontButtonList holds the
 * buttons in order, so a list index is the order used by setButtonEnabled and by the listener.
 */
package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.loc.torsania.R;
import jp.dorravel.loc.torsania.app.util.font.IconFontButton;
import jp.dorravel.loc.torsania.app.util.font.IconFontDrawable;
import jp.dorravel.loc.torsania.app.util.font.IconFontManager;

public class AppGlobalNavigationView extends LinearLayout implements IconFontManager.IconFontManagerListener{
    /**
     * Size passed to the manager along with each icon name when a drawable is requested.
     */
    static final int BUTTON_ICON_SIZE = 22;
    static final String ORDER_0_ICON_NAME = "home";
    static final String ORDER_1_ICON_NAME = "group-railyard";
    static final String ORDER_2_ICON_NAME = "group-memory";

    private IconFontManager mIconFontManager;
    private AppGlobalNavigationViewListener mListener;
    private List<IconFontButton> mIconFontButtonList;

    public AppGlobalNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIconFontButtonList = new ArrayList<>();
        mIconFontManager = IconFontManager.getInstance(context);
        // Registers this view so that onIconFontFetched is called when the font arrives.
        mIconFontManager.setListener(this);
        initView();
    }

    private void initView() {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_app_global_navigation_view, this);
        // ボタン
        final IconFontButton order0Button = (IconFontButton) view.findViewById(R.id.btn_order_0);
        final IconFontButton order1Button = (IconFontButton) view.findViewById(R.id.btn_order_1);
        final IconFontButton order2Button = (IconFontButton) view.findViewById(R.id.btn_order_2);

        setupButton(order0Button, ORDER_0_ICON_NAME, 0);
        setupButton(order1Button, ORDER_1_ICON_NAME, 1);
        setupButton(order2Button, ORDER_2_ICON_NAME, 2);

        //参照を保持
        mIconFontButtonList.add(order0Button);
        mIconFontButtonList.add(order1Button);
        mIconFontButtonList.add(order2Button);
    }

    private void setupButton(IconFontButton button, String name, final int order) {
        IconFontDrawable drawable = mIconFontManager.getIconFontDrawable(name, BUTTON_ICON_SIZE);
        button.setIconFontDrawable(drawable);
        button.setIconColors(getResources().getColor(R.color.btn_global_menu_item_off),
                        getResources().getColor(R.color.btn_global_menu_item_on),
                        getResources().getColor(R.color.btn_global_menu_item_disabled),
                        getResources().getColor(R.color.btn_global_menu_item_selected));

        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(mListener != null) {
                    mListener.onButtonTouch(event, order);
                }
                // Returning true consumes every event, so the button's own touch handling never
                // runs, including its click and pressed-state changes. The listener receives each
                // down, move and up event.
                return true;
            }
        });
    }

    public void setButtonEnabled(boolean isEnabled, int order) {
        // Throws IndexOutOfBoundsException for an order outside 0 to 2. Disabling marks the button
        // selected; for example, setButtonEnabled(false, 1) selects the group-railyard button.
        IconFontButton button = mIconFontButtonList.get(order);
        button.setSelected(! isEnabled);
    }

    @Override
    public void onIconFontFetched() {
        // The child views and the list references are both dropped first; otherwise initView would
        // add a second set of buttons and the list would hold six entries.
        removeAllViews();
        mIconFontButtonList.clear();
        initView();
    }

    public void setListener(AppGlobalNavigationViewListener listener) {
        this.mListener = listener;
    }

    public interface AppGlobalNavigationViewListener {
        void onButtonTouch(MotionEvent event, int order);
    }
}
