/*
 * Lets callbacks register and unregister for property-change notifications.
 */
package net.welnebex.android.model;

public interface IPropertyChangeNotifier {
	
	public void addNotifyPropertyListener(INotifyPropertyChangedCallback obj); 
	
	public void removeNotifyPropertyListener(INotifyPropertyChangedCallback obj);
}
