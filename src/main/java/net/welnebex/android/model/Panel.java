/*
 * Models a panel read from server JSON: title, subtitle, two logo URLs and a list of Link objects,
 * plus a public flag set by the caller. fromJSONArray builds one Panel per array element and fills
 * it through fromJSONObj, which applies each key only when present and hands the links array to
 * loadLinks. Logo paths starting with a slash are turned into full URLs by prefixing a fixed host.
 * toJSON writes back only id, title and subtitle.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Panel implements JSONenabled, Serializable {
  protected long id;
  protected String title;
  protected String subTitle;
  protected String listLogo;
  protected String panelDetailsLogo;
  private static final long serialVersionUID = -8560539171367651467L;

  public static String TAG = "PANEL";
  private boolean isPublic;
  protected List<Link> links = null;

  public List<Link> getLinks() {
    return links;
  }

  public void setLinks(List<Link> links) {
    this.links = links;
  }

  public String getPanelDetailsLogo() {
    return panelDetailsLogo;
  }

  /**
   * Same rule as fixLogoUrl, written inline: a value such as "/img/big.png" gets the host prefix,
   * while null, empty or any value not starting with a slash is stored as given.
   */
  public void setPanelDetailsLogo(String panelDetailsLogo) {
    this.panelDetailsLogo = panelDetailsLogo;
    if (!Utils.stringIsNullOrEmpty(panelDetailsLogo) &&
        panelDetailsLogo.charAt(0) == '/')
      this.panelDetailsLogo = "http://api.panelhost.example" + panelDetailsLogo;
  }

  public String getListLogo() {
    return listLogo;
  }

  public void setListLogo(String listLogo) {
    this.listLogo = fixLogoUrl(listLogo);
  }

  private String fixLogoUrl(String listLogo) {
    if (!Utils.stringIsNullOrEmpty(listLogo) && listLogo.charAt(0) == '/') {
      listLogo = "http://api.panelhost.example" + listLogo;
    }
    return listLogo;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSubtitle() {
    return subTitle;
  }

  public void setSubtitle(String subTitle) {
    this.subTitle = subTitle;
  }

  @Override
  public String toJSON() {
    // Subtitle goes out under "name", the key fromJSONObj reads it from; logos, links and the
    // public flag are left out.
    JSONObject panel = new JSONObject();
    try {
      panel.put("id", id);
      panel.put("title", title);
      panel.put("name", subTitle);
    } catch (JSONException jse) {
      Log.e(TAG, "Error converting to JSONObject: " + jse.toString());
    }
    return panel.toString();
  }

  @Override
  public void fromJSON(String jsonString, String type) {
    try {
      JSONObject json = new JSONObject(jsonString);
      fromJSONObj(json, null);
    } catch (JSONException jse) {
      Log.e(TAG, "Error decoding JSON: " + jse.toString());
    }
  }

  /**
   * Replaces any earlier list. A non-object element throws, leaving links holding only the
   * elements before it.
   */
  public void loadLinks(JSONArray jsa) throws JSONException {
    int numLinks = jsa.length();
    links = new ArrayList<Link>();
    for (int i = 0; i < numLinks; i++) {
      JSONObject nextLink = jsa.getJSONObject(i);
      Link nLink = new Link();
      nLink.fromJSONObj(nextLink, null);
      links.add(nLink);
    }
  }

  @Override
  public void fromJSONObj(JSONObject jsonObj, String type) {
    try {
      // A missing key keeps the current value. A key of the wrong type throws, so the remaining
      // keys are skipped and the error is logged.
      if (jsonObj.has("id"))
        setId(jsonObj.getLong("id"));
      if (jsonObj.has("title"))
        setTitle(jsonObj.getString("title"));
      if (jsonObj.has("name"))
        setSubtitle(jsonObj.getString("name"));
      if (jsonObj.has("largeMobileLogoURL"))
        setPanelDetailsLogo(jsonObj.getString("largeMobileLogoURL"));
      if (jsonObj.has("mobileLogoURL"))
        setListLogo(jsonObj.getString("mobileLogoURL"));
      if (jsonObj.has("links"))
        loadLinks(jsonObj.getJSONArray("links"));

      Log.e(TAG, "Loaded panel:" + toJSON());
    } catch (JSONException jse) {
      Log.e(TAG, "Error decoding JSON: " + jse.toString());
    }
  }

  /**
   * An element that is not an object is logged and skipped, so the list can be shorter than the
   * array; the log line below still counts every element.
   */
  public static List<Panel> fromJSONArray(JSONArray jarray, boolean isPublic) {
    int numPanels = jarray.length();
    ArrayList<Panel> panels = new ArrayList<Panel>();
    for (int i = 0; i < numPanels; i++) {
      try {
        JSONObject nextPanelJO = jarray.getJSONObject(i);
        Panel nextPanel = new Panel();
        // The flag is set before parsing because it never comes from the JSON.
        nextPanel.setIsPublic(isPublic);
        nextPanel.fromJSONObj(nextPanelJO, null);
        panels.add(nextPanel);
      } catch (JSONException e) {
        Log.e(TAG, e.toString());
      }
    }
    Log.i(TAG, numPanels + " panels loaded");

    return panels;
  }

  public void setIsPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }

  public boolean getIsPublic() {
    return this.isPublic;
  }
}
