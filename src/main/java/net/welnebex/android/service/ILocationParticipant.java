package net.welnebex.android.service;

import android.location.Location;

/**
 * Callback for receiving location fixes: it is told whether each fix is the first and when waiting
 * for a first fix is cancelled.
 */
public interface ILocationParticipant {

	public abstract void onLocationUpdate(Location location, boolean isFirstFix);
	public abstract void onFirstFixCancelled();
}
