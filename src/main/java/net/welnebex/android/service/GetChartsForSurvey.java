/*
 * Requests the charts for one survey on behalf of a user and builds an SP_Chart from the
 * response's "charts" array. The survey is fixed at construction, while the user arrives as the
 * task parameter. The result is null whenever the chart could not be built.
 */
package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.model.SP_Chart;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GetChartsForSurvey extends WelneBexAsyncTask<User, Integer, SP_Chart> {
	
	private static final String TAG = "GetChartsForSurvey";
	
	private static final String GET_CHARTS_METHOD_NAME = "surveyanalytics.welnebex.chartsForSurvey";
	
	private static final String TOPICS_KEY = "topics";
	
	private Survey survey;

	public GetChartsForSurvey(Context context, Survey survey, 
			IWelneBexAsyncTaskListener<SP_Chart> handler) {
		super(context, handler);
		this.survey = survey;
	}

	@Override
	protected SP_Chart doInBackground(User... params) {
		User user = params[0];
		SP_Chart chart = null;
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("surveyID",survey.getSurveyID());
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns before any request is sent when the payload can't be built.
			return chart;
		}
		
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_CHARTS_METHOD_NAME);
		
		RestResult result = request.getData(null);
		
		// When checkNoErrors fails, the chart stays null and no message is set here.
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			if (jsonObj != null && jsonObj.has("charts")) {
				try {
					chart = new SP_Chart(jsonObj.getJSONArray("charts"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Only a successful reply without "charts" gets this message; a parse failure just
				// leaves the chart null.
				this.setErrorMessage("Server sent no response");
			}
		}
		
		return chart;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_topics;
	}

	@Override
	protected void handleSuccess(SP_Chart resultObject) {
		return;
	}

	@Override
	protected void handleError(SP_Chart resultObject) {
		return;
	}

}
