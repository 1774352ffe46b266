/*
 * Callbacks marking the start and end of an operation.
 */
package net.welnebex.android.netcounter.model;

public interface IOperation {

	void operationStarted();
	void operationEnded();
	
}
