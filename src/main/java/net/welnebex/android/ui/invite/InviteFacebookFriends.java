/*
 * Invites Facebook friends in a fixed chain of calls. onCreate starts authentication, authorized
 * then requests the friend list, and gotFriendList stores the list and builds the adapter. The
 * user checks rows or the check-all box, pages between the friend list panel and the message
 * panel, and presses invite. That posts the message for the selected friends through
 * FacebookHelper. batchPosted then submits the posted friends through SubmitFriendInvitesTask, and
 * the screen closes when that task succeeds.
 */
package net.welnebex.android.ui.invite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.FacebookHelper;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.service.SubmitFriendInvitesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

/*
 * Invite Friend from Facebook.
 */
public class InviteFacebookFriends extends WelneBexActivity implements FacebookHelper.FacebookHelperCallback {
	private static final String TAG = "Invite FB Friends";
	private FacebookHelper facebookHelper;
	private ListView friendList;
	private EditText fbMessage;
	private CheckBox chkAllFriends;
	private FriendsListViewAdapter adapter;
	private ViewGroup pnlFriendsList;
	private ViewGroup pnlFbMessage;
	/**
	 * Rebuilt on each invite click from the selected flags in allFriends.
	 */
	private ArrayList<FbFriend> selectedFriends;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_facebook_friends);

		fbMessage = (EditText) findViewById(R.id.fbMessage);
		friendList = (ListView) findViewById(R.id.lstFriends);
		chkAllFriends = (CheckBox) findViewById(R.id.chkAllFriends);
		pnlFriendsList = (ViewGroup) findViewById(R.id.pnlFriendsList);
		pnlFbMessage = (ViewGroup) findViewById(R.id.pnlFbMessage);

		facebookHelper = new FacebookHelper(this, this);
		chkAllFriends.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The adapter is null until the friend list arrives, so the check-all box has no
				// effect before then.
				if (adapter != null) {
					adapter.changeCheckedOfAll(isChecked);
				}
			}
		});

		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("Invite Friends");
		setHomeAction(actionBar);

		facebookHelper.authenticate();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result to the helper before the base class handles it.
		facebookHelper.authorizeCallback(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClickedInvite(View view) {
		selectedFriends = new ArrayList<FbFriend>();
		// allFriends starts empty, so clicking before the list loads shows the no-selection toast.
		for (FbFriend friend : allFriends) {
			if (friend.isSelected())
				selectedFriends.add(friend);
		}

		if (selectedFriends.size() > 0) {
			// The message text is passed as typed, even when it is empty.
			facebookHelper.sendBatchPost(selectedFriends, fbMessage.getText()
					.toString());
		} else {
			Toast.makeText(this, "Please select friends to send invitation.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * FB Invite Next clicked.
	 */
	public void fbInviteNextClicked(View view) {
		pnlFriendsList.setVisibility(View.GONE);
		pnlFbMessage.setVisibility(View.VISIBLE);
	}

	/**
	 * FB Invite Prev clicked.
	 */
	public void fbInvitePrevClicked(View view) {
		pnlFbMessage.setVisibility(View.GONE);
		pnlFriendsList.setVisibility(View.VISIBLE);
	}

	/**
	 * On back pressed.
	 */
	@Override
	public void onBackPressed() {
		// Back from the message panel returns to the friend list instead of leaving the screen.
		if (pnlFbMessage.getVisibility() == View.VISIBLE) {
			pnlFbMessage.setVisibility(View.GONE);
			pnlFriendsList.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	private void cleanupAdapter() {
		if (adapter != null) {
			// Releases the old adapter's cached images before it is replaced.
			adapter.cleanupImageCache();
			adapter = null;
		}
	}

	private void setListViewAdapter(List<FbFriend> items) {
		cleanupAdapter();
		adapter = new FriendsListViewAdapter(this);
		if (items != null) {
			adapter.setItems(items);
		}
		friendList.setAdapter(adapter);
	}

	/**
	 * gotFriendList assigns the same list to this field and to the adapter, so onClickedInvite
	 * reads the same FbFriend objects whose selected flags the rows set.
	 */
	List<FbFriend> allFriends = new ArrayList<FbFriend>();

	@Override
	public void gotFriendList(List<FbFriend> friends, String errorMessage) {
		// On error the earlier list and adapter stay as they were; the progress shown in
		// authorized is hidden in both cases.
		if (Utils.stringIsNullOrEmpty(errorMessage)) {
			allFriends = friends;
			setListViewAdapter(friends);
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
		showTaskRunningProgress(false, "");
	}

	@Override
	public void authorized(String user, String errorMessage) {
		if (Utils.stringIsNullOrEmpty(errorMessage)) {
			showTaskRunningProgress(true, getString(R.string.getting_friends_list));
			facebookHelper.startGettingFriendList();
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void batchPosted(List<FbFriend> postedFriends, String errorMessage) {
		if (Utils.stringIsNullOrEmpty(errorMessage)) {
			Toast.makeText(this, String.format("Message posted on wall of %d friend(s).", postedFriends.size()), Toast.LENGTH_SHORT)
					.show();
			// The task is not kept in a field, so pause, resume and destroy never reach it. On
			// error the screen stays open and no toast is shown.
			SubmitFriendInvitesTask submitInvitesTask = new SubmitFriendInvitesTask(this, new WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>() {

				@Override
				public void asyncTaskCompleted(Object sender, Void result, boolean hasError) {
					if (!hasError) {
						finish();
					}
				}
			});
			submitInvitesTask.execute(postedFriends);
			submitInvitesTask.setIsActive(isActive);
		} else {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

	public static class FriendsListViewAdapter extends ListViewBaseAdapter<FbFriend> {
		/**
		 * Keyed by friend id: each friend's row is built once and reused, and convertView is
		 * ignored. Friends with equal ids would share one row.
		 */
		private HashMap<Long, View> itemViews = new HashMap<Long, View>();

		public FriendsListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public void setItems(List<FbFriend> items) {
			super.setItems(items);
			// Cleared when the items change, so rows built for the previous list are not reused.
			itemViews.clear();
		}

		/**
		 * Every friend's selected flag is set, including friends never scrolled into view, whose
		 * rows take the flag when built. The rows already built are checked to match.
		 */
		public void changeCheckedOfAll(boolean checked) {
			for (int i = 0; i < getCount(); i++) {
				getItem(i).setSelected(checked);
			}
			Collection<View> vs = itemViews.values();
			for (View v : vs) {
				CheckBox chk = (CheckBox) v.findViewById(R.id.chkFriend);
				// setChecked fires each row's own listener, which writes the same flag again.
				chk.setChecked(checked);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FbFriend friend = getItem(position);
			ViewHolder holder;

			View itemView = itemViews.get(friend.getId());
			if (itemView == null) {
				itemView = inflater.inflate(R.layout.friends_list_item, null);
				holder = new ViewHolder();

				CheckBox chk = (CheckBox) itemView.findViewById(R.id.chkFriend);
				// The tag carries the friend, so the listener knows which friend's flag to update.
				chk.setTag(friend);
				// The initial state is set before the listener is attached, so it triggers no
				// callback.
				chk.setChecked(friend.isSelected());
				chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						FbFriend selected = (FbFriend) buttonView.getTag();
						selected.setSelected(isChecked);
					}
				});
				itemViews.put(friend.getId(), itemView);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			// The holder's views are looked up again on every call, including for cached rows.
			holder.text = (TextView) itemView.findViewById(R.id.rewardHeader);
			holder.image = (ImageView) itemView.findViewById(R.id.rewardIcon);

			itemView.setTag(holder);

			holder.text.setText(friend.getName());
			String imageUrl = friend.getPicture();
			// The picture is requested from the image cache each time the row is shown.
			ImageCacheGeneral.getInstance(getContext()).startDownload(imageUrl, holder.image);

			return itemView;
		}
	}
}
