/*
 * Keeps one process-wide location listener, created by startService and torn down by stopService
 * under a shared lock. While active, it stores each fix on the logged-in user and forwards it to
 * the participant, saying whether it is the first fix. Until that first fix a progress indicator
 * is shown. It uses the current WelneBexActivity when the context is one, or otherwise its own
 * dialog, whose stopping before a fix reports onFirstFixCancelled.
 */
package net.welnebex.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

public final class LocationReceiver implements LocationListener {
	
	/**
	 * When stopped while firstFix is still set, this dialog reports a cancelled first fix;
	 * showProgressDialog clears firstFix before dismissing it, so a normal hide reports nothing.
	 */
	private class ProgressDialogEx extends ProgressDialog {
		
		public ProgressDialogEx(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onStop() {
			if (firstFix) {
				participant.onFirstFixCancelled();
			}
			super.onStop();
		}
	}
	
	private ILocationParticipant participant = null;
	private ProgressDialog progressDialog;
	private boolean isShowingProgress;
	/**
	 * The singleton, guarded by lock, is null whenever no updates are requested.
	 */
	private static LocationReceiver _self = null;
	private static Object lock = new Object();
	private Context context;
	/**
	 * Stays true until the first delivered fix, or until the fallback dialog is dismissed.
	 */
	private boolean firstFix = true;
	
	private LocationReceiver(ILocationParticipant part) {
		this.participant = part;
	}
	
	public static void startService(Context ctx, ILocationParticipant part) {
		startService(ctx, part, true);
	}

	public static void startService(Context ctx, ILocationParticipant part, boolean showProgress) {
		synchronized (lock) {
			// A call made while already running is ignored, along with its new participant and
			// context.
			if (_self == null) {
				LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
				
				Criteria crit = new Criteria(); 
				crit.setAccuracy(Criteria.NO_REQUIREMENT);
				crit.setCostAllowed(false);
				_self = new LocationReceiver(part);
				_self.context = ctx;
				try{
					String provider = LocationManager.GPS_PROVIDER;
					// Picks the best enabled provider for these loose criteria; a null or empty
					// answer keeps GPS.
					String bestProvider = lm.getBestProvider(crit, true);
					if (bestProvider != null && !"".equals(bestProvider))
						provider = bestProvider;
					// Updates arrive at most every 5000 ms and only after at least 1 meter of
					// movement.
					lm.requestLocationUpdates(provider, 5000, 1, _self);
					if (showProgress)
						_self.showProgressDialog(true);
				} catch(Exception ex) {
					// Any failure reports a cancelled first fix and clears the singleton, so a
					// later startService can try again.
					part.onFirstFixCancelled(); 
					_self = null;
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static void stopService() {
		synchronized(lock) {
			if (_self != null) {
				LocationManager lm = (LocationManager) _self.context.getSystemService(Context.LOCATION_SERVICE);
				lm.removeUpdates(_self);
				// A progress still showing is hidden, so its dialog cannot report to the cleared
				// participant.
				if (_self.isShowingProgress)
					_self.showProgressDialog(false);
			    // Stopping clears the stored fix on the current user.
			    WelneBex.UM.getCurrentUser().setLocation(null);
				_self.participant = null;
				_self = null;
			}	
		}
	}
	
    public ProgressDialogEx createProgressDialog(int progressTitleId, int progressTextId) {
        ProgressDialogEx dialog = new ProgressDialogEx(context);
        dialog.setMessage(context.getString(progressTextId));
        dialog.setTitle(context.getString(progressTitleId));
        dialog.setIcon(R.drawable.logo);
        return dialog;
    }

	private void showProgressDialog(boolean show) {
		// Showing is skipped when progress is already up; hiding always proceeds.
		if (!isShowingProgress || !show)
			try {
				// The cast throws when the context is not a WelneBexActivity, before
				// isShowingProgress changes, which sends control to the fallback below.
				WelneBexActivity curActivity = (WelneBexActivity)this.context;
				this.isShowingProgress = show;
		        String msg = context.getString(R.string.progress_location);
				curActivity.showTaskRunningProgress(show, msg);
			} catch (Exception e) {
				// context is not a WelneBexActivity: fall back to an own progress dialog
				if (show) {
		        	if (progressDialog == null) {
		        		progressDialog = createProgressDialog(ResourceFinder.getResourceId(context, R.string.class, "progress_title"), R.string.progress_location);
		                progressDialog.show();
		                isShowingProgress = true;
		        	}
				}
				else {
					isShowingProgress = false;
		        	if (progressDialog != null)
		        	{
		        		firstFix = false;
		        		progressDialog.dismiss();
		        		progressDialog = null;
		        	}
				}
			}
	}
		
	public void onLocationChanged(Location location) {
		User loggedInUser = WelneBex.UM.getCurrentUser();		
		// Fixes that arrive after stopService or with no logged-in user are dropped, and firstFix
		// stays set.
		if (participant != null && loggedInUser != null) {
			loggedInUser.setLocation(location);
			// Read before hiding, since hiding the fallback dialog clears firstFix.
			boolean isFirstFix = this.firstFix;
			showProgressDialog(false);
			participant.onLocationUpdate(location, isFirstFix);
			this.firstFix = false;
		}
	}

	public void onProviderDisabled(String provider) {
		Toast.makeText(this.context, R.string.error_location_failed, Toast.LENGTH_SHORT).show();
		// A disabled provider ends the wait: a toast is shown and progress is hidden, but the
		// participant gets no update.
		showProgressDialog(false);
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	    // Any status other than AVAILABLE shows the failure toast; unlike onProviderDisabled,
	    // progress stays up.
	    if (status != LocationProvider.AVAILABLE)
			Toast.makeText(this.context, R.string.error_location_failed, Toast.LENGTH_SHORT).show();
	}
}
