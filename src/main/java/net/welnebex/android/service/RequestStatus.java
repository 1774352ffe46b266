package net.welnebex.android.service;

import org.json.JSONObject;

/**
 * Outcome of one server call: the response code (200 is success), the method called and a
 * message for the user.
 */
public class RequestStatus
{
	private final int responseCode;
	private final String method;
	private final String message;

	public RequestStatus(int responseCode, String method, String message)
	{
		this.responseCode = responseCode;
		this.method = method == null ? "" : method;
		this.message = message;
	}

	/**
	 * Reads the "status" object of a server reply: {"code":..,"method":..,"message":..}.
	 */
	public static RequestStatus createFromJSON(JSONObject statusJson)
	{
		return new RequestStatus(statusJson.optInt("code"), statusJson.optString("method"),
				statusJson.optString("message", null));
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getMethod()
	{
		return method;
	}

	public String getMessage()
	{
		return message;
	}
}
