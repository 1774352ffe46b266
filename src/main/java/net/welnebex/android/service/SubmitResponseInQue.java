/*
 * Replays submissions queued as files in SUBMIT_JSON_DIR. After a two-second pause, and only when
 * the network is up, doInBackground posts each file to an endpoint taken from its name. Files
 * whose post passes checkNoErrors are deleted, so failed ones stay for a later run. A static flag,
 * set in the constructor and cleared when doInBackground finishes, tells callers a run is pending
 * or active. Two static helpers read the same folder to count queued survey submits and to pick
 * matching surveys from the cached survey list.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class SubmitResponseInQue extends WelneBexAsyncTask<Void, Integer, Void> {

	/**
	 * Static, so it reflects the latest construction or finish across all instances.
	 */
	private static boolean started = false;

	public static boolean isStarted() {
		return started;
	}


	private Context context;

	public SubmitResponseInQue(Context context,
			IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
		this.context = context;
		started = true;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if(Utils.isNetworkAvailable()){
			// go to folder, fetch the json files for different submits and post them one by one and delete successful operations
			File dir = SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", "");
			File[] jsonFiles = dir.listFiles();

			// listFiles gives null if the folder is missing or unreadable, and then nothing is
			// sent.
			if (jsonFiles != null && jsonFiles.length > 0) {
				for (File file : jsonFiles) {
					RestRequest request = new RestRequest();
					request.setAction(RestAction.POST);
					// The body is read from the file instead of a string payload.
					request.setPayload(null);
					request.setPayLoadFilePath(file);
					String fileName = file.getName();
					// The endpoint is the file name up to its first underscore:
					// "surveyanalytics.welnebex.submit_42" posts to
					// "surveyanalytics.welnebex.submit".
					Pattern ptrn = Pattern.compile("_.*$");
					String endpoint = ptrn.matcher(fileName).replaceAll("");
					request.setObjectPath(endpoint);
					RestResult result = request.getData(null);
					if (checkNoErrors(result)) {
						try {
							file.delete();
						} catch (Exception e) {
							//we dont care. since response successfully submited
						}
					}
				}
			}
		}
		started = false;
		return null;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.submitting_offline_surveys;
	}

	@Override
	protected void handleSuccess(Void result) {
	}

	@Override
	protected void handleError(Void result) {
	}
	
	public static int getOfflineSurveysCount(Context context){
		int submitCount = 0;
		File dir = SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", "");
		for(File file : dir.listFiles()) {
			String fileName = file.getName();
			// find() counts a name that contains the prefix anywhere; the dots in the pattern
			// match any character.
			Pattern ptrn = Pattern.compile("surveyanalytics.welnebex.submit_.*$");
			Matcher matcher = ptrn.matcher(fileName);
			if (matcher.find()) {
				submitCount++;
			}
		}
		return submitCount;
	}

	public static List<Survey> getOfflineSurveys(Context context){
		File dir = SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", "");
		List<Long> surveyIds = new ArrayList<>();
		List<Survey> retSurveys = new ArrayList<>();
		for(File file : dir.listFiles()) {
			String fileName = file.getName();
			// The text after "submit_" must parse as a long: "surveyanalytics.welnebex.submit_42"
			// yields survey 42, while a non-numeric suffix is skipped.
			Pattern ptrn = Pattern.compile("surveyanalytics.welnebex.submit_(.*)$");
			Matcher matcher = ptrn.matcher(fileName);
			if (matcher.find()) {
				String strSurveyId = matcher.group(1);
				try {
					long surveyId = Long.parseLong(strSurveyId);
					surveyIds.add(surveyId);
				} catch (NumberFormatException e) {
				}
			}
		}

		// Only the second list of the returned array is searched; if it is null, the result is
		// empty.
		List<Survey>[] surveys = GetSurveysTask.getSurveyFromFile(context);
		if(surveys[1] != null){
			for (Survey survey : surveys[1]) {
				if(surveyIds.contains(survey.getSurveyID())){
					retSurveys.add(survey);
				}
			}
			return retSurveys;
		}
		return retSurveys;
	}
}
