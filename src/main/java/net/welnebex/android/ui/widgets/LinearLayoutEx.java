package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The survey container for question views that must not scroll (the counterpart of ScrollViewEx).
 */
public class LinearLayoutEx extends LinearLayout {

	public LinearLayoutEx(Context context) {
		super(context);
	}

	public LinearLayoutEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
