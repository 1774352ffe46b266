/*
 * User calls this with each new license that setLicense stores.
 */
package net.welnebex.android.model;

public interface UserUpdatedListner {
	public void licenseChanged (WelneBexLicense l);
}//end
