/*
 * Posts a new diary entry for a user to the server and returns the diary feed list parsed from the
 * reply. doInBackground waits for the location service and builds a JSON payload with the member
 * ID, entry text, a fixed title and the device ID. When a real fix is present it adds the geocoded
 * place and the raw coordinates, then POSTs the payload through RestRequest. Success is judged by
 * the base class's checkNoErrors; handleSuccess and handleError do nothing here.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.welnebex.android.WelneBex;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitNewDiary extends WelneBexAsyncTask<Object, Integer, List<DiaryItem>> {

	private static final String TAG = "SubmitNewDiary";

	private static final String POST_DIARY_METHOD_NAME = "surveyanalytics.welnebex.postDiaryFeed";

	private static final String TITLE = "title";
	private static final String FEED_CONTENT = "feedContent";
	private static final String LOCATION = "location";
	private static final String COUNTRY_CODE = "countryCode";
	private static final String LAT = "latitude";
	private static final String LONG = "longitude";
	private static final String ACCURACY = "accuracy";
	private static final String DEVICE_ID = "deviceID";
	
	private LocationService locationService;

	
	public SubmitNewDiary(Context context, LocationService locationService, IWelneBexAsyncTaskListener<List<DiaryItem>> handler) {
		super(context, handler);
		this.locationService = locationService;
	}

	@Override
	protected List<DiaryItem> doInBackground(Object... params) {
		// Callers must pass the User first and the entry text second; any other types fail here
		// with ClassCastException.
		User user = (User) params[0];
		String text = (String) params[1];

		// wait until the location service fills in a location
		Location loc = new Location("FakeWelneBexProvider");
		// With no location service the wait is skipped and loc keeps the placeholder provider, so
		// no location fields are sent. Otherwise polling repeats every 200 ms with no time limit,
		// and an interrupt is only logged before polling goes on.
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
			json.put(FEED_CONTENT, text);
			json.put(TITLE, "N/A");
			json.put(DEVICE_ID, WelneBex.UM.getUuid());
			// Location fields are added only once the provider differs from the placeholder name
			// set above.
			if (!"FakeWelneBexProvider".equals(loc.getProvider())) {
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				try {
					// At most one address is requested; a geocoder IOException is logged and the
					// coordinates below are still sent.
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
			// A JSON failure ends the task with null before any request is made.
			return null;
		}
		String jsonString = json.toString();
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(POST_DIARY_METHOD_NAME);
		RestResult result = request.getData(null);
		List<DiaryItem> diaryItems = null;
		// diaryItems stays null when the request reports an error or the reply has no diaryFeeds
		// array.
		if (checkNoErrors(result)) {
			JSONObject resp = result.getResponse();
			try {
				JSONArray jsonDiaryItems = resp.getJSONArray("diaryFeeds");
				diaryItems = DiaryItem.fromJsonArray(jsonDiaryItems);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return diaryItems;
	}
	
	@Override
	protected int getProgressMessageId() {
		return R.string.adding_new_diary_item;
	}

	@Override
	protected void handleSuccess(List<DiaryItem> result) {
	}

	@Override
	protected void handleError(List<DiaryItem> result) {
	}
}
