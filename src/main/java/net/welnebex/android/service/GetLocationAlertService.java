/*
 * Runs as an IntentService, handling each intent on its worker thread by fetching the current
 * user's location-based surveys and storing them as the active location alerts. A
 * shared-preferences file keeps a flag per alert key for surveys already started. Those alerts are
 * removed from the fetched list so they are not offered again. The stored alerts are then replaced
 * under one key, with alerting switched off before the save and back on after it.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetLocationAlertService extends IntentService {
    private static final String GET_LOCATIONALERTS_METHOD_NAME = "surveyanalytics.welnebex.userDefinedLocationSurvey";
    private static String TAG = "GetLocationAlert";
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public GetLocationAlertService() {
        super("GetLocationAlertService");
    }

    /**
     * Lets a caller choose the worker thread name; the system creates the service through the
     * no-argument form.
     */
    public GetLocationAlertService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The user comes from the app-wide user manager, and the request needs that user's panel
        // member ID.
        User user = WelneBex.UM.getCurrentUser();

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_LOCATIONALERTS_METHOD_NAME);
        RestResult result = request.getData(null);
        List<LocationAlert> locations = new ArrayList<LocationAlert>();
        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();

            if (jsonObj != null && jsonObj.has("locations")) {
                try {
                    JSONArray array = jsonObj.getJSONArray("locations");
                    locations = LocationAlert.fromJsonArray(array);

                    //Get all the started surveys
                    SharedPreferences pref = getSharedPreferences("PREF_NAME_STARTED_LOCATION_SURVEYS", MODE_PRIVATE);
                    // An alert counts as started when its unique key is stored as true; keys
                    // absent from the file read as false.
                    List<LocationAlert> allStartedLocationSurveys = new ArrayList<LocationAlert>();
                    for (LocationAlert a : locations) {
                        if (pref.getBoolean(a.getUniqueKeyForAlert(), false))
                            //check if already started
                            allStartedLocationSurveys.add(a);
                    }
                    //Remove them from the list of surveys so they won't be started again
                    SharedPreferences.Editor edt = pref.edit();
                    // Clearing first and rewriting only the started alerts found in this reply
                    // drops flags for alerts the server no longer returns, so the file holds no
                    // more keys than the current list.
                    edt.clear();
                    for (LocationAlert a : allStartedLocationSurveys) {
                        edt.putBoolean(a.getUniqueKeyForAlert(), true);
                        locations.remove(a);
                    }
                    edt.commit();
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                } catch (Exception w) {
                }
            }

                // This block sits outside the locations check, so a successful reply without a
                // "locations" array saves an empty list and replaces the stored alerts. The order
                // is disable, save, then enable.
                LocationAlert.enableLocationAlert(this,false,"SURVEY_LOCATION_ALERT");
                LocationAlert.saveLocationsAlerts(this,locations,"SURVEY_LOCATION_ALERT");
                LocationAlert.enableLocationAlert(this,true,"SURVEY_LOCATION_ALERT");


        }
    }

    /**
     * Only the error flag is checked; a null response is handled separately by the caller.
     */
    protected boolean checkNoErrors(RestResult result) {
        return !result.hasError();

    }
}
