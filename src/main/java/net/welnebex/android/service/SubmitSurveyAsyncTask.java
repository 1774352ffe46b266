/*
 * Builds a survey submission as JSON and posts it to the server, either for the whole survey or,
 * when a section index is passed, for one section as a partial submit. doInBackground turns each
 * section's answers into entries of a "responses" array through getJsonForSection, and for a full
 * submit it adds a responseSet with location, time taken, branching flag and custom variables. An
 * upload answer gets a placeholder in the JSON, and the two upload fields link each placeholder to
 * its content URI so the payload can be written to a temp file with the file data spliced in as
 * Base64. When offline support is on and a full submit cannot reach the server, the payload is
 * stored under SUBMIT_JSON_DIR and the survey moves from the cached survey list to its history.
 */
package net.welnebex.android.service;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import nl.siegmann.epublib.util.IOUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task for submitting the survey Response to the server
 * 
 */

public class SubmitSurveyAsyncTask extends WelneBexAsyncTask<Object, Integer, Void>
{
	private static final String TAG = "SubmitSurveyAsyncTask";
	public final static String METHOD_NAME = "surveyanalytics.welnebex.submit";
	private static final String METHOD_NAME_PARTIAL_SUBMIT = "surveyanalytics.welnebex.submitPartial";
	private LocationService locationService;
	/**
	 * getJsonForSection fills these for each upload answer and doInBackground reads them back: a
	 * map from question id to content URI, and the ids in the order their placeholders were added.
	 */
	private HashMap<Long, String> filesToBeBase64Encoded = new HashMap<Long, String>();
	private ArrayList<Long> qIdsToBeBase64Encoded = new ArrayList<Long>();
	/**
	 * createFile sets this as a side effect; doInBackground then sends it as the request payload
	 * path, and afterwards deletes or copies it.
	 */
	private File tempJsonFile;
	public static final String TEMP_JSON_DIR = "TEMP_JSON_DIR";
	/**
	 * A question id is appended so each upload answer gets its own marker; the marker is later cut
	 * out of the JSON text and replaced by that file's Base64 data.
	 */
	private static final String PLACEHOLDER_FOR_BASE64ENCODED_TEXT = "net.welnebex.android.service.SubmitSurveyAsyncTask_PLACEHOLDER_FOR_BASE64ENCODED_TEXT";
	private boolean endByBranching = false;
	
	private static final String ACCURACY = "radius";
	private static final String LAT = "latitude";
	private static final String LONG = "longitude";

	private static final String TIME_TAKEN = "timeTaken";

	private static final String END_BY_BRANCHING = "terminate";

	private long timeTaken;
	private JSONArray customVars;

	public SubmitSurveyAsyncTask(Context cntx, LocationService locationService, long timeTaken, JSONArray customVars, IWelneBexAsyncTaskListener<Void> listener)
	{
		super(cntx, listener);
		this.locationService = locationService;
		this.timeTaken = timeTaken;
		this.customVars = customVars;
	}
	
