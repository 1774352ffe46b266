/*
 * Posts a comment on a diary topic for a user and returns the comment list parsed from the
 * server's reply. doInBackground waits for the location service and builds a JSON payload with the
 * member ID, comment text and topic ID. When a real fix is present it adds the geocoded country
 * and locality plus the raw coordinates, then POSTs the payload through RestRequest. Success is
 * judged by the base class's checkNoErrors; handleSuccess and handleError do nothing.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitNewDiaryComment extends WelneBexAsyncTask<Object, Integer, List<DiaryComment>> {

	private static final String TAG = "SubmitNewDiary";

	private static final String POST_DIARY_COMMENT_METHOD_NAME = "surveyanalytics.welnebex.postDiaryFeedComment";

	private static final String TEXT = "text";
	private static final String TOPIC_ID = "topicID";
	private static final String LOCATION = "location";
	private static final String COUNTRY_CODE = "countryCode";
	private static final String LAT = "latitude";
	private static final String LONG = "longitude";
	private static final String ACCURACY = "accuracy";
	
	private LocationService locationService;

	
	public SubmitNewDiaryComment(Context context, LocationService locationService, IWelneBexAsyncTaskListener<List<DiaryComment>> handler) {
		super(context, handler);
		this.locationService = locationService;
	}

	@Override
	protected List<DiaryComment> doInBackground(Object... params) {
		// Expected order is User, Integer topic ID, String text; a null topic ID fails on
		// unboxing, and a wrong type fails with ClassCastException.
		User user = (User) params[0];
		int topicId = (Integer) params[1];
		String text = (String) params[2];

		// wait until the location service fills in a location
		Location loc = new Location("FakeWelneBexProvider");
		// Without a location service loc keeps the placeholder provider and the location fields
		// are left out; otherwise this polls every 200 ms until a location is given, with no time
		// limit.
		if(locationService != null){
			while(!locationService.getLocation(loc)){
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put(TEXT, text);
			json.put(TOPIC_ID, topicId);
			// Location fields are added only once the provider differs from the placeholder name;
			// a geocoder IOException drops country and locality but keeps the coordinates.
			if (!"FakeWelneBexProvider".equals(loc.getProvider())) {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {
					List<Address> addresses = geocoder.getFromLocation(
							loc.getLatitude(), loc.getLongitude(), 1);
					if (null != addresses && addresses.size() > 0) {
						Address address = addresses.get(0);
						json.put(COUNTRY_CODE, address.getCountryCode());
						json.put(LOCATION, address.getLocality());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				json.put(LAT, loc.getLatitude());
				json.put(LONG, loc.getLongitude());
				json.put(ACCURACY, loc.getAccuracy());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			// A JSON failure returns null without sending anything.
			return null;
		}
		String jsonString = json.toString();
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(POST_DIARY_COMMENT_METHOD_NAME);
		RestResult result = request.getData(null);
		List<DiaryComment> diaryComments = null;
		// Null is returned when the request reports an error or the reply lacks a comments array.
		if (checkNoErrors(result)) {
			JSONObject resp = result.getResponse();
			try {
				JSONArray jsonComments = resp.getJSONArray("comments");
				diaryComments = DiaryComment.fromJsonArray(jsonComments);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return diaryComments;
	}
	
	@Override
	protected int getProgressMessageId() {
		return R.string.progress_posting_comment;
	}

	@Override
	protected void handleSuccess(List<DiaryComment> result) {
	}

	@Override
	protected void handleError(List<DiaryComment> result) {
	}
}
