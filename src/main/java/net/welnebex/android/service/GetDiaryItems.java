/*
 * Fetches a user's diary feed by posting the panel member ID and parses the response's
 * "diaryFeeds" array into DiaryItem objects. The request runs on the worker thread, and the task
 * then waits two seconds before reading the result. The list is null when checkNoErrors fails or
 * the array can't be read, so callers get null rather than an empty list in those cases.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.List;

import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiaryItems extends
		WelneBexAsyncTask<User, Integer, List<DiaryItem>> {

	private static final String TAG = "GetDiaryTask";

	private static final String GET_DIARY_METHOD_NAME = "surveyanalytics.welnebex.getDiaryFeed";

	public GetDiaryItems(Context context,
			IWelneBexAsyncTaskListener<List<DiaryItem>> handler) {

		super(context, handler);
	}

	@Override
	protected List<DiaryItem> doInBackground(User... params) {
		Log.i(TAG, "GetDiaryTask.doInBackground");
		// Only the first User is used; any extra parameters are ignored.
		User user = params[0];

		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			// A failed put only logs; the request is still sent, without the member ID.
			e.printStackTrace();
		}

		String jsonString = json.toString();

		RestRequest request = new RestRequest();

		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_DIARY_METHOD_NAME);

		RestResult result = request.getData(null);

		try {
			// Delays every result by 2000 ms after the reply has already arrived; an interrupt
			// only logs, and parsing still runs.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		List<DiaryItem> diaryItems = null;

		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();

			try {
				// getJSONArray throws when "diaryFeeds" is missing, and the catch turns that into
				// a null result.
				JSONArray jsonDiaryItems = jsonObj.getJSONArray("diaryFeeds");
				diaryItems = DiaryItem.fromJsonArray(jsonDiaryItems);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return diaryItems;
	}

	/**
	 * Only logs; the list is not used here.
	 */
	@Override
	protected void handleSuccess(List<DiaryItem> diaryItems) {
		Log.i(TAG, "GetRewardsTask.handleSuccess");

	}

	@Override
	protected void handleError(List<DiaryItem> diaryItems) {

	}

	@Override
	protected int getProgressMessageId() {
		return R.string.loading_diary_items;
	}

	// Sample quotes, currently unused
	String[][] tempNotes = {
			{
					"Perfection is achieved, not when there is nothing more to add, but when there is nothing left to take away.",
					"Antoine de Saint-Exupéry" },

			{
					"Courage is not the absence of fear, but rather the judgement that something else is more important than fear.",
					"Ambrose Redmoon" },

			{
					"Watch your thoughts; they become words.\n"
							+ "Watch your words; they become actions.\n"
							+ "Watch your actions; they become habits.\n"
							+ "Watch your habits; they become character.\n"
							+ "Watch your character; it becomes your destiny.",
					"Lao-Tze" },

			{
					"What we think, or what we know, or what we believe is, in the end, of little consequence. The only consequence is what we do.",
					"John Ruskin" },

			{ "Always forgive your enemies; nothing annoys them so much.",
					"Oscar Wilde" },

			{
					"Laughing at our mistakes can lengthen our own life. Laughing at someone else’s can shorten it.",
					"Cullen Hightower" },

			{ "It is the mark of an educated mind to be able to entertain a thought without accepting it.",
					"Aristotle" },

			{ "Asking a working writer what he thinks about critics is like asking a lamppost how it feels about dogs.",
					"Christopher Hampton" },

			{ "Imagination was given to man to compensate him for what he is not, and a sense of humor was provided to console him for what he is.",
					"Oscar Wilde" },

			{ "I’ve gone into hundreds of [fortune-teller's parlors], and have been told thousands of things, but nobody ever told me I was a policewoman getting ready to arrest her.",
					"New York City detective" } };
}
