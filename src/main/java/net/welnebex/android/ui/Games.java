/*
 * Lists game links for the current user and opens the URL of a tapped link in WebViewActivity.
 * refresh, which is called from onCreate and overrides the base activity's method, starts a
 * GetGameLinksTask. asyncTaskCompleted ignores callbacks from any task other than the one in
 * gamesTask, builds a new adapter from the result and clears the field. The task's active flag
 * follows the activity: false in onPause and true in onResume, and onDestroy cancels a pending
 * task.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.GameLink;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetGameLinksTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class Games  extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<GameLink>> {
	
	private ActionBar actionBar;
	private ListView listView;
	private GameLinksListViewAdapter adapter;
	/**
	 * Latest fetch; each refresh replaces it, so a callback from an older task fails the sender
	 * check.
	 */
	private GetGameLinksTask gamesTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.games);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction( actionBar );
		addRefreshButton( actionBar );
		
		actionBar.setTitle(R.string.games);
		
		listView = (ListView) findViewById(R.id.lstGameLinks);
		// Add the on click handler.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are GameLink items from the adapter, so the cast gets the clicked link by
				// position.
				GameLink gamelink = (GameLink) parent.getAdapter().getItem(position);
				
				Intent intent = new Intent(view.getContext(), WebViewActivity.class);
				intent.putExtra(WebViewActivity.EXTRA_URL, gamelink.getUrl());
				Games.this.startActivity( intent );
			}
		});
		
		refresh();		
	}


	@Override
	protected void refresh() {
		User user = WelneBex.UM.getCurrentUser();
		// A refresh while a fetch is pending starts a second task and overwrites this field
		// without cancelling the first one.
		gamesTask = new GetGameLinksTask(this, this);
		gamesTask.setIsActive(true);
		gamesTask.execute(user);		
	}


	@Override
	public void asyncTaskCompleted(Object sender, List<GameLink> result, boolean hadError) {
		if (sender == gamesTask) {
			if (!hadError) {
				// On error the list keeps its current adapter and rows.
				setListViewAdapter(result);
			}
			gamesTask = null;
		}		
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( gamesTask != null ) {
			gamesTask.cancelTask();
			gamesTask = null;
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if( gamesTask != null ) {
			gamesTask.setIsActive(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if( gamesTask != null ) {
			gamesTask.setIsActive(false);
		}
	}
	
	private void cleanupAdapter() {
		if ( adapter != null ) {
			adapter.cleanupImageCache();
			adapter = null;
		}
	}
	
	private void setListViewAdapter(List<GameLink> items) {
		// Cancels the old adapter's image downloads before it is replaced.
		cleanupAdapter();
		adapter = new GameLinksListViewAdapter(this);
		// A null result still replaces the old adapter, with a new one whose items are never set.
		if ( items != null ) {
			adapter.setItems(items);
		}
		
		listView.setAdapter(adapter);
	}
	
	public static class GameLinksListViewAdapter extends ListViewBaseAdapter<GameLink> {
		public GameLinksListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// we need to create the view
			ViewHolder holder;
			// A new row gets a new holder and a recycled row reuses the one in its tag; both paths
			// then look up the two TextViews and store the holder on the row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.game_links_list_item, null);

				// Creates a ViewHolder to store references to the two children
				// views we want to bind data to.
				holder = new ViewHolder();
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text = (TextView) convertView.findViewById(R.id.gameLinkHeader);
			holder.text2 = (TextView) convertView.findViewById(R.id.gameLinkSubtitle);

			convertView.setTag(holder);

			GameLink gamelink = this.getItem(position);
			holder.text.setText(gamelink.getTitle());
			holder.text2.setText(gamelink.getSubtitle());

			return convertView;
		}
	}
}
