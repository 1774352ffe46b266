/*
 * Menu screen for inviting friends: each handler opens one invite route, whether a text invite,
 * the address book, Facebook friends, or a send-mail chooser with prefilled text.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.invite.InviteContacts;
import net.welnebex.android.ui.invite.InviteFacebookFriends;
import net.welnebex.android.ui.invite.InviteTextual;

public class InviteFriends extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Invite Friends");
		setHomeAction(actionBar);
		
		WelneBex.UM.getCurrentUser();


	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void onResume() {
		super.onResume();

	}

	protected void onPause() {
		super.onPause();
	}


	/**
	 * Each handler takes a View, the signature a layout onClick attribute needs, and ignores it.
	 */
	public void onInviteTextual(View target) {
		Intent intent = new Intent(this,InviteTextual.class);		
		startActivity(intent);

	}
	
	public void onInviteAddressBook(View target) {
		Intent intent = new Intent(this,InviteContacts.class);		
		startActivity(intent);
	}	
	public void onInviteDirectly(View target) {
		// ACTION_SEND with text/plain lets any app that sends plain text appear in the chooser,
		// not only mail apps.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
			// The CC, subject and body come from string resources looked up by name through
			// ResourceFinder; EXTRA_CC takes an array, so the single address is wrapped in one.
			emailIntent.putExtra(android.content.Intent.EXTRA_CC,
				   new String [] { 
					   getResources().getString(ResourceFinder.getResourceId(this, R.string.class, "invite_directMail_subscreen_cc"))

				});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(ResourceFinder.getResourceId(this, R.string.class, "invite_directMail_subscreen_subject"))); 
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(ResourceFinder.getResourceId(this, R.string.class, "invite_directMail_subscreen_body")));
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		
	}
	
	public void onInviteFacebookFreinds(View target) {
		Intent intent = new Intent(this,InviteFacebookFriends.class);		
		startActivity(intent);		
	}	


}
