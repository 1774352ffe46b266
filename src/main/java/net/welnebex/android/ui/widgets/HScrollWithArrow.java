/*
 * Measures how far the content can scroll horizontally, then reports each scroll offset together
 * with that maximum to a registered Home listener so it can adjust the arrows.
 */
package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import net.welnebex.android.ui.Home;

/**
 * Custom horizontal scroll view to capture the scroll events
 * to adjust the left and right arrows for this view.
 *
 */
public class HScrollWithArrow extends HorizontalScrollView {

	/**
	 * Stays -1 until the rightmost offset has been measured, and listeners receive -1 as the
	 * maximum until then.
	 */
	private int maxScroll = -1;
	private boolean isMaxScrollSet = false;
	private Context cntx;
	private Home scrollChangedListner;

	public HScrollWithArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		cntx = context;
	}

	public HScrollWithArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		cntx = context;
	}

	public void addScrollChagedListner(Home listner) {
		this.scrollChangedListner = listner;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Probes on each draw until a positive maximum is known: jumping to the far right makes
		// getScrollX the largest offset, and the view then returns to the left just once.
		if (maxScroll <= 0 && scrollChangedListner != null) {

			boolean result = fullScroll(View.FOCUS_RIGHT);
			if (result) {
				maxScroll = getScrollX();

				if (maxScroll > 0 && !isMaxScrollSet) {
					isMaxScrollSet = true;
					fullScroll(View.FOCUS_LEFT);
				}
			}

			scrollChangedListner.onHScrollChanged(getScrollX(), maxScroll);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollChangedListner != null) {
			scrollChangedListner.onHScrollChanged(l, maxScroll);
		}
	}
}
