package net.welnebex.android.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.service.GetLocationAlertService;
import net.welnebex.android.service.LocationAlertReceiver;
import net.welnebex.android.service.LocationAlertReciverService;
import net.welnebex.android.ui.Surveys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alerts are persisted per type in the preference file PREF_NAME_LOCATIONALERTS + type, as one
 * JSON array under LOCATIONALERTS_PREFS_KEY, and the type last read is mirrored in the static
 * savedLocationsAlerts.
 */
public class LocationAlert implements JSONenabled, Serializable {

  public static final String PREF_NAME_LOCATIONALERTS = "LocationAlert_PREF_NAME_LOCATIONALERTS";
  public static final String LOCATIONALERTS_PREFS_KEY = "LOCATIONALERTS_PREFS_KEY";
  public static final String ACC_LOCATION_ALERT = "ACC_LOCATION_ALERT";
  public static final String SURVEY_LOCATION_ALERT = "SURVEY_LOCATION_ALERT";

  private static List<LocationAlert> savedLocationsAlerts = null;
  private static String savedLocationsAlertsType = null; /* The type savedLocationsAlerts holds */

  private static final long serialVersionUID = -8100284701082332280L;
  private String displayValue;

  private int id = 0;
  private double latitude = 0.0;
  private double longitude = 0.0;
  private long surveyId; /* The id of the survey the alert is for */
  private float radius;
  private long locationSurveyID; /* The survay Id the location entery is related to */

  /* Default Constructor */
  public LocationAlert() {
  }

  /**
   * locationSurveyID is not set here and stays 0 until setLocationSurveyID is called.
   */
  public LocationAlert(int id, double lat, double _long, float radius, long surveyId, String displayValue) {
    super();
    this.id = id;
    this.latitude = lat;
    this.longitude = _long;
    this.radius = radius;
    this.surveyId = surveyId;
    this.displayValue = displayValue;
  }

