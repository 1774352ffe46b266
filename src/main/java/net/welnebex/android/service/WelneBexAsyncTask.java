/*
 * Base for the app's background tasks, adding a progress indicator, error collection and a
 * completion callback to AsyncTask. onPreExecute marks the task as loading and shows progress if
 * it is active. The subclass's doInBackground does the work and records failures through
 * setErrorMessage or checkNoErrors. onPostExecute hides progress and shows the error toast when
 * active. On success it applies stored user record updates and calls handleSuccess, otherwise
 * handleError. It then calls the listener and finally clears the context and listener.
 */
package net.welnebex.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import junit.framework.Assert;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

public abstract class WelneBexAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> 
{
	private static final String TAG = "WelneBexAsyncTask";
	private WelneBexAsyncTaskStatus state = WelneBexAsyncTaskStatus.StateNotStarted;
	private boolean active = false;
	private boolean showedError = false;
	private boolean showProgress = true;
	protected Context context;
	private String errorMessage;
	private ProgressDialog progressDialog;
	private IWelneBexAsyncTaskListener<Result> handler;
	private UserRecordUpdates updates;
	protected String appVersion;
	
	public interface IWelneBexAsyncTaskListener<Result>
	{
		void asyncTaskCompleted(Object sender, Result result, boolean error);
	}

	public WelneBexAsyncTask(Context cntx, IWelneBexAsyncTaskListener<Result> listener)
	{	
		context = cntx;
		handler = listener;
		try {
			// Reads the version name of the package "net.welnebex.android.ui"; any failure gives
			// "unknown".
			appVersion = context.getPackageManager().getPackageInfo("net.welnebex.android.ui", 0).versionName;
		} catch (Exception e) {
			appVersion = "unknown";
		}
	}

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String error) 
    {
    	errorMessage = error;
    }
    
	public WelneBexAsyncTaskStatus getTaskStatus()
	{
		return state;
	}

	/**
	 * Errors are tracked only through errorMessage, so any non-null message marks the task as
	 * failed.
	 */
	public boolean hasError()
	{
		return errorMessage != null;
	}
	
	public boolean getUserSawError()
	{
		return showedError;
	}

	public void showErrorMessage()
	{
		final Toast t = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
		showedError = true;
	}

	/**
	 * Turning this on while the task is loading shows the progress indicator; turning it off hides
	 * it.
	 */
	public void setIsActive(boolean val)
	{
		active = val;
		showProgress();
	}

	public boolean getIsActive()
	{
		return active;
	}

	public boolean getShowProgress()
	{
		return showProgress;
	}

	public void setShowProgress(boolean val)
	{
		showProgress = val;
	}

	/**
	 * cancel(false) lets a running doInBackground finish. AsyncTask then skips onPostExecute, so
	 * handleSuccess, handleError and the listener are not called.
	 */
	public void cancelTask()
	{
		handler = null;
		cancel(false);
		context = null;
		showProgressDialog(false);
	}
	
	/**
	 * On success it keeps the result's user record updates, which onPostExecute applies to the
	 * current user before handleSuccess.
	 */
	protected boolean checkNoErrors(RestResult result) 
	{
		boolean noErrors = true;
		if(result.hasError()) 
		{
			setErrorMessage(result.getErrorText());
			noErrors = false;
		} 
		else
			this.updates = result.getUserRecordUpdates();
		return noErrors;
	}

	@Override
	protected void onPreExecute()
	{
		Log.i(TAG, "RegisterTask.onPreExecute");
		super.onPreExecute();
		state = WelneBexAsyncTaskStatus.StateLoading;
		showProgress();
	}

	@Override
	protected Result doInBackground(Params... params){
	    // Always fails, so each subclass has to override doInBackground.
	    Assert.assertEquals(true,  false);
	    return null;
	    };

	@Override
	protected void onPostExecute(Result result)
	{
		Log.i(TAG, "WelneBexAsyncTask.onPostExecute");
		showProgressDialog(false);
		if (active && errorMessage != null)
			showErrorMessage();
		
		if (!hasError()) {
			if (updates != null) {
			User user = WelneBex.UM.getCurrentUser();
				if (user != null)
					updates.updateUser(user);
			}
			handleSuccess(result);	
		} 
		else 
		{
			handleError(result);
		}
		if (handler != null)
			handler.asyncTaskCompleted(this, result, hasError());

		context = null;
		handler = null;
	}

    protected int getProgressTitleId()
    {
    	return ResourceFinder.getResourceId(context, R.string.class, "progress_title");
    }

    protected abstract int getProgressMessageId();

	protected abstract void handleSuccess(Result result);
	
	protected abstract void handleError(Result result);

	private void showProgress()
	{
		// Progress is shown only while the task is loading and active.
		showProgressDialog(state == WelneBexAsyncTaskStatus.StateLoading && active);
	}

	private void showProgressDialog(boolean show)
	{
		// When showProgress is false, no indicator is shown or hidden.
		if (showProgress)
		{
			try{
				// Uses the activity's own progress indicator. If context is not a
				// WelneBexActivity, the cast fails and a non-cancelable ProgressDialog is used
				// instead.
				WelneBexActivity curActivity = (WelneBexActivity) context;
				String msg = context.getString(getProgressMessageId());
				curActivity.showTaskRunningProgress(show, msg);
			} catch (Exception e){
				if (show)
				{
					// The fallback dialog is created once and reused until it is dismissed.
					if (progressDialog == null)
					{
						progressDialog = Utils.createProgressDialog(context, getProgressTitleId(), getProgressMessageId());
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
				}
				else
				{
					if (progressDialog != null)
					{
						try
						{
							progressDialog.dismiss();
						} catch (Exception ex) {}
						progressDialog = null;
					}
				}
			}
		}
	}
}
