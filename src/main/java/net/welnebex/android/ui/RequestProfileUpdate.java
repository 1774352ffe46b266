/*
 * Asks the user to update their profile and forces a choice. Update Now runs GetProfilesTask for
 * the current user. On success, it stores the returned list with WelneBex.setIntentParameter,
 * passes the resulting key to EditProfile and finishes. Later simply finishes, and the back button
 * is swallowed, so these two buttons are the only way out.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.Constants;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetProfilesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class RequestProfileUpdate extends WelneBexActivity  implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Profile>> 
{
	private GetProfilesTask getProfilesTask;
	private List<Profile> profiles;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {	    
    	setContentView(R.layout.request_profile_update);
    	
    	ActionBar updProfileActionBar = (ActionBar)findViewById(R.id.reqProfileUpdActionbar);    	
		setHomeAction(updProfileActionBar);
    	
		updProfileActionBar.setTitle("Update Profile");
		
		Button btnUpdProfileNow = (Button)findViewById(R.id.btnUpdProfileNow);		
		btnUpdProfileNow.requestFocus();
		    	
		super.onCreate(savedInstanceState);
    }
    
    /**
     * Each tap creates a new task and overwrites the reference, so completions from an earlier
     * task no longer match the sender check.
     */
    public void updateNow(View sender)
    {
    	User user = WelneBex.UM.getCurrentUser();
		getProfilesTask = new GetProfilesTask(this, this);
		getProfilesTask.setIsActive(true);			
		getProfilesTask.execute(user);		
    }
    
    public void updateLater(View sender)
    {   	
    	finish();
    }
    
    /**
     * Empty on purpose: the back key does nothing here.
     */
    @Override
    public void onBackPressed() 
    {
    	//Prevent user from moving "Around" Force the selection.
    	//User should be able to Later the update. 
    }
    
	@Override
	public void asyncTaskCompleted(Object sender, List<Profile> result, boolean hadError) 
	{
		if (sender == getProfilesTask)
		{
			// On error the screen stays open, so Update Now can be tapped again or Later chosen.
			if (hadError == false)
			{
				profiles = result;
				
				Intent myIntent = new Intent(this, EditProfile.class);
				// The list is stored by WelneBex; only its key travels in the intent extra.
				myIntent.putExtra(Constants.PROFILES_INTENT_PARAM_KEY, WelneBex.setIntentParameter(result));
				startActivity(myIntent);
				finish();
			}
			getProfilesTask = null;					
		}
	}
}
