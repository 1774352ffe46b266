/*
 * onCreate builds the action bar and an adapter with no items, and then refresh starts a
 * GetBadgesTask for the current user. asyncTaskCompleted swaps in a new adapter holding the
 * result. Every adapter swap, and onDestroy, clears the old adapter's image cache, and onDestroy
 * also cancels a pending fetch. A row shows the stock badge icon until getImageForUrl has a bitmap
 * for its URL.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Badge;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetBadgesTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

/**
 * Lists the badges the member has earned, as the badge service returns them.
 */
public class Badges extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Badge>> {

	private GetBadgesTask badgesTask;
	private ListView listView;
	private BadgeListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badges);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		addRefreshButton(actionBar);
		actionBar.setTitle("Badges");

		ImageButton infoIcon = (ImageButton) findViewById(R.id.infoimage);
		infoIcon.setImageResource(R.drawable.logo);
		TextView companyNameText = (TextView) findViewById(R.id.ssdotcom);
		companyNameText.setText(ResourceFinder.getResourceId(this, R.string.class, "companyName"));

		listView = (ListView) findViewById(R.id.ListView01);
		// Starts with an adapter given null, replaced once the fetch returns.
		setListViewAdapter(null);

		refresh();
	}

	@Override
	protected void refresh() {
		// One fetch at a time; asyncTaskCompleted clears the field.
		if (badgesTask == null) {
			User user = WelneBex.UM.getCurrentUser();
			badgesTask = new GetBadgesTask(this, this);
			badgesTask.setIsActive(true);
			badgesTask.execute(user);
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<Badge> result, boolean hadError) {
		// Answers from a task that is no longer the current one are dropped.
		if (sender == badgesTask) {
			// On error the rows already shown stay; the field is cleared either way so refresh can
			// start another fetch.
			if (!hadError) {
				setListViewAdapter(result);
			}
			badgesTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled and forgotten.
		if (badgesTask != null) {
			badgesTask.cancelTask();
			badgesTask = null;
		}
		if (adapter != null) {
			adapter.cleanupImageCache();
			adapter = null;
		}
	}

	private void setListViewAdapter(List<Badge> badges) {
		// The old adapter's image cache is cleared before a new adapter replaces it.
		if (adapter != null) {
			adapter.cleanupImageCache();
		}
		adapter = new BadgeListViewAdapter(this);
		adapter.setItems(badges);
		listView.setAdapter(adapter);
	}

	public static class BadgeListViewAdapter extends ListViewBaseAdapter<Badge> {
		public BadgeListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row and its ViewHolder, and inflates only when the list has none
			// to give.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.badge_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.badgeHeader);
				holder.text2 = (TextView) convertView.findViewById(R.id.badgeSubtitle);
				holder.image = (ImageView) convertView.findViewById(R.id.badgeIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Badge badge = getItem(position);
			holder.text.setText(badge.getName());
			holder.text2.setText(badge.getDescription());

			Bitmap image = getImageForUrl(badge.getImageUrl());
			if (image != null) {
				holder.image.setImageBitmap(image);
			} else {
				holder.image.setImageResource(R.drawable.badge);
				downloadImageForListItem(badge.getImageUrl(), position);
			}
			return convertView;
		}
	}
}
