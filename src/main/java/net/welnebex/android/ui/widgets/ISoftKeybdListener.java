package net.welnebex.android.ui.widgets;

/**
 * Callback for screens told when the soft keyboard opens; there is no matching close callback.
 */
public interface ISoftKeybdListener {	
	
	/**
	 * Interface for a soft keyboard change event, when soft key is opened
	 */
	public void onSoftKeyOpened();

}
