/*
 * Reads a Panel from the application-wide parameter store and fills a header, an HTML subtitle, a
 * logo and a list of links. Tapping a link opens its URL in a viewing activity. Public panels also
 * get an action-bar button that runs a JoinPanelTask through a handler holding the activity
 * weakly, and a successful join finishes with RESULT_OK. onPause stores the panel again under its
 * key while the activity lives on and removes it once the activity is finishing. onDestroy cancels
 * image downloads, the adapter's cache and any join task.
 */
package net.welnebex.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.lang.ref.WeakReference;
import java.util.List;

import net.welnebex.android.Constants;
import net.welnebex.android.ImageCache;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Link;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.service.JoinPanelTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

/**
 * Detail view for a Panel.  The panel is looked up by the key that the
 * starting activity passes in as an intent extra.
 */
public class PanelDetail extends WelneBexActivity implements ImageCache.ImageDownloadCompletedListener{
	private PanelLinksListAdapter adapter;
	private ImageCache imageCache;
	private ListView listView;
	private Panel panel;
	/**
	 * Created in onCreate and cancelled and cleared in cleanup.
	 */
	private JoinPanelTaskCallbackHandler joinPanelHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// create the image cache with this as callback
		imageCache = new ImageCache(this);
		joinPanelHandler = new JoinPanelTaskCallbackHandler(this);
		
		// Get the panel stored under the key passed in the intent
		String key = this.getIntent().getExtras().getString(Constants.PANEL_INTENT_PARAM_KEY);
		// Null when nothing is stored under the key.
		panel = (Panel) WelneBex.getIntentParameter(key);
		
		setContentView(R.layout.panel_detail);
		
		// Without a panel, the layout stays empty, with no action, adapter or click listener set.
		if (panel != null){
			// Set the heading text
			TextView header = (TextView)findViewById(R.id.detailHeader);
			header.setText(panel.getTitle());
			
			// Set the subtitle text
			TextView subTitle = (TextView)findViewById(R.id.detailSubtitle);
			// The subtitle is parsed as HTML markup rather than shown as plain text.
			subTitle.setText(Html.fromHtml(panel.getSubtitle()));
			
			ImageView detailIcon = (ImageView) findViewById(R.id.detailIcon);
			ImageCacheGeneral.getInstance(PanelDetail.this).startDownload(panel.getPanelDetailsLogo(),detailIcon);
			
			// Get the links list view
			listView = (ListView)findViewById(R.id.ListView01);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar);
			setHomeAction(actionBar);
			if (panel.getIsPublic() == true){
			    // The handler is the action's tag and is read back with getTag, so the button
			    // calls joinPanel on this activity's handler.
			    actionBar.addAction(new WelneBexAction(joinPanelHandler, R.drawable.join){				
				    @Override
				    public void performAction(View view) {
				    	JoinPanelTaskCallbackHandler handler = (JoinPanelTaskCallbackHandler)getTag();
				    	handler.joinPanel();				
				   }				
			    });				
			}			

