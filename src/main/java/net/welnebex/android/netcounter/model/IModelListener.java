/*
 * Callbacks for observers told when an IModel changes or loads.
 */
package net.welnebex.android.netcounter.model;

public interface IModelListener {

	public void modelChanged(IModel model);

	public void modelLoaded(IModel model);

}
