package net.welnebex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.welnebex.android.ImageCache;

/**
 * Reads groups and children from items, a list of lists, instead of from the maps given to the
 * superclass. Subclasses supply the group and child views.
 */
public class ExpandableListViewBaseAdapter<ItemType> extends SimpleExpandableListAdapter
								 			implements ImageCache.ImageDownloadCompletedListener {
	private List<List<ItemType>> items;
	private ImageCache imageCache;
	
	protected Context mContext;
	protected LayoutInflater inflater;
	
	
	public ExpandableListViewBaseAdapter(Context context,
	                                     List createGroupList,
	                                     int groupRow,
	                                     String[] groupFrom,
	                                     int[] groupTo,
	                                     List createChildList,
	                                     int childRow,
	                                     String[] childFrom,
	                                     int[] childTo ) {
		super(context, createGroupList, groupRow, groupFrom, groupTo,
		      createChildList, childRow, childFrom, childTo );
		
        mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        // The cache reports finished downloads back to this adapter. Every finished image redraws
        // the whole list.
        imageCache = new ImageCache(this);
    }

	@Override
	public void imageDownloaded(String imageUrl, List<Long> indexes,
			Bitmap bitmap) {
		this.notifyDataSetChanged();
	}

	/**
	 * The reference is kept as given. It must be set before counts or items are queried, since
	 * those read items without a null check.
	 */
	public void setItems(List<List<ItemType>> items) {
		this.items = items;
	}

	public List<List<ItemType>> getItems() {
		// Copies only the outer list. The group lists inside are still shared with the adapter.
		return items != null ? new ArrayList<List<ItemType>> (items) : null;
	}

	public ItemType getItem(int groupPosition, int childPosition) {
		return items.get(groupPosition).get(childPosition);
	}

	/**
	 * Indicates whether the child and group IDs are stable across changes to
	 * the underlying data.
	 * 
	 * @return whether or not the same ID always refers to the same object
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		// Child ids depend on the sizes of the earlier groups, so they shift whenever those groups
		// change.
		return false;
	}

	/**
	 * Must be overridden by subclasses that show children.
	 * 
	 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
	 *      android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Assert.assertEquals(false, true);
		return null;
	}

	/**
	 * This method is the getter/accessor for a given child.
	 * 
	 * @return the item at the appropriate group, child coordinate.
	 * @see android.widget.ExpandableListAdapter#getChild(int, int)
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groupPosition).get(childPosition);
	}

	/**
	 * Returns the ID for the given group,child pair: the number of children
	 * in the preceding groups plus the child position.
	 * 
	 * @return long The ID associated with the given group, child coordinate.
	 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Example: with group sizes 3 and 2, getChildId(2, 1) gives 3 + 2 + 1 = 6. The loop runs
		// once per preceding group.
		long grPos = 0;
		for (int i = 0; i < groupPosition; i++) {
			grPos += items.get(i).size();
		}
		return grPos + childPosition;
	}

	/**
	 * Gets the number of children in a specified group.
	 * 
	 * @return Integer The number of children in the specified group.
	 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return items.get(groupPosition).size();
	}

	/**
	 * Returns the list of items in the specified group.
	 * 
	 * @return Object The item list at the specified position
	 * @see android.widget.ExpandableListAdapter#getGroup(int)
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	/**
	 * Gets the number of groups.
	 * 
	 * @return Integer The number of groups.
	 * @see android.widget.ExpandableListAdapter#getGroupCount()
	 */
	@Override
	public int getGroupCount() {
		return items.size();
	}

	/**
	 * 
	 * Gets the group id for a specific group, which is its position.
	 * 
	 * @return long The ID associated with the group at position groupPosition.
	 * @see android.widget.ExpandableListAdapter#getGroupId(int)
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Must be overridden by subclasses that show groups.
	 * 
	 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
	 *      android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Assert.assertEquals(false, true);
		return null;
	}

	/**
	 * Whether or not the Child is selectable. This implementation
	 * returns true.
	 * 
	 * @return boolean True - it is selectable
	 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Afterwards getImageForUrl returns null, while downloadImageForListItem still needs the
	 * cache.
	 */
	public void cleanupImageCache() {
		if (imageCache != null) {
			imageCache.cancelDownloads();
			imageCache = null;
		}
	}

	protected void downloadImageForListItem(String imageUrl, int position) {
		// The list position goes to the cache as the download index.
		imageCache.startDownload(imageUrl, position);
	}

	protected Bitmap getImageForUrl(String imageUrl) {
		Bitmap ret = null;
		if (imageCache != null) {
			ret = imageCache.getImageForUrl(imageUrl);
		}
		return ret;
	}

	static class GroupViewHolder {
		TextView text;
	}

	/**
	 * Holds a row's child views so they are stored on the row with setTag.
	 */
	public static class ChildViewHolder {
		public TextView text;
		public TextView text2;
		public TextView textTimeStamp;
		public ImageView imageView;
	}

}
