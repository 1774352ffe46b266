/*
 * Base list adapter whose rows come from its own items list rather than ArrayAdapter's storage,
 * and which fetches row images through an ImageCache. When a download finishes, imageDownloaded
 * calls notifyDataSetChanged, so the list redraws and each subclass's getView can pick up the
 * bitmap through getImageForUrl. Subclasses must supply getView; the base version only fails an
 * assertion.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.welnebex.android.ImageCache;

public class ListViewBaseAdapter<ItemType> extends ArrayAdapter<ItemType> implements ImageCache.ImageDownloadCompletedListener {

	/**
	 * Fields for a subclass's row views, kept so getView can reuse a recycled row without
	 * searching it again.
	 */
	public static class ViewHolder {
 		public TextView text;
 		public TextView text2;
 		public TextView text3;
 		public TextView text4;
 		public ImageView image;
 		public ToggleButton toggleButton;
 		public ImageView image2;		 		
	}
	
	protected LayoutInflater inflater;
	private ImageCache imageCache;
	private List<ItemType>items;
	
	public ListViewBaseAdapter(Context context) {
		// Resource 0 is passed because rows are built in the subclass getView, not from an
		// ArrayAdapter layout.
		super(context, 0);
		inflater = LayoutInflater.from(context);
		imageCache = new ImageCache(this);
	}
	
	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image) {
		// Any finished download redraws every visible row; the url and indexes are not used.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items!=null?items.size():0;
	}
	
	/**
	 * Keeps the caller's list itself, without copying it, and does not notify; callers call
	 * notifyDataSetChanged themselves when needed.
	 */
	public void setItems(List<ItemType> items) {
		this.items = items;
	}
	public List<ItemType> getItems() {
		// Hands back a copy, so changing it does not change the adapter's rows.
		return items!=null?new ArrayList<ItemType>(items):null;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public ItemType getItem(int position) {
		// Needs setItems to have been called, since it reads the list without a null check.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, which is why hasStableIds returns false.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Assert.assertEquals(false, true); //This method should be overriden by anyone who uses this 
		return null;
	}

	public void cleanupImageCache() {
		if (imageCache != null) {
			// Stops pending downloads and drops the cache; afterwards getImageForUrl returns null,
			// and downloadImageForListItem must not be called.
			imageCache.cancelDownloads();
			imageCache = null;
		}
	}

	protected void downloadImageForListItem(String url, int index) {
		imageCache.startDownload(url, index);
	}

	protected Bitmap getImageForUrl(String url) {
		Bitmap bitmap = null;
		if (imageCache != null) bitmap = imageCache.getImageForUrl(url);
		return bitmap;
	}


	
}
