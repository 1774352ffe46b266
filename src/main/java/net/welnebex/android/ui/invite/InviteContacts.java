/*
 * Lists every email row from the device contacts, sorted by display name. The user checks rows,
 * and the checked addresses are submitted as email-only FbFriend invites through
 * SubmitFriendInvitesTask. The activity itself is that task's listener. The submitInvitesTask
 * field links the click handler, the lifecycle methods and the completion callback, and it is
 * non-null only while a submission is pending. Pause and resume pass the activity's visibility to
 * that task, and destroy cancels it.
 */
package net.welnebex.android.ui.invite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

public class InviteContacts extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {
	
    private ListView listEmailList;
    private SubmitFriendInvitesTask submitInvitesTask;
    private Cursor managedCursor;
    private LayoutInflater inflater;
    
    /**
     * Caches the two TextViews of a row, so bindView can read them from the tag instead of
     * searching the row each time.
     */
    static class ListViewHolder{
    	TextView name;
    	TextView email;
    }

    @Override
	public void asyncTaskCompleted(Object sender, Void result,
			boolean hadError) {
		// Callbacks from any other task are ignored, so only the submission currently held in the
		// field reacts here.
		if(sender == submitInvitesTask) {
			if(!hadError) {
				Toast.makeText(this, R.string.invite_toast_success_body, Toast.LENGTH_SHORT).show();
				// The screen closes only on success; on error it stays open with the checks
				// intact, so the user can press invite again.
				this.finish();
			}else { 
				Toast.makeText(this, R.string.error_friend_invites_failure, Toast.LENGTH_SHORT).show();
			}
			// Clearing the field stops the pause, resume and destroy handlers from touching a
			// finished task.
			submitInvitesTask = null;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_friends_contacts);
        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        
        listEmailList = (ListView) findViewById(R.id.inviteContacts);

        actionBar.setTitle(R.string.invite_fromContacts_subscreen_title);

        setHomeAction(actionBar);       
        WelneBex.UM.getCurrentUser();
        inflater = LayoutInflater.from(this);
        
        // Run query for contacts
        String[] projection = new String[] {
        		ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.DATA
        };

        ContentResolver cr = getContentResolver();
        // The query runs over email data rows, so a contact with two addresses gives two list
        // rows. Null selection arguments return every such row.
        managedCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection, 
                null,
                null,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY + " ASC"
                );
        
    	// Lets the activity manage the cursor over its lifecycle; onClickedInvite later reads the
    	// same cursor by position.
    	startManagingCursor(managedCursor);

    	listEmailList.setItemsCanFocus(false);
        listEmailList.setAdapter(new CursorAdapter(this, managedCursor) {
        	
            @Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Inflated without a parent, so the row is sized by the list rather than by the
                // layout's own root parameters.
                View view = inflater.inflate(R.layout.invite_contacs_item, null);
                ListViewHolder holder = new ListViewHolder();
                holder.name = (TextView) view.findViewById(R.id.inviteRowName);
                holder.email = (TextView) view.findViewById(R.id.inviteRowEmail);
                view.setTag(holder);
                return view;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
            	ListViewHolder holder = (ListViewHolder) view.getTag();
            	// Column indexes are looked up again on every bind, so the result does not depend
            	// on the projection order.
            	int displayNamesCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY);
            	int emailCol = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

            	String name = cursor.getString(displayNamesCol);
                String email = cursor.getString(emailCol);
                holder.name.setText(name);
                holder.email.setText(email);
            }
        });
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
		// CursorAdapter has stable ids from the _ID column, so an empty array here means no row is
		// checked.
		if (listEmailList.getCheckedItemIds().length == 0) {
			Toast.makeText(this, R.string.invite_fromContacts_subscreen_invite_err1,
					   Toast.LENGTH_SHORT).show();
			return;
		}
		// The array can keep positions that were checked and then unchecked, with value false. For
		// example, checking 2, checking 5 and unchecking 2 leaves keys {2, 5} and values {false,
		// true}, so only row 5's email is sent.
		SparseBooleanArray checkedEmailPositions = listEmailList.getCheckedItemPositions();
		int len = checkedEmailPositions.size();
		
		List<FbFriend> friendEmails = new ArrayList<FbFriend>(len);
		for (int i = 0; i < len; i++) {
			int itemPosition = checkedEmailPositions.keyAt(i);  
			boolean itemChecked = checkedEmailPositions.valueAt(i); 
			
			if(itemChecked) {
				// Moves the shared cursor to the checked position so the email column is read from
				// that row.
				managedCursor.moveToPosition(itemPosition);
				String email  = managedCursor.getString(managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				friendEmails.add(new FbFriend(email));
			}
		}

		submitInvitesTask = new SubmitFriendInvitesTask(this, this);
		submitInvitesTask.execute(friendEmails);
		// Passes the activity's current active state to the new task, since it may be in the
		// background later.
		submitInvitesTask.setIsActive(isActive);
    }
}
