/*
 * A movable window standing for one item, keyed by an id string, that reports its taps, long
 * presses, moves and resizes to one IClickable listener along with that id. The window registers
 * itself as its own location and scale listener, so those base-class callbacks come back here and
 * are passed on with the id.
 */
package com.elrorel.booyah.view.windows;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elrorel.booyah.R;

public class ClickWindow extends BackgroundWindow implements BackgroundWindow.OnLocationChange, BackgroundWindow.OnScaleChange{

	private IClickable iClickable;
	protected String id;
	private Rect rect;
	private FrameLayout layout;

	public ClickWindow(Context context, String id, Rect rect, IClickable clickListener) {
		super(context);
		this.id = id;
		this.rect = rect;
		this.iClickable = clickListener;
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.click_window, this);
        layout = (FrameLayout) view.findViewById(R.id.main_view);
        // Fixes the inflated view to the rect's size, so the rect must be non-null here; a rect
        // from (10,20) to (110,70) gives a 100 by 50 view.
        view.setLayoutParams(new FrameLayout.LayoutParams(rect.width(), rect.height()));
        setLocationChangeListener(this);
        setScaleChangeListener(this);
	}

	public int getStartX() {
		// Falls back to the base start when no rect is set; otherwise the window starts at the
		// rect's left edge, as getStartY does with its top.
		return rect == null ? super.getStartX() : rect.left;
	}

	public int getStartY() {
		return rect == null ? super.getStartY() : rect.top;
	}

	@Override
	protected boolean supportXMove() {
		return true;
	}

	@Override
	protected boolean supportYMove() {
		return true;
	}

	@Override
	public boolean needToShow() {
		return true;
	}

	@Override
	protected void onClick() {
		if (iClickable != null) {
			iClickable.onClick(id);
		}
	}

	@Override
	protected void onLongPress() {
		if(iClickable !=null){
			iClickable.onLongPress(id);
		}
	}

	@Override
	protected void onDown() {
		super.onDown();
	}

	@Override
	public void onLocationChange(int x, int y) {
		if (iClickable != null) {
			iClickable.onLocationChange(id, x, y);
		}
	}

    @Override
    public void onScaleChange(int width, int height) {
        // Resizes the inner main_view to the new size before the listener hears of the change.
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layout.setLayoutParams(layoutParams);

			if (iClickable != null) {
				iClickable.onScaleChange(id, width, height);
			}
    }

    public interface IClickable {
		void onClick(String id);
		void onLocationChange(String id, int x, int y);
        void onScaleChange(String id, int width, int height);
		void onLongPress(String id);
	}

}
