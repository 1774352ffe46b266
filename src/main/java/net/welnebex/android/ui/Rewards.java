/*
 * Lists rewards for the current user. onCreate builds the action bar, installs an empty adapter
 * and starts a GetRewardsTask, whose result replaces the adapter. Tapping a row stores that Reward
 * via WelneBex.setIntentParameter and opens RewardDetail for a result. RESULT_OK from there, or
 * the Refresh menu item, reloads through refreshRewards. The task is active while resumed,
 * inactive while paused and cancelled on destroy, and each adapter's image cache is cleaned before
 * the adapter is dropped.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.Constants;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Reward;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetRewardsTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTaskStatus;
import net.welnebex.android.ui.embee_pay.R;

public class Rewards extends WelneBexActivity 
	implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Reward>> 
{
	
	/**
	 * Current fetch task, or null; completions from any other sender are ignored.
	 */
	private GetRewardsTask getRewardsTask;
	private ListView listView;
	private RewardListViewAdapter adapter;
	/**
	 * Request code for RewardDetail; RESULT_OK from it means a reward was redeemed.
	 */
	public static final int REDEEM_REWARD_REQUEST = 1;

	@Override
	public void asyncTaskCompleted(Object sender, List<Reward> result, boolean hadError) 
	{
		if (sender == getRewardsTask)
		{
			if (hadError == false)
			{
				// On error the list keeps whatever it showed before.
				setListViewAdapter(result);
			}
			getRewardsTask = null;					
		}		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rewards);
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
			
		// The resource is looked up by name, and the case-insensitive compare means "false" or
		// "FALSE" adds the badges button; any other value leaves it out.
		int disableBadgeId = ResourceFinder.getResourceId(this, R.string.class, "disable_badge_farm");		
		String disableBadge  =this.getString(disableBadgeId);  
		if("false".equalsIgnoreCase(disableBadge))
			addBadgesButton(actionBar);		
	    addInviteButton(actionBar);
	    addShopButton(actionBar);
	    addStoreLocatorButton(actionBar);
	    addRefreshButton(actionBar);

	    setHomeAction(actionBar);
		actionBar.setTitle(R.string.rewards);
				
		// An empty adapter is set first so the list has one before the first fetch completes.
		setListViewAdapter(null);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{		
				Adapter listAdapter = parent.getAdapter();
				Reward reward = (Reward)listAdapter.getItem(position);
				
				Intent myIntent = new Intent(view.getContext(), RewardDetail.class);
				// Only the key travels in the intent; RewardDetail looks the reward up with it and
				// removes the entry when it finishes.
				String key = WelneBex.setIntentParameter(reward);
				myIntent.putExtra(Constants.REWARD_INTENT_PARAM_KEY, key);
				startActivityForResult(myIntent, REDEEM_REWARD_REQUEST);
			}
		});
	
		refresh();	
	}

	/**
	 * Unlike refreshRewards, this starts a new task without checking or cancelling the current
	 * one; the replaced task's result then fails the sender check.
	 */
	@Override
	protected void refresh() {	
		
		User user = WelneBex.UM.getCurrentUser();
		getRewardsTask = new GetRewardsTask(this, this);
		getRewardsTask.setIsActive(true);			
		getRewardsTask.execute(user);		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();		
		if (getRewardsTask != null)
		{
			getRewardsTask.cancelTask();
			getRewardsTask = null;
		}
		cleanupAdapter();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REDEEM_REWARD_REQUEST)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// A successful redemption reloads the list; the point total is refreshed by
				// onResume.
				refreshRewards();
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume(); 
		
		// reactivate the rewards task if one is running
		if (getRewardsTask != null)
		{
			getRewardsTask.setIsActive(true);
		}

		// get earned points from currentUser.
		User user = WelneBex.UM.getCurrentUser();

		// set display string based on earned points.
		TextView pointTotal = (TextView) findViewById(R.id.pointTotal);
		// Read from the current user on every resume, so the total updates after returning from a
		// redemption.
		pointTotal.setText(user.getRewardsTotalDisplayString());

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (getRewardsTask != null)
		{
			getRewardsTask.setIsActive(false);
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		menu.add(R.string.menu_refresh).setIcon(R.drawable.refresh);					
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The refresh item was added without an id, so it is matched by comparing its title with
		// the string resource.
		if (item.getTitle().toString().equals(getString(R.string.menu_refresh)))
		{
			refreshRewards();
		}
		return super.onOptionsItemSelected(item);
	}

	private void cleanupAdapter()
	{
		if (adapter != null)
		{
			adapter.cleanupImageCache();
			adapter = null;			
		}				
	}
	
	private void setListViewAdapter(List<Reward> rewards)
	{
		// The old adapter's image cache is cleaned before a new adapter replaces it.
		cleanupAdapter();
		
		adapter = new RewardListViewAdapter(this);
		
		if (rewards != null)
		{
			adapter.setItems(rewards);
		}
		
		listView.setAdapter(adapter);	
	}
	
	private void refreshRewards()
	{
		// A task still loading is left alone and the call returns. A task in any other state is
		// cancelled and replaced.
		if (getRewardsTask != null)
		{
			if (getRewardsTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading)
			{
				// task in progress
				return;
			}
			else
			{
				getRewardsTask.cancelTask();
				getRewardsTask = null;
			}
		}

		getRewardsTask = new GetRewardsTask(this, this);
		// The new task takes the inherited isActive field rather than true, so a refresh begun
		// while paused starts inactive.
		getRewardsTask.setIsActive(isActive);

		User loggedInUser = WelneBex.UM.getCurrentUser();
		getRewardsTask.execute(loggedInUser);
	}

	/**
	 * Builds reward rows from the inherited item list, showing cached images or requesting
	 * downloads per position.
	 */
	public static class RewardListViewAdapter extends ListViewBaseAdapter<Reward>
	{
		public RewardListViewAdapter(Context context)
		{
			super(context);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;

			// A new row is inflated when no recycled view is given; otherwise its ViewHolder comes
			// from the tag, though the view lookups are redone each time.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.reward_list_item, null);							
				holder = new ViewHolder();
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.text = (TextView)convertView.findViewById(R.id.rewardHeader);
			holder.text2 = (TextView)convertView.findViewById(R.id.rewardSubtitle);
			holder.image  = (ImageView)convertView.findViewById(R.id.rewardIcon);

			convertView.setTag(holder);

			Reward reward = getItem(position);

			holder.text.setText(reward.getDisplayTitle());
			holder.text2.setText(reward.getDisplayDetails());
			
			String imageUrl = reward.getImageURL();
			Bitmap image = this.getImageForUrl(imageUrl);
				
			// A cached bitmap is shown directly. Otherwise the image is cleared, so a recycled row
			// does not keep the previous reward's picture, and a download is requested for this
			// position.
			if (image != null)
			{
				holder.image.setImageBitmap(image);
			}
			else
			{
				holder.image.setImageBitmap(null);
				downloadImageForListItem(imageUrl, position);			
			}

			return convertView;
		}
	}
}
