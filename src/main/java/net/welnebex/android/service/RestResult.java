/*
 * Holds the outcome of one RestRequest: a RequestStatus, a JSON object or array body, and any
 * user-record updates parsed from object bodies. hasError treats anything but a 200 status,
 * including no status at all, as an error. getErrorText and hasServerOrNetError map the status
 * code to a user message and to a server-or-network class.
 */
package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestResult
{
	private RequestStatus status;
	private JSONObject response;
	/**
	 * Never null; the same instance is passed to User.parseUserUpdates on each non-null
	 * setResponse.
	 */
	private UserRecordUpdates updates = new UserRecordUpdates();
	private JSONArray responseArray;

	public void setStatus(final RequestStatus status)
	{
		this.status = status;
	}
	
	public RequestStatus getStatus()
	{
		return status;
	}

	public void setResponse(final JSONObject response)
	{
		this.response = response;
		// Collect any User Record updates in requests
		if(this.response != null) {
			User.parseUserUpdates(response, updates);
		}
	}

	/**
	 * Array bodies are stored as is and do not feed getUserRecordUpdates.
	 */
	public void setArrayResponse(JSONArray response) {
		this.responseArray = response;
	}

    public JSONArray getArrayResponse() {
        return responseArray;
    }
    
	public UserRecordUpdates getUserRecordUpdates() {
		return updates;
	}

	public JSONObject getResponse()
	{
		return response;
	}

	public boolean hasError()
	{
		// For example, a null status or a 404 both give true; only 200 gives false.
		return (status == null || status.getResponseCode() != HttpStatus.SC_OK);
	}

	public String getErrorText()
	{
		String errorText = null;
		// TODO: more error codes
		if (hasError())
		{
			Context cntx = WelneBex.getContext();
			// The generic text stays when the status is null (read as 0) or carries no message.
			errorText = cntx.getString(R.string.error_performing_operation);
			int status;
			if (this.status == null)
			{
				status = 0;
			}
			else
			{
				status = this.status.getResponseCode();
			}
			switch (status)
			{
				default:
					final String message = this.status == null ? null : this.status.getMessage();
					if (!Utils.stringIsNullOrEmpty(message))
					{
						errorText = message;
					}
					break;
				// 501 also covers the no-network and exception cases from
				// RestRequest.getDataInternal.
				case HttpStatus.SC_NOT_IMPLEMENTED:
				case HttpStatus.SC_NOT_FOUND:
				case HttpStatus.SC_REQUEST_TIMEOUT:
					errorText = cntx.getString(R.string.service_not_found);
					break;
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					errorText = cntx.getString(R.string.app_server_unavailable);
					break;
				// Here the status cannot be null, since a null status maps to 0 and goes to
				// default.
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					errorText = this.status.getMessage();
					break;
			}

		}
		return errorText;
	}

	/**
	 * @return true if the response code is 404 (not found),
	 *         408 (timeout), 500 (internal server error),
	 *         501 (not implemented) or 503 (service unavailable).
	 *         No network is triggered as 501 from API (or offline mode).
	 */
	public boolean hasServerOrNetError()
	{
		boolean retVal = false;
		int status;
		if (this.status == null)
		{
			// 0 matches no case, so a missing status gives false.
			status = 0;
		}
		else
		{
			status = this.status.getResponseCode();
		}
		switch (status)
		{
			case HttpStatus.SC_NOT_IMPLEMENTED: // No network triggered as 501 from API (or offline mode)
			case HttpStatus.SC_NOT_FOUND: // 404
			case HttpStatus.SC_REQUEST_TIMEOUT: // 408
			case HttpStatus.SC_SERVICE_UNAVAILABLE: // 503
			case HttpStatus.SC_INTERNAL_SERVER_ERROR: // 500
				retVal = true;
				break;
			default:
		}
		return retVal;
	}

}
