/*
 * Adapts a list of RSS items to an expandable list. Each item is one group showing its title, and
 * that group's single child shows the item's HTML description and author. Rows are inflated from
 * layouts only when the list supplies no recycled view.
 */
package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.ui.embee_pay.R;

public class RssExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Stored as passed in and returned as is by getGroups, and group positions index straight into
	 * it.
	 */
	private List<RssItem> rssFeeds;
	private LayoutInflater inflater;
	private Context context;
	
	public RssExpandableListAdapter(Context cntx, List<RssItem> rssArray) {
		this.context	= cntx;
		rssFeeds		= rssArray;
		inflater		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
    /**
     * Ignores childPosition because each group has exactly one child, which is the group's own
     * item.
     */
    public RssItem getChild(int groupPosition, int childPosition) {
        return rssFeeds.get(groupPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * With one child per group, the list only ever asks for child position 0.
     */
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewGroup view = null;
        if(convertView == null) {
        	view = (ViewGroup)inflater.inflate(R.layout.rss_child_row, null);
        } else {
        	view = (ViewGroup)convertView;
        }
               
        RssItem item = getChild(groupPosition, childPosition);
        
        TextView txtRssDeail = (TextView)view.findViewById(R.id.txtRssDetail);
        TextView txtAuthor	 = (TextView)view.findViewById(R.id.txtAuthor);
        TextView txtUpdated = (TextView)view.findViewById(R.id.txtUpdated);
        
        // The description is parsed as HTML so its markup shows as styled text rather than raw
        // tags.
        txtRssDeail.setText(Html.fromHtml(item.getDescription()));
        txtAuthor.setText("Author: " + item.getAuthor());
        txtUpdated.setText("Updated on: 4/7/012");
        
        return view;
    }

    public RssItem getGroup(int groupPosition) {
        return rssFeeds.get(groupPosition);
    }

    public int getGroupCount() {
        return rssFeeds.size();
    }

    /**
     * Uses the group position as its ID, the same scheme getChildId uses for children.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    	ViewGroup view = null;
        if(convertView == null) {
        	view = (ViewGroup)inflater.inflate(R.layout.rss_group_row, null);
        } else {
        	view = (ViewGroup)convertView;
        }
        
        TextView txtTitle = (TextView)view.findViewById(R.id.row_name);
        txtTitle.setText(getGroup(groupPosition).getTitle());
        
        return view;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public boolean hasStableIds() {
        return true;
    }
    
    public List<RssItem> getGroups() {
    	return this.rssFeeds;
    }
	
}
