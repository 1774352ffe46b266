/*
 * Lists the surveys stored offline and lets the user submit them. load inflates a fresh layout on
 * every call and fills it with the surveys from SubmitResponseInQue; when there are none, it shows
 * an empty message and hides the list and the button. The submit button starts a
 * SubmitResponseInQue task with this object as its listener, and asyncTaskCompleted reports the
 * outcome in a toast, using the context kept from load. save does nothing.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ExpandableListViewBaseAdapter;
import net.welnebex.android.ui.embee_pay.R;

public class OfflineSurveysProfile implements IProfileEditor, WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {


	/**
	 * Kept from the latest load for the click handler and the completion toasts. It is null until
	 * load runs.
	 */
	private Context context;

	public OfflineSurveysProfile() {
	}

	@Override
	public View load(ViewGroup parentView, Context applicationContext,
                     Profile profile) {
		context = applicationContext;
		LayoutInflater inflater = (LayoutInflater) applicationContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View questionUi = inflater.inflate(R.layout.profile_offline_surveys,
				parentView, false);

		View txtSurveyEmpty = questionUi
				.findViewById(R.id.txtOfflineSurveyEmpty);
		View btnSubmit = questionUi
				.findViewById(R.id.btnSubmitOfflineSurveys);
		ListView lstOfflineSurveys = (ListView) questionUi
				.findViewById(R.id.lstOfflineSurveys);

		// Enable or disable the button depending on the network availability.
		if(Utils.isNetworkAvailable()) {
			btnSubmit.setEnabled(true);
		} else {
			btnSubmit.setEnabled(false);
		}

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checked again at click time, because the network may have changed since load. If
				// the network is gone, the button stays disabled until the next load.
				if (Utils.isNetworkAvailable()) {
					// Only one submission runs at a time; a tap while a task is running shows a
					// toast instead of starting a new task.
					if (!SubmitResponseInQue.isStarted()) {
						SubmitResponseInQue queTask = new SubmitResponseInQue(
								context, OfflineSurveysProfile.this);
						queTask.setIsActive(true);
						queTask.execute();
					} else {
						Toast.makeText(context, "Submission already started.",
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(context, R.string.network_not_available,
							Toast.LENGTH_SHORT).show();
					v.setEnabled(false);
				}
			}
		});

		/* Insert the list of offline surveys into the list */
		List<Survey> surveys = SubmitResponseInQue
				.getOfflineSurveys(applicationContext);
		if (surveys.size() > 0) {
			txtSurveyEmpty.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.VISIBLE);
			lstOfflineSurveys.setVisibility(View.VISIBLE);
			lstOfflineSurveys.setAdapter(new OfflineSurveysAdapter(
					applicationContext, surveys));
		} else {
			txtSurveyEmpty.setVisibility(View.VISIBLE);
			btnSubmit.setVisibility(View.GONE);
			lstOfflineSurveys.setVisibility(View.GONE);
		}

		return questionUi;
	}

	@Override
	public void save(Profile profile) {
	}

	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		// The task's hadError flag decides which message is shown.
		if (!hadError) {
			Toast.makeText(context, "Offline surveys submitted sucessfully.",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "Faild to submit offline surveys.",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Binds a list of Survey objects to rows that show a title, a subtitle and a logo.
	 */
	public static class OfflineSurveysAdapter extends BaseAdapter {

		private LayoutInflater inflator;
		private List<Survey> surveys;
		private Context context;

		public OfflineSurveysAdapter(Context cntx, List<Survey> surveys) {
			context = cntx;
			inflator = (LayoutInflater) cntx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.surveys = surveys;
		}

		@Override
		public int getCount() {
			return surveys.size();
		}

		@Override
		public Survey getItem(int position) {
			return surveys.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are the survey IDs rather than the positions.
			return getItem(position).getSurveyID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ExpandableListViewBaseAdapter.ChildViewHolder holder;

			/*
			 * Below is using the "View Holder" pattern for more efficient
			 * list/grid views.
			 */
			if (convertView == null) {
				v = inflator.inflate(R.layout.profile_offline_surveys_item,
						parent, false);
				holder = new ExpandableListViewBaseAdapter.ChildViewHolder();
				holder.text = (TextView) v
						.findViewById(R.id.surveyHeader);
				holder.text2 = (TextView) v
						.findViewById(R.id.surveySubtitle);
				holder.imageView = (ImageView) v
						.findViewById(R.id.surveyIcon);
				v.setTag(holder);
			} else {
				// Recycled rows carry their holder in the tag, so their children are not looked up
				// again.
				holder = (ExpandableListViewBaseAdapter.ChildViewHolder) v.getTag();
			}
			Survey survey = getItem(position);
			holder.text.setText(survey.getDisplayTitle());
			holder.text2.setText(survey.getDisplaySubtitle());
			final String imageUrl = survey.getLogoURL();
			// The logo download starts on every bind, recycled rows included, with the row's
			// current image view as its target.
			ImageCacheGeneral.getInstance(context).startDownload(imageUrl, holder.imageView);
			return v;
		}
	}

}