	@Override
	protected Void doInBackground(Object... params)
	{
		Log.i(TAG, "doInBackground");  
		// params[0] must be the Survey. An optional Integer in params[1] selects one section for a
		// partial submit, and any other value leaves -1, which means submit all sections.
		Survey survey = (Survey) params[0];
		int curSectionIndex = -1;
		if (params.length >=2)
			try{
				curSectionIndex = (Integer) params[1];
			} catch (Exception e)  {}
		
		User user = WelneBex.UM.getCurrentUser();
		
		JSONObject json = new JSONObject();
		try
		{
			//set the necessary data string
			Date now = new Date();
			// Minute precision, in the device's default time zone.
			SimpleDateFormat sf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			String strNow = sf.format(now);
			
			//setup the general json structure
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", appVersion);
			json.put("surveyID", survey.getSurveyID());
			json.put("invitationID", survey.getInvitationID());
			json.put("creationDate", strNow);
			JSONArray jsonArray = new JSONArray();
			List<Section> sections = survey.getSections();
			if (curSectionIndex == -1) {
				for (int si =0; si < sections.size(); si++)
				{
					// Each section is replaced by getSectionToShow before it is serialized.
					Section s = 	sections.get(si).getSectionToShow();
					getJsonForSection(s, jsonArray);
				}
			}
			else {
				Section s = survey.getSections().get(curSectionIndex).getSectionToShow();
				// A partial submit of a section of type "L" (upload answers) sends nothing and
				// returns early.
				if (s.getType().equalsIgnoreCase("L")) 
					return null;
				
				getJsonForSection(s, jsonArray);
				
			}
			// With no answers nothing is sent and no error message is set, so the base class
			// reports the task as successful.
			if (jsonArray.length() == 0)
				return null;
			
			json.put("responses", jsonArray);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			return null;
		}

		if (curSectionIndex == -1) {
			JSONObject responseSet = new JSONObject();
			// The provider name marks "no fix yet". If it is still this name below, no
			// coordinates are written.
			Location loc = new Location("FakeWelneBexProvider");
			if (locationService != null){
				long waitStartedAt = Calendar.getInstance().getTimeInMillis();
				// Polls every 200 ms. Once more than 5000 ms have passed (about 25 polls), it
				// takes the last known location instead and stops waiting. An interrupted sleep is
				// logged and polling goes on.
				while (!locationService.getLocation(loc)) 
				{
					try
					{
						if (Calendar.getInstance().getTimeInMillis() - waitStartedAt > 5000) {
							try 
							{
								loc = locationService.getLastKnownLocation();
							} catch (Exception e) {
								Log.w(TAG, e.getMessage());
							}
							break;
						} 
						else
							Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// loc is null when there is no last known location. The provider check leaves out
				// coordinates when no fix came in.
				if (loc != null && !"FakeWelneBexProvider".equals(loc.getProvider()))
					try {
						responseSet.put(LAT, loc.getLatitude());
						responseSet.put(LONG, loc.getLongitude());
						responseSet.put(ACCURACY, loc.getAccuracy());
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			
			try{
				responseSet.put(TIME_TAKEN, timeTaken);
				responseSet.put(END_BY_BRANCHING, (endByBranching? 1 : 0));
				if (customVars != null && customVars.length() > 0) {
					// Index 0 is skipped, and entries whose text is "null" are left out. For
					// example, ["x","a",null,"b"] gives custom1 = "a" and custom3 = "b".
					for (int varIndex = 1; varIndex < customVars.length(); varIndex++) {
						String val = customVars.get(varIndex).toString();
						if (!"null".equals(val))
							responseSet.put("custom" + varIndex, val);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try
			{
				json.put("responseSet", responseSet);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		String jsonString = json.toString();
		boolean isPayloadInFile = false;
		// With upload answers the payload is written to a temp file rather than kept as a string:
		// the text before each placeholder is appended, then that answer's file as Base64, and
		// finally the remaining text.
		if (qIdsToBeBase64Encoded.size() > 0) 
		{
			String uuid = UUID.randomUUID().toString();
			String tempJsonFileName = "JsonFile" + uuid.replace('-', '_');
			FileOutputStream strmJsonFile = createFile(TEMP_JSON_DIR, tempJsonFileName);
			if (strmJsonFile == null)
			{
				setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
				return null;
			}
			// Each split consumes jsonString up to its placeholder, so the loop needs the
			// placeholders to appear in list order. They do, because getJsonForSection adds the
			// array entries and the ids together.
			for (long qId : qIdsToBeBase64Encoded) 
			{
				String[] splitStrings = splitJsonStringAtPlaceHolder(jsonString, qId);
				String strBeforePlaceHolder = splitStrings[0];
				jsonString = splitStrings[1];
				appendStringTo(strmJsonFile, strBeforePlaceHolder);
				String contentUri = filesToBeBase64Encoded.get(qId);
				appendBase64EncodedFile(strmJsonFile, contentUri);
			}
			appendStringTo(strmJsonFile, jsonString);
			try 
			{
				strmJsonFile.close();
			} catch (IOException e) {}
			isPayloadInFile = true;
		}
		boolean saveToFile = false;
		// offline_support is looked up by name as a string resource. It counts as on only when its
		// text is exactly "true".
		int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		boolean offlineSupport = "true".equals(context.getString(offlineSupportRid));
		if (Utils.isNetworkAvailable()) {
			RestRequest request =new RestRequest();
		    request.setAction(RestAction.POST);
			if (isPayloadInFile) 
			{
				request.setPayload(null);
				request.setPayLoadFilePath(tempJsonFile);
			} 
			else 
			{
				request.setPayload(jsonString);
			}
			if (curSectionIndex == -1)
		    	request.setObjectPath(METHOD_NAME);
		    else
		    	request.setObjectPath(METHOD_NAME_PARTIAL_SUBMIT);
		    RestResult result = request.getData(null);
		    // Only a full submit falls back to local storage on a server or network error.
		    // Otherwise checkNoErrors records any error text for onPostExecute, and the temp file
		    // is deleted; the catch also absorbs the case where no temp file was created.
		    if (offlineSupport && result.hasServerOrNetError() && curSectionIndex == -1)
		    	saveToFile = true;
		    else {
		    	checkNoErrors(result);
		    	try {
		    		tempJsonFile.delete();  //delete the file but if cannot delete it just ignore
		    	} catch (Exception e){}
		    }
		} else if (curSectionIndex == -1)
		{
			saveToFile = offlineSupport;
			if (!offlineSupport)
				setErrorMessage(context.getString(R.string.network_not_available));
		}
		if (saveToFile)
		{
			// The file is named METHOD_NAME + "_" + survey id, so for survey 42 it is
			// "surveyanalytics.welnebex.submit_42" in SUBMIT_JSON_DIR.
			if (isPayloadInFile) 
			{
				try {
					SDCardUtils.copyFile(tempJsonFile, SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", 
							SubmitSurveyAsyncTask.METHOD_NAME + "_" + survey.getSurveyID()));
					tempJsonFile.delete(); //delete the file
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
			} 
			else 
			{
				SDCardUtils.saveToSdcard(context, jsonString, "SUBMIT_JSON_DIR", 
						SubmitSurveyAsyncTask.METHOD_NAME + "_" + survey.getSurveyID());
			}
			//remove the survey entry from get json surveys
			String storedResp;
			// The cached survey list is rewritten so the submitted survey leaves "surveys" and is
			// appended to "history", which is created when absent. Other surveys keep their order.
			// A read or parse failure sets the local-storage error message.
			try {
				storedResp = SDCardUtils.readAsText(context, "GET_JSON_DIR", "surveyanalytics.welnebex.surveys");
				JSONObject responseJson = new JSONObject(storedResp);
				JSONArray surveys = responseJson.getJSONArray("surveys");
				JSONArray surveyHistory = responseJson.optJSONArray("history");
				JSONArray newSurveys = new JSONArray();
				for (int surveyIndex = 0; surveyIndex < surveys.length(); surveyIndex++) {
					JSONObject curSurveyJson = (JSONObject) surveys.get(surveyIndex);
					Survey curSurvey = new Survey();
					curSurvey.fromJSONObj(curSurveyJson, "survey");
					if (curSurvey.getSurveyID() != survey.getSurveyID()) 
						newSurveys.put(curSurveyJson);
					else {
						if (surveyHistory == null) {
							surveyHistory = new JSONArray();
							responseJson.put("history", surveyHistory);
						}
						surveyHistory.put(curSurveyJson);
					}						
				}
				responseJson.put("surveys", newSurveys);
				SDCardUtils.saveToSdcard(context, responseJson.toString(), "GET_JSON_DIR", "surveyanalytics.welnebex.surveys");
			} catch (IOException e) 
			{
				e.printStackTrace();
				setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
			} catch (JSONException e) 
			{
				e.printStackTrace();
				setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
			}
		}
        return null; 
	}

	/**
	 * Returns the text before and after the first occurrence of the placeholder for qId, with the
	 * placeholder itself dropped. For example, "a" + placeholder + "b" gives {"a", "b"}.
	 */
	private String[] splitJsonStringAtPlaceHolder(String jsonString, Long qId) 
	{
		String[] splitedResult = new String[2];
		String placeHolder = PLACEHOLDER_FOR_BASE64ENCODED_TEXT+qId;
		int part1End = jsonString.indexOf(placeHolder);
		int part2Start = part1End + placeHolder.length();
		splitedResult[0] = jsonString.substring(0, part1End);
		splitedResult[1] = jsonString.substring(part2Start);
		return splitedResult;
	}

	/**
	 * Streams the content in reads of up to 9999 bytes. 9999 is a multiple of 3, so a full buffer
	 * encodes to 13332 characters with no padding. The newlines that Base64.DEFAULT inserts are
	 * removed so the text stays a valid JSON string value. Failures, including running out of
	 * memory, are logged and leave whatever data was already written.
	 */
	private void appendBase64EncodedFile(FileOutputStream strmJsonFile, String contentUri) 
	{
		ContentResolver cr = context.getContentResolver();
		try 
		{
			Uri uriFile=Uri.parse(contentUri);
			InputStream audioStream = cr.openInputStream(uriFile);
			byte[] audioBytes = new byte[9999];
			long startedAt = Calendar.getInstance().getTimeInMillis();
			int bytesRead;
			while ((bytesRead = audioStream.read(audioBytes, 0, audioBytes.length)) != -1)
			{
				appendStringTo(strmJsonFile, Base64.encodeToString(audioBytes, 0, bytesRead, Base64.DEFAULT).replace("\n",""));
			}
			audioStream.close();
			long diff = Calendar.getInstance().getTimeInMillis() - startedAt;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Log.e(TAG, e.getMessage());
		} 
	}
	
	/**
	 * Opens a new, truncating stream for filename in the directory from getExternalDir and stores
	 * the File in tempJsonFile. It returns null when external storage is unavailable (after a
	 * toast) or when the file cannot be opened.
	 */
	public FileOutputStream createFile(String tdir, String filename)
	{
		File tempJsonDir = getExternalDir(context);
		FileOutputStream fos = null;
		if (tempJsonDir ==null)
		{
			// The submit runs on a worker thread, so the toast is shown from the main thread.
			final Context cntx = context;
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					Toast.makeText(cntx, "Sd card may not be mounted in device", Toast.LENGTH_SHORT).show();
				}
			});
		}
		else
		{
			try
			{	
				String path = tempJsonDir+File.separator+filename;
				tempJsonFile =new File(path);
				fos = new FileOutputStream(tempJsonFile,false);		
			} 
			catch (FileNotFoundException e) {}
		}
		return fos;
	}
	
	/**
	 * Returns TEMP_JSON_DIR under the app's external files directory, creating it if missing. It
	 * returns null unless storage is mounted read-write and that directory is available. It is
	 * static so cleanTempFiles can use it without a task.
	 */
	public static File getExternalDir(Context cntx)
	{
		String state = Environment.getExternalStorageState();
		boolean isWritable = false;
		boolean isReadable = false;
		if (Environment.MEDIA_MOUNTED.equals(state)) 
			isWritable = isReadable = true;
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			isReadable = true;
			isWritable = false;
		}
		File tempJsonDir = null;
		if (isReadable && isWritable) 
		{ 
			File rootDir = cntx.getExternalFilesDir(null);
			if (rootDir != null)
			{
				tempJsonDir = new File(rootDir.getAbsolutePath()+File.separator+TEMP_JSON_DIR);
				if  (!tempJsonDir.exists())
				{
				    tempJsonDir.mkdir();
				}
			}
		}
		return tempJsonDir;
	}
	
	/**
	 * Writes the text to the stream as UTF-8. On a write failure it returns false instead of
	 * throwing.
	 */
	public boolean appendStringTo(FileOutputStream stream, String appendString)
	{
		boolean retVal = false;
		try
		{
			stream.write(appendString.getBytes("UTF-8"));
			retVal  = true;
		} 
		catch (UnsupportedEncodingException e) {} 
		catch (IOException e) {}
		return retVal;
	}
	
	/**
	 * Appends entries for each question in s to jsonArray, shaped by the section type. "T"/"C"
	 * text and "E" date answers carry the first answer's id and are skipped when empty. "L" adds a
	 * file placeholder and registers the upload. "R"/"S" pair each answer id with the rank at the
	 * same index in getRanks. Any other type gets one entry per selected answer id.
	 */
	private void getJsonForSection(Section s, JSONArray jsonArray) throws JSONException
	{
		JSONObject inner = new JSONObject();
		for (int qi = 0; s.getQuestions() != null && qi < s.getQuestions().size(); qi++)
		{
			Question q = s.getQuestions().get(qi);
			Response response = q.getResponse();
			if (s.getType().equalsIgnoreCase("T") || s.getType().equalsIgnoreCase("C"))
			{
				inner = new JSONObject();
				if(!Utils.stringIsNullOrEmpty(response.getText())){
					inner.put("questionID", q.getQuestionId());
					inner.put("topcStarterVw", response.getText());
					inner.put("text", response.getText());
					
					inner.put("answerID", q.getAnswers().get(0).getId());
					jsonArray.put(inner);
				}
			}
			else if (s.getType().equalsIgnoreCase("E") )
			{
				if(!Utils.stringIsNullOrEmpty(response.getText())) {
					inner = new JSONObject();
					inner.put("questionID", q.getQuestionId());
					inner.put("date", response.getText());
					inner.put("answerID", q.getAnswers().get(0).getId());
					jsonArray.put(inner);
				}
			}
			else if (s.getType().equalsIgnoreCase("L"))
			{
				if (response.getContentUri() == null || response.getContentUri().length() == 0)
					continue ;
				try {
					inner = new JSONObject();
					inner.put("questionID", q.getQuestionId());
					inner.put("text",Utils.getFilePathFromContentUri(Uri.parse(response.getContentUri()), context));
					inner.put("binaryData", PLACEHOLDER_FOR_BASE64ENCODED_TEXT + q.getQuestionId());
					filesToBeBase64Encoded.put(q.getQuestionId(), response.getContentUri());
					qIdsToBeBase64Encoded.add(q.getQuestionId());
					jsonArray.put(inner);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
			else if (s.getType().equalsIgnoreCase("R") || s.getType().equalsIgnoreCase("S"))
			{
				for (int ai =0; response.getAnswerIds() != null && ai < response.getAnswerIds().size(); ai++)
				{
					inner = new JSONObject();
					inner.put("answerID", response.getAnswerIds().get(ai));
					inner.put("rank", response.getRanks().get(ai));
					inner.put("questionID", q.getQuestionId());
					jsonArray.put(inner);
				}
			}
			else {
				if(response.getAnswerIds() != null) {
					for (int ai =0; ai < response.getAnswerIds().size(); ai++)
					{
						inner = new JSONObject();
						inner.put("answerID", response.getAnswerIds().get(ai));
						inner.put("questionID", q.getQuestionId());
						jsonArray.put(inner);
					}
				}
			}
		}
	}

	/**
	 * Reads the whole content into memory and returns it Base64-encoded in one piece. If reading
	 * fails it returns an empty builder.
	 */
	protected StringBuilder getContent(String contentUri) 
	{
		ContentResolver cr = context.getContentResolver();
		StringBuilder audioString = new StringBuilder();
		try 
		{
			Uri uriFile=Uri.parse(contentUri);
			InputStream audioStream = cr.openInputStream(uriFile);
			byte[] audioBytes = IOUtil.toByteArray(audioStream);
			audioStream.close();
			audioString = new StringBuilder(Base64.encodeToString(audioBytes, Base64.DEFAULT));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Log.e(TAG, e.getMessage());
		} 
		return audioString;
	}

	@Override
	protected void handleSuccess(Void v)
	{
		Log.i(TAG, "SubmitSurveyAsyncTask.handleSuccess");
	}

	@Override
	protected void handleError(Void v) {}
	
	@Override
	protected int getProgressMessageId()
	{
		return R.string.progress_submitting_survey;
	}

	/**
	 * Deletes each file directly inside the directory from getExternalDir and ignores delete
	 * failures. Nothing happens when that directory is unavailable.
	 */
	public static void cleanTempFiles(final Context cntx)
	{
		//clean any files left in the temp directory
		Thread th = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				File dir = SubmitSurveyAsyncTask.getExternalDir(cntx);
				if (dir != null)
				{
					File[] files = dir.listFiles();
					for (int i=0; i< files.length;i++)
					{
						try
						{
							File file = files[i];
							file.delete();
						} 
						catch (Exception e) {}
					}
				}
			}
		});
		
		th.run();
	}
	
	/**
	 * Sent as "terminate" (1 or 0) in the responseSet of a full submit, so it must be set before
	 * the task runs.
	 */
	public void setEndByBranching(boolean endByBranching) 
	{
		this.endByBranching = endByBranching;
	}
	
	public boolean isEndByBranching() 
	{
		return endByBranching;
	}
	
}
