/*
 * Callback that receives the name and new value of a changed property.
 */
package net.welnebex.android.model;

public interface INotifyPropertyChangedCallback {
	public abstract void propertyChanged(String propertyName,Object value);
}
