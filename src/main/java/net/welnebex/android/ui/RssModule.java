/*
 * Lists RSS feed items for the current user and opens the tapped one in RssDetail. refresh starts
 * a GetRssFeedsTask, and when there is no error asyncTaskCompleted installs a RssListAdapter over
 * the result. On a tap, the adapter's items are stored as RssItem's static feed list before the
 * detail screen starts. This keeps the index passed in the intent pointing into that same list.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.service.GetRssFeedsTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class RssModule extends WelneBexActivity implements AdapterView.OnItemClickListener, WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<RssItem>>, ExpandableListView.OnChildClickListener {
	private ListView lstRssItems;
	private GetRssFeedsTask getRssFeedsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_module);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("News");
		addShopButton(actionBar);
		addStoreLocatorButton(actionBar);
		addRefreshButton(actionBar);

		setHomeAction(actionBar);

		lstRssItems = (ListView)findViewById(R.id.lstRssItems);
		lstRssItems.setOnItemClickListener(this);

		refresh();
	}

	@Override
	protected void refresh() {
		// At most one fetch runs at a time; a refresh made while a task is pending is ignored
		// until the completion callback clears the field.
		if (getRssFeedsTask == null) {
			User user = WelneBex.UM.getCurrentUser();
			getRssFeedsTask = new GetRssFeedsTask(this, this);
			getRssFeedsTask.setIsActive(true);
			getRssFeedsTask.execute(user);
		}
	}

	public void asyncTaskCompleted(Object sender, List<RssItem> result, boolean hadError) {
		// Callbacks from any task other than the current one are ignored.
		if (sender == getRssFeedsTask) {
			if (!hadError) {
				ListAdapter adpt = new RssListAdapter(this, result);
				// On error this is skipped, so any earlier adapter stays in place.
				lstRssItems.setAdapter(adpt);
			}
			// Cleared after both success and failure so the next refresh can start a new task.
			getRssFeedsTask = null;
		}
	}

	public void onItemClick(AdapterView<?> lst, View view, int index, long id) {
			Intent i = new Intent(this, RssDetail.class);

			RssListAdapter adpt = (RssListAdapter) lst.getAdapter();
			// Must happen before startActivity, because RssDetail builds its pages from this
			// static list in its onCreate.
			RssItem.setRssFeedList(adpt.getItems());

			i.putExtra(RssDetail.EXTRA_RSS_ITEM_INDEX, index);
			startActivity(i);
	}

	/**
	 * Returns false, leaving child clicks unhandled.
	 */
	public boolean onChildClick(ExpandableListView lst, View v, int groupPosition, int childPosition, long id) {
		return false;
	}

	public static class RssListAdapter extends ListViewBaseAdapter<RssItem> {
		private Context context;
		private BitmapDrawable bitmapDrawable;

		public RssListAdapter(Context context, List<RssItem> items) {
			super(context);

			this.context=context;

			// The odd-row bitmap is decoded once per adapter, and the same drawable is shared by
			// every row that shows it.
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.rss_item_bg_odd);
			bitmapDrawable = new BitmapDrawable(bmp);
			// The net effect is that tiles repeat horizontally and mirror vertically.
			bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
			bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);

			setItems(items);
		}

	    public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup listItemView;

			if (convertView == null) { // Not reusing an old View
				listItemView = (ViewGroup) inflater.inflate(R.layout.rss_feed_item, null);
			} else { // Reusing old View
				listItemView = (ViewGroup)convertView;
			}

			TextView txtRssItemTitle = (TextView)listItemView.findViewById(R.id.txtRssItemTitle);
			TextView txtRssItemInfo = (TextView)listItemView.findViewById(R.id.txtRssItemInfo);
			TextView txtRssItemDesc = (TextView)listItemView.findViewById(R.id.txtRssItemDesc);
			ImageView bgImage = (ImageView)listItemView.findViewById(R.id.imgListBg);

			txtRssItemDesc.setMaxLines(4);

			txtRssItemTitle.setText(getItem(position).getTitle());
			// Strip HTML tags from the description
			String desc = getItem(position).getDescription().replaceAll("\\<[^>]*>","");
			// The pattern removes each run from '<' to the next '>', so "<p>Hi <b>there</b></p>"
			// becomes "Hi there"; entities such as &amp; are left unchanged.
			txtRssItemDesc.setText(desc);

			String subTitle = String.format("Posted by: %s", getItem(position).getAuthor());
			txtRssItemInfo.setText(subTitle);

			// Rows alternate. Position 0 gives (0+1)%2 = 1 and gets the tile; position 1 gives 0
			// and gets none. Clearing the drawable explicitly matters because a recycled row may
			// still hold the tile from its earlier position.
			if((position+1)%2==0)
				bgImage.setImageDrawable(null);
			else
				bgImage.setImageDrawable(bitmapDrawable);


			return listItemView;
	    }
	}
}
