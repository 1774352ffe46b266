package net.welnebex.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import net.welnebex.android.ui.widgets.ISoftKeybdListener;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

/**
 * Base of the app's screens. A screen that shows content either in a scrolling or in a
 * non-scrolling container sets both; the foreground screen is ScrollViewEx's dynamicScroller,
 * which moves the content between them and reports the soft keyboard.
 */
public class DynamicScrollActivity extends Activity {

	protected ScrollViewEx scrollingContainer;
	protected LinearLayoutEx nonscrollingContainer;
	protected View lastContainedView;
	private boolean orientationJustChanged = false;
	private boolean softKeyboardOpen = false;
	private int orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrollViewEx.dynamicScroller = this;
		orientation = getResources().getConfiguration().orientation;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScrollViewEx.dynamicScroller = this;
	}

	@Override
	protected void onDestroy() {
		if (ScrollViewEx.dynamicScroller == this)
			ScrollViewEx.dynamicScroller = null;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			orientationJustChanged = true;
		}
	}

	public ScrollViewEx getScrollingContainer() {
		return scrollingContainer;
	}

	public LinearLayoutEx getNonscrollingContainer() {
		return nonscrollingContainer;
	}

	public View getLastShownView() {
		return lastContainedView;
	}

	public boolean isOrientationJustChanged() {
		return orientationJustChanged;
	}

	public void setOrientationJustChanged(boolean changed) {
		orientationJustChanged = changed;
	}

	/**
	 * Called on every layout of the scrolling container; a screen that is an ISoftKeybdListener
	 * is told when the keyboard opens.
	 */
	public void onSoftKeyboard(boolean open) {
		if (open != softKeyboardOpen) {
			softKeyboardOpen = open;
			if (open && this instanceof ISoftKeybdListener)
				((ISoftKeybdListener) this).onSoftKeyOpened();
		}
	}
}
