/*
 * Builds the request for an event's invitees, shaped pridaLorApi{Id, Message{Type,
 * Event{EventId}}}, with the shared Id header from MessageWrapper. A JSONException is only
 * printed, so callers may get an empty object back.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInviteesMessage {
	
	public static JSONObject create(int eventId) {
		
		JSONObject eventInviteesMsg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();
			
			// ID element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeEventInvitees);
			
			// Event element
			JSONObject eventJson = new JSONObject();
			// The id is sent as a JSON number without any check, so zero or negative values go out
			// as they are.
			eventJson.put("EventId", eventId);
			
			json.put("Event", eventJson);
			jsonApi.put("Message", json);
			
			eventInviteesMsg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			// Handle the exception
			e.printStackTrace();
		}
		
		return eventInviteesMsg;
	}
}
