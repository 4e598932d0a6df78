/*
 * An image button whose picture is an icon-font drawable that is recoloured by state. Each button
 * stores colours for off, pressed, disabled and selected. setEnabled(), setSelected() and touch
 * handling each push one of these into the drawable, so the colour shown belongs to whichever
 * state changed last.
 */
package jp.dorravel.loc.torsania.app.util.font;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class IconFontButton extends ImageButton {
	/**
	 * The colours stay 0, which is fully transparent as an ARGB colour, until they are set.
	 */
	private int mOffStatusColor;
	private int mOnStatusColor;
	private int mDisabledStatusColor;
	private int mSelectedStatusColor;
	private IconFontDrawable mIconFontDrawable;

	public enum Status {
		OFF,
		ON,
		DISABLED,
		SELECTED
	}

	public IconFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// the icon is drawn as the ImageButton's image drawable
		mIconFontDrawable = new IconFontDrawable(getContext());
		setImageDrawable(mIconFontDrawable);
	}

	/**
	 * The stored colours are not copied into the new drawable. It keeps its own colour until the
	 * OFF colour is set or a state changes.
	 */
	public void setIconFontDrawable(IconFontDrawable iconFontDrawable) {
		mIconFontDrawable = iconFontDrawable;
		setImageDrawable(iconFontDrawable);
	}

	public void setIconColors(int offStatusColor, int onStatusColor, int disabledStatusColor, int selectedStatusColor) {
		setIconColor(offStatusColor, Status.OFF);
		setIconColor(onStatusColor, Status.ON);
		setIconColor(disabledStatusColor, Status.DISABLED);
		setIconColor(selectedStatusColor, Status.SELECTED);
	}

	public void setIconColor(int color, Status status) {
		// Only the off colour is applied at once. The other three are kept until the matching
		// state is entered through setEnabled(), setSelected() or a touch.
		switch (status) {
			case OFF:
				mOffStatusColor = color;
				mIconFontDrawable.setIconColor(color);
				break;
			case ON:
				mOnStatusColor = color;
				break;
			case DISABLED:
				mDisabledStatusColor = color;
				break;
			case SELECTED:
				mSelectedStatusColor = color;
				break;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Enabling shows the off colour even when the button is selected.
		if (enabled) {
			mIconFontDrawable.setIconColor(mOffStatusColor);
		} else {
			mIconFontDrawable.setIconColor(mDisabledStatusColor);
		}
	}

	@Override
	public void setSelected(boolean isSelected) {
		super.setSelected(isSelected);

		if (isSelected) {
			mIconFontDrawable.setIconColor(mSelectedStatusColor);
		} else {
			mIconFontDrawable.setIconColor(mOffStatusColor);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// While selected or disabled, touches leave the selected or disabled colour in place.
		if (isSelected() || !isEnabled()) {
			ret = super.onTouchEvent(event);
		} else {
			// A down event shows the pressed colour. Up and every other action, including a move
			// while still pressed or a cancel, restore the off colour, and the superclass then
			// handles the click as usual.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mIconFontDrawable.setIconColor(mOnStatusColor);
					break;
				case MotionEvent.ACTION_UP:
					mIconFontDrawable.setIconColor(mOffStatusColor);
					break;
				default:
					mIconFontDrawable.setIconColor(mOffStatusColor);
					break;
			}
			ret = super.onTouchEvent(event);
		}
		return ret;
	}
}
