/*
 * Takes email addresses typed one per line, checks each one with Utils.isValidEmail, and submits
 * them as email-only FbFriend invites only when every line passes. The submission task, its
 * completion callback and the lifecycle handling follow the same pattern as the contacts screen:
 * the submitInvitesTask field is non-null only while a submission is pending.
 */
package net.welnebex.android.ui.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

public class InviteTextual extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>  {

    private EditText editEmailInput;
    private SubmitFriendInvitesTask submitInvitesTask;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_friends_textual);
        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);

        actionBar.setTitle(R.string.invite_textualLst_subscreen_title);
        setHomeAction(actionBar);
    }
	
	@Override
	public void asyncTaskCompleted(Object sender, Void result,
			boolean hadError) {
		// Callbacks from any other task are ignored. On error the screen stays open, so the user
		// can edit the text and retry.
		if(sender == submitInvitesTask) {
			if(!hadError) {
				Toast.makeText(this, R.string.invite_toast_success_body,
						Toast.LENGTH_SHORT).show();
				this.finish();
			}else { 
				Toast.makeText(this, R.string.error_friend_invites_failure,
						Toast.LENGTH_SHORT).show();
			}
			submitInvitesTask = null;
		}
	}

    /**
     * On destroy.
     */
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	
    	if (submitInvitesTask != null) {
    		submitInvitesTask.cancelTask();
    		submitInvitesTask = null;
    	}
    }

    /**
     * On resume.
     */
    @Override
	protected void onResume() {
    	super.onResume();
    	
    	if (submitInvitesTask != null) {
    		submitInvitesTask.setIsActive(true);
    	}
    }
    
    /**
     * On pause.
     */
    @Override
	protected void onPause() {
    	super.onPause();
    	
    	if (submitInvitesTask != null) {
    		submitInvitesTask.setIsActive(false);
    	}
    }
	

    /**
     * Invite button onclick.
     * 
     * @param target is the view.
     */
	public void onClickedInvite(View target) {
		editEmailInput = (EditText) findViewById(R.id.emailsInput);
		// An empty box shows the error toast and nothing is sent.
		if (!editEmailInput.getText().toString().equals("")) {
	         String [] emailAddresses= editEmailInput.getText().toString().split("\n");

	         boolean emailFormatCheck = true;
	         List<FbFriend> friendsEmails = new ArrayList<FbFriend>();
	         for (int i = 0; i < emailAddresses.length; i++) {
	        	 if(Utils.isValidEmail(emailAddresses[i])) {
	        		friendsEmails.add(new FbFriend(emailAddresses[i]));
	        	 }else {
	        		 emailFormatCheck = false;
	        		 Toast.makeText(this,
	        				String.format("Email at line %d is not a valid email", i + 1),
	        				Toast.LENGTH_LONG).show();
	        	 }
	         }

	         if(emailFormatCheck) {
	        	 submitInvitesTask = new SubmitFriendInvitesTask(this, this);
	        	 submitInvitesTask.execute(friendsEmails);
	        	 // Passes the activity's current active state to the new task.
	        	 submitInvitesTask.setIsActive(isActive);
	         }
		}else {
			Toast.makeText(this, R.string.invite_textualLst_subscreen_invite_err1,
					   Toast.LENGTH_SHORT).show();
		}	
    }
}