			// set the list adapter
			setListViewAdapter(panel.getLinks());
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Link link = (Link) parent.getAdapter().getItem(position);
					// Links with a null or empty URL do nothing when tapped.
					if (!Utils.stringIsNullOrEmpty(link.getUrl())){
						Uri uri = Uri.parse(link.getUrl());
		
		                if (uri != null) {
		                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                    try {
		                        startActivity(intent);
		                    }
		                    catch (ActivityNotFoundException e) {
		    					Toast.makeText(
		    							parent.getContext(), 
		    							parent.getContext().getString(R.string.error_failed_to_view_url),
		    							Toast.LENGTH_SHORT).show();
		                    }
		                }
					}
			    }
			});
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		cleanup();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();	
		String key=this.getIntent().getExtras().getString(Constants.PANEL_INTENT_PARAM_KEY);		

		if (!Utils.stringIsNullOrEmpty(key)){
			
			// While the activity lives on, the panel is stored again so a later onCreate can find
			// it. When it is finishing, the entry is removed so the store drops it.
			if (!isFinishing()){
		    	WelneBex.setIntentParameter(key, panel);
			}else{
				WelneBex.removeIntentParameter(key);		
			}
		}
	}
	

	/**
	 * Each field is nulled after cleanup, so a repeated call does nothing.
	 */
	private void cleanup(){
		if (imageCache != null){
			imageCache.cancelDownloads();
	        imageCache = null;
		}
		
		cleanupAdapter();
		
		if(joinPanelHandler != null){
			joinPanelHandler.cancel();
			joinPanelHandler = null;
		}
	}
	
	private void cleanupAdapter(){
		if (adapter != null){
			adapter.cleanupImageCache();
			adapter = null;
		}
	}
	
	/**
	 * Any previous adapter's image cache is cleaned before it is replaced. With null items, the
	 * list is shown with an adapter that has no items set.
	 */
	private void setListViewAdapter(List<Link> items){
		cleanupAdapter();
		
		adapter = new PanelLinksListAdapter(this);
		if (items != null){
			adapter.setItems(items);
		}
		listView.setAdapter(adapter);
		
	}


	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image) {
		// Every downloaded image is put on the detail icon, whatever its url or indexes.
		ImageView iv = (ImageView) findViewById(R.id.detailIcon);
		iv.setImageBitmap(image);
	}
	
	public static class PanelLinksListAdapter extends ListViewBaseAdapter<Link> {

		public PanelLinksListAdapter(Context context) {
			super(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	
			// New rows are inflated once and get a ViewHolder tag. Recycled rows reuse the tagged
			// holder, so findViewById runs only on inflation.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.panel_list_item, null);		
				
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.panelHeader);
		        holder.text2 = (TextView) convertView.findViewById(R.id.panelSubtitle);
		        holder.image = (ImageView) convertView.findViewById(R.id.panelIcon);

		        convertView.setTag(holder);
			} else {
		        holder = (ViewHolder) convertView.getTag();
			}	
	
			Link link = getItem(position);
		
		    holder.text.setText(link.getTitle());
		    holder.text2.setText(link.getSubtitle());
		    String imageUrl = link.getImageURL();
	
		    Bitmap image = getImageForUrl(imageUrl);
		    if (image != null) {
		        holder.image.setImageBitmap(image);
		    }
		    else {
		       // The recycled row's old bitmap is cleared before this position's image is
		       // requested. Otherwise the previous item's picture would show until the download
		       // ends.
		       holder.image.setImageBitmap(null);
		       downloadImageForListItem(imageUrl, position);
		    }
			return convertView;
		}
	}	

	private static class JoinPanelTaskCallbackHandler implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>
	{
		/**
		 * A weak reference, so the pending task's handler does not keep the activity alive.
		 */
		private WeakReference<PanelDetail> activity;
		private JoinPanelTask joinPanelAsyncTask;

		public JoinPanelTaskCallbackHandler(PanelDetail activity){
			this.activity = new WeakReference<PanelDetail>(activity);
		}

		public void joinPanel(){
			// Only one join runs at a time, and taps while a task is pending are ignored.
			if (joinPanelAsyncTask == null)
			{
			   joinPanelAsyncTask = new JoinPanelTask(activity.get(), this,null, activity.get().panel.getId());
			   setActive(true);	
	           // The current user is the task's single parameter.
	           User user = WelneBex.UM.getCurrentUser();
			   joinPanelAsyncTask.execute(new User[]{user});		   		
			}
		}
		
		private void setActive(boolean active)
		{
			if (joinPanelAsyncTask != null)
			{
				joinPanelAsyncTask.setIsActive(active);
			}			
		}
		
		public void cancel()
		{
			if (joinPanelAsyncTask != null)
			{
				joinPanelAsyncTask.cancelTask();
				// Clearing the reference makes any later completion from the cancelled task fail
				// the sender check.
				joinPanelAsyncTask = null;
			}
		}
		

	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
	   // Only the current task's completion is handled. A successful join shows the success toast
	   // and then finishes the activity with RESULT_OK; a refused one leaves the task's error toast.
	   if (sender.equals(joinPanelAsyncTask)){
	      // Cleared before the error check, so the join button can start a new attempt after a
	      // refusal.
	      joinPanelAsyncTask = null;
	      if (hadError) return;

		   	Toast toast=Toast.makeText(activity.get(), R.string.success_joining_public_community, Toast.LENGTH_SHORT);
		    toast.setGravity(Gravity.CENTER_VERTICAL, 0,0);
		    toast.show();		      
	      // RESULT_OK is returned to the activity that started this screen.
	      activity.get().setResult(RESULT_OK);
	      activity.get().finish();
	   }
	}		
	}
}