  /**
   * Sets or removes location survey hunting
   * 
   * @param cntx
   * @param enable
   */
  public static void setAlramForFetchingLocationAlert(Context cntx, boolean enable) {
    AlarmManager mAm = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
    Intent alramReciver = new Intent(cntx, GetLocationAlertService.class);
    // Both branches build an equal intent with request code 0, so cancel() in the disable branch
    // matches the alarm set in the enable branch.
    PendingIntent piAlramReciver = PendingIntent.getService(cntx, 0, alramReciver, 0);

    if (enable) {
      Calendar now = Calendar.getInstance();
      // 15 × 60 × 1000 ms.
      long interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

      // First run is now; RTC_WAKEUP wakes the device for each run.
      mAm.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), interval, piAlramReciver);
    } else {
      mAm.cancel(piAlramReciver);
    }
  }

  /**
   * Gets saved location alert .
   * 
   * @param cntx the calling context.
   * @param type ACC or SURVEY {@link LocationAlert#ACC_LOCATION_ALERT} {@link LocationAlert#SURVEY_LOCATION_ALERT}
   * @return {@link List} of {@link LocationAlert} objects.
   */
  static List<LocationAlert> getSavedLocationAlerts(Context cntx, String type) {
    SharedPreferences prefs = cntx.getSharedPreferences(PREF_NAME_LOCATIONALERTS + type
        , Context.MODE_PRIVATE);

    // Once the static list is filled, it is returned for its own type without rereading
    // preferences; another type is read afresh.
    if (savedLocationsAlerts != null && type.equals(savedLocationsAlertsType)) {
      return savedLocationsAlerts;
    } else {
      savedLocationsAlertsType = type;
      String savedAlertsStr = prefs.getString(LOCATIONALERTS_PREFS_KEY, "");
      savedLocationsAlerts = parseLocationAlerts(savedAlertsStr);

      // Stored text that does not parse as a JSON array resets the cache to empty and removes the
      // stored key.
      if (savedLocationsAlerts == null) {

        // Must be assigned before clearSavedLocationAlerts, which calls clear() on this list.
        savedLocationsAlerts = new ArrayList<LocationAlert>();
        LocationAlert.clearSavedLocationAlerts(cntx, type);
      }
      return savedLocationsAlerts;
    }
  }

  /**
   * Clears the saved alerts.
   * 
   * @param cntx the context.
   */
  static synchronized void clearSavedLocationAlerts(Context cntx, String type) {
    SharedPreferences prefs = cntx.getSharedPreferences(PREF_NAME_LOCATIONALERTS + type,
        Context.MODE_PRIVATE);
    // Requires savedLocationsAlerts to be non-null; getSavedLocationAlerts always leaves it set.
    savedLocationsAlerts.clear();
    SharedPreferences.Editor edt = prefs.edit();
    edt.remove(LOCATIONALERTS_PREFS_KEY);
    edt.commit();
  }

  /**
   * Saves location alert object.
   * 
   * @param cntx the context.
   * @param alert the alert to save.
   */
  public synchronized static void saveLocationAlert(Context cntx, LocationAlert alert, String type) {
    // Appends to the cached list in place, then rewrites the whole array. No duplicate check, so
    // saving the same alert twice stores it twice.
    List<LocationAlert> alerts = getSavedLocationAlerts(cntx, type);
    alerts.add(alert);

    JSONArray alertJsonArray = new JSONArray();
    SharedPreferences prefs = cntx.getSharedPreferences(PREF_NAME_LOCATIONALERTS + type,
        Context.MODE_PRIVATE);

    for (LocationAlert alrt : alerts) {
      alertJsonArray.put(alrt.toJSONObj());
    }
    SharedPreferences.Editor edt = prefs.edit();
    edt.putString(LOCATIONALERTS_PREFS_KEY, alertJsonArray.toString());
    edt.commit();
  }

  /**
   * Saves location alerts object.
   * 
   * @param cntx the context.
   * @param alerts the alerts to save.
   */
  public synchronized static void saveLocationsAlerts(Context cntx, List<LocationAlert> alerts,
      String type) {
    // Same as saveLocationAlert, for many alerts: the cache grows and the full list is rewritten.
    List<LocationAlert> oldAlerts = getSavedLocationAlerts(cntx, type);
    oldAlerts.addAll(alerts);

    JSONArray alertJsonArray = new JSONArray();
    SharedPreferences prefs = cntx.getSharedPreferences(PREF_NAME_LOCATIONALERTS + type,
        Context.MODE_PRIVATE);

    for (LocationAlert alrt : oldAlerts) {
      alertJsonArray.put(alrt.toJSONObj());
    }
    SharedPreferences.Editor edt = prefs.edit();
    edt.putString(LOCATIONALERTS_PREFS_KEY, alertJsonArray.toString());
    edt.commit();
  }

  /**
   * Enable or Disable Location Alerts for Location Tagging and location survey hunting.
   * 
   * @param enable should enable or not.
   * @param type the type of the alerts.
   */
  public static void enableLocationAlert(Context cntx, boolean enable, String type) {

    LocationManager lm = (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);
    // With no LocationManager, nothing is added, removed or cleared.
    if (lm != null) {

      List<LocationAlert> alerts = getSavedLocationAlerts(cntx, type);

      if (!enable) {

        for (int i = 0; i < alerts.size(); i++) {
          LocationAlert alert = alerts.get(i);
          Intent intent = new Intent(cntx, LocationAlertReciverService.class);
          PendingIntent pIntent = PendingIntent.getService(cntx, alert.getId(), intent,
              Intent.FLAG_ACTIVITY_NEW_TASK);
          lm.removeProximityAlert(pIntent);
        }

        // Runs after the loop, which reads the cached list that this call empties.
        clearSavedLocationAlerts(cntx, type);

      } else {

        for (int i = 0; i < alerts.size(); i++) {
          LocationAlert alert = alerts.get(i);

          Intent intent = new Intent(cntx, LocationAlertReciverService.class);
          intent.putExtra(LocationAlertReciverService.EXTRA_LOCATION_SURVEY_ID,
              alert.getLocationSurveyID());

          intent.putExtra(LocationAlertReciverService.EXTRA_LOCATION_ID, alert.getId());
          intent.putExtra(Surveys.EXTRA_SURVEY_ID, alert.getSurveyId());
          intent.putExtra(LocationAlertReciverService.EXTRA_DISPLAYVALUE, alert.getDisplayValue());
          intent.putExtra(LocationAlertReciverService.EXTRA_TYPE, type);

          // The request code is the alert id, so alerts with different ids get separate
          // PendingIntents.
          PendingIntent pIntent = PendingIntent.getService(cntx, alert.getId(), intent,
              Intent.FLAG_ACTIVITY_NEW_TASK);
          // Radius is stored in feet; 0.3048 turns it into meters, e.g. 500 ft gives 152.4 m.
          // Expiration -1 means the alert does not expire.
          lm.addProximityAlert(alert.getLatitude(), alert.getLongitude(), alert.getRadius() * 0.3048f
              , -1, pIntent); /* Convert feet to meters */
        }
      }
    }
  }

  /**
   * Creates {@link LocationAlert} objects from JSONArray.
   * 
   * @param alertArray the location alert JSON string.
   * @return {@link List} of {@link LocationAlert} objects.
   */
  static List<LocationAlert> parseLocationAlerts(String alertArray) {
    // Any JSONException returns null, not a partial list; getSavedLocationAlerts relies on null to
    // reset storage.
    List<LocationAlert> alerts = new ArrayList<LocationAlert>();
    try {
      JSONArray alertArrayJson = new JSONArray(alertArray);
      for (int i = 0; i < alertArrayJson.length(); i++) {
        JSONObject alertJson = alertArrayJson.getJSONObject(i);
        LocationAlert alert = new LocationAlert();
        alert.fromJSONObj(alertJson, "");
        alerts.add(alert);
      }
      return alerts;
    } catch (JSONException e) {
      return null;
    }
  }

  @Override
  public String toJSON() {
    JSONObject jsonObj = toJSONObj();
    // toJSONObj returns null on a JSONException, which gives "" here.
    return jsonObj == null ? "" : jsonObj.toString();
  }

  /**
   * Returns unique Key for an alert.
   * 
   * @return unique key string.
   */
  public String getUniqueKeyForAlert() {
    // No separator before "LocSurveyId_": id 7 and locationSurveyID 42 give
    // "LocId_7LocSurveyId_42".
    return "LocId_" + id + "LocSurveyId_" + locationSurveyID;
  }

  /**
   * Converts a {@link LocationAlert} to {@link JSONObject} with keys as same as server's JSONObject
   * 
   * @return {@link JSONObject}.
   */
  public JSONObject toJSONObj() {
    JSONObject jsonObj = new JSONObject();

    try {
      jsonObj.put("id", id);
      jsonObj.put("displayValue", displayValue);
      jsonObj.put("latitude", latitude);
      jsonObj.put("longitude", longitude);
      jsonObj.put("radius", radius);
      // surveyId is written as "surveyID", the same name used by setSurveyId and
      // getSurveyId.
      jsonObj.put("surveyID", surveyId);
      jsonObj.put("locationSurveyID", locationSurveyID);
      return jsonObj;
    } catch (JSONException e) {
      return null;
    }
  }

  @Override
  public void fromJSON(String jsonString, String type) {

    try {
      JSONObject jsonObj = new JSONObject(jsonString);
      fromJSONObj(jsonObj, type);
    } catch (JSONException je) {
    }
  }

  @Override
  public void fromJSONObj(JSONObject jsonObj, String type) {
    try {
      // Expects id, displayValue, latitude, longitude and radius inside "place" (as the server
      // sends them) or at top level (as toJSONObj saves them), with surveyID and locationSurveyID
      // at top level. A missing key stops the setters there, keeping those already applied.
      JSONObject place = jsonObj.optJSONObject("place");
      if (place == null) place = jsonObj;
      if (place != null) {
        setId(place.getInt("id"));
        setDisplayValue(place.getString("displayValue"));
        setLatitude(place.getDouble("latitude"));
        setLongitude(place.getDouble("longitude"));
        setRadius((float) place.getDouble("radius"));
        setSurveyId(jsonObj.getLong("surveyID"));
        setLocationSurveyID(jsonObj.getLong("locationSurveyID"));

      }
    } catch (JSONException e) {

    }
  }

  /**
   * fromJSONObj catches its own errors, so only an element that is not a JSON object is skipped;
   * the rest are added even if they stay at defaults.
   */
  public static List<LocationAlert> fromJsonArray(JSONArray locations) {
    List<LocationAlert> locationAlerts = new ArrayList<LocationAlert>();
    for (int i = 0; i < locations.length(); i++) {
      LocationAlert locationAlert = new LocationAlert();
      try {

        locationAlert.fromJSONObj(locations.getJSONObject(i), "");
        locationAlerts.add(locationAlert);
      } catch (JSONException e) {
        e.printStackTrace();
      } catch (Exception e) {
      }
    }
    return locationAlerts;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public void setLatitude(double lat) {
    this.latitude = lat;
  }

  public double getLatitude() {
    return this.latitude;
  }

  public void setLongitude(double _long) {
    this.longitude = _long;
  }

  public double getLongitude() {
    return this.longitude;
  }

  public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
  }

  public long getSurveyId() {
    return this.surveyId;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public float getRadius() {
    return this.radius;
  }

  public void setDisplayValue(String displayValue) {
    this.displayValue = displayValue;
  }

  public String getDisplayValue() {
    return this.displayValue;
  }

  public void setLocationSurveyID(long locationSurveyID) {
    this.locationSurveyID = locationSurveyID;
  }

  public long getLocationSurveyID() {
    return this.locationSurveyID;
  }
}
