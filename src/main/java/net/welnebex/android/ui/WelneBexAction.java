/*
 * Base class for action-bar actions that carries an arbitrary tag object alongside the icon;
 * subclasses implement performAction.
 */
package net.welnebex.android.ui;

import com.markupartist.android.widget.ActionBar;

public abstract class WelneBexAction extends ActionBar.AbstractAction {
    private Object tag;
    
	public WelneBexAction(Object tag, int drawable) {
		super(drawable);
		this.tag = tag;
	}
	
	protected Object getTag() {
		return tag;
	}
	
	protected void setTag(Object tag) {
		this.tag = tag;
	}
}
