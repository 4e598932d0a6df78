package jp.dorravel.loc.torsania.app.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * One banner of the header's banner window: its image, with the key it was fetched under (name)
 * and the state handed to JS when it is tapped.
 */
public class AppBannerView extends ImageView {
    private String mName;
    private String mState;

    public AppBannerView(Context context) {
        super(context);
    }

    public void setName(String name) {
        mName = name;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getState() {
        return mState;
    }
}
