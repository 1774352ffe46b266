/*
 * Holds received and sent byte counts for cellular and wifi together with a timestamp, and turns
 * them into JSON. toJSON and toJSONObj produce the same object, whose date value comes from
 * getFormatedDate using the DATE_FROMAT pattern; the two fromJSON methods leave the object
 * unchanged.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.Calendar;

import net.welnebex.android.controller.JSONenabled;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines the model for usage data.
 */
public class InternetUsageData implements JSONenabled, Serializable {

  /**
   * Joda pattern for the date field: year-month-day, 24-hour time to the second, then a
   * fraction-of-second field.
   */
  private static final String DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";

  private static final long serialVersionUID = 2617253261985010499L;

  private long Cellular_Rx; /* Amount received by the cellular connection */
  private long Cellular_Tx; /* Amount sent by the cellular connection */
  private long Wifi_Rx; /* Amount received by the wifi connection */
  private long Wifi_Tx; /* Amount sent by the wifi connection */
  private Calendar date; /* time stamp */

  public void setCellular_Rx(int cellular_Rx) {
    Cellular_Rx = cellular_Rx;
  }

  public long getCellular_Rx() {
    return Cellular_Rx;
  }

  public void setCellular_Tx(int cellular_Tx) {
    Cellular_Tx = cellular_Tx;
  }

  public long getCellular_Tx() {
    return Cellular_Tx;
  }

  public void setWifi_Rx(long wifi_Rx) {
    Wifi_Rx = wifi_Rx;
  }

  public long getWifi_Rx() {
    return Wifi_Rx;
  }

  public void setWifi_Tx(long wifi_Tx) {
    Wifi_Tx = wifi_Tx;
  }

  public long getWifi_Tx() {
    return Wifi_Tx;
  }

  public void setDate(Calendar date) {
    this.date = date;
  }

  public Calendar getDate() {
    return date;
  }

  /**
   * Prints the Calendar's epoch milliseconds, so the Calendar's own time zone is ignored and the
   * formatter's default zone applies; a null date gives an empty string.
   */
  public String getFormatedDate() {
    DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(DATE_FROMAT);
    return date == null ? "" : dateFormatter
        .print(date.getTimeInMillis());
  }

  @Override
  public String toJSON() {
    return toJSONObj().toString();
  }

  @Override
  public void fromJSON(String jsonString, String type) {
  }

  @Override
  public void fromJSONObj(JSONObject jsonObj, String type) {
  }

  /**
   * Keys repeat the field names. If a put fails, the stack trace is printed and the object is
   * still returned with the keys put before it.
   */
  public JSONObject toJSONObj() {
    JSONObject netUsage = new JSONObject();

    try {
      netUsage.put("Cellular_Rx", Cellular_Rx);
      netUsage.put("Cellular_Tx", Cellular_Tx);
      netUsage.put("Wifi_Rx", Wifi_Rx);
      netUsage.put("Wifi_Tx", Wifi_Tx);
      netUsage.put("date", getFormatedDate());
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return netUsage;
  }

}
