/*
 * Shows one reward passed in by key. The key from the intent extras fetches the Reward that
 * WelneBex stored, fills the title and HTML content, and starts an ImageCache download of the
 * large image. Redeem disables its button and runs RedeemRewardTask with the current user and the
 * reward. Success shows a toast, returns RESULT_OK and finishes, while failure re-enables the
 * button. onPause stores the reward again under the same key while the screen lives on, and
 * removes it once finishing.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.welnebex.android.Constants;
import net.welnebex.android.ImageCache;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Reward;
import net.welnebex.android.service.RedeemRewardTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class RewardDetail extends WelneBexActivity 
	implements ImageCache.ImageDownloadCompletedListener, WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>
{	
	private ImageCache imageCache;
	private Reward reward;
	private RedeemRewardTask asyncTask;

	/**
	 * Only one download is started, so any delivered bitmap goes into the detail icon.
	 */
	@Override
	public void imageDownloaded(String url, List<Long> indexes, Bitmap image)
	{
		ImageView iv = (ImageView)findViewById(R.id.detailIcon);
		iv.setImageBitmap(image);
	}
	
	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) 
	{
		// The RESULT_OK set here is what makes the rewards list reload.
		if (hadError == false)
		{
			Toast toast = Toast.makeText(this, R.string.reward_redeem_successful, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			
			setResult(Activity.RESULT_OK);
			finish();
		}
		else
		{
			// Re-enabled so the user can retry after a failed redemption.
			Button redeemButton = (Button)findViewById(R.id.redeemButton);
			redeemButton.setEnabled(true);
		}
		
		asyncTask = null;
		
	}
	
	public void onRedeemButtonClicked(View view) 
	{
		if (reward != null)
		{
			Button redeemButton = (Button)findViewById(R.id.redeemButton);
			redeemButton.setEnabled(false);
			
			// Task parameters in order: the current user, then the reward.
			List<Object> params = new ArrayList<Object>();
			params.add(WelneBex.UM.getCurrentUser());
			params.add(reward);
		
			// Any earlier redemption task is cancelled before it is replaced.
			cleanupAsyncTask();
			
			asyncTask  = new RedeemRewardTask(this, this);
			asyncTask.setIsActive(true);
			asyncTask.execute(params);				
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		imageCache = new ImageCache(this);
									
		// The extras and key are required; the reward fetched here is used right away for the
		// header and content.
		String key = getIntent().getExtras().getString(Constants.REWARD_INTENT_PARAM_KEY);
		reward = (Reward)WelneBex.getIntentParameter(key);
		
		
		setContentView(R.layout.reward_detail);
		
		TextView header = (TextView)findViewById(R.id.detailHeader);
		header.setText(reward.getTitle());
		
		TextView subTitle = (TextView)findViewById(R.id.detailSubtitle);
		// Reward content is rendered as HTML markup.
		subTitle.setText(Html.fromHtml(reward.getContent()));
		
		Button rewardButton = (Button)findViewById(R.id.redeemButton);
		rewardButton.requestFocus();
		
		imageCache.startDownload(reward.getLargeImageURL(), 0);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);			
		setHomeAction(actionBar);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		cleanup();
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		String key  = this.getIntent().getExtras().getString(Constants.REWARD_INTENT_PARAM_KEY);
		// The key must be present; the assertion fails on an empty or missing key.
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(key));
		
		if (Utils.stringIsNullOrEmpty(key) == false)
		{		
			// While not finishing, the reward is stored again so a later onCreate with the same
			// intent key can still find it. On finishing, the entry is removed.
			if (this.isFinishing() == false)
			{
				WelneBex.setIntentParameter(key, reward);			
			}
			else
			{
				WelneBex.removeIntentParameter(key);
			}
		}
	}
	
	private void cleanup()
	{
		if (imageCache != null)
		{
			imageCache.cancelDownloads();
			imageCache = null;
		}
		
		cleanupAsyncTask();
	}
	private void cleanupAsyncTask()
	{
		if (asyncTask != null)
		{
			asyncTask.cancelTask();
			asyncTask = null;
		}
	}
}
