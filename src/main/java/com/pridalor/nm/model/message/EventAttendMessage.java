package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 22 request that marks the user as attending (1) or not attending (0) one event,
 * with or without a reminder (1/0), inside an Event object as in the invitees request.
 */
public class EventAttendMessage {

	public static JSONObject create(int eventId, boolean attend, boolean reminder) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeEventAttend);

			// Event element
			JSONObject eventJson = new JSONObject();
			eventJson.put("EventId", eventId);
			eventJson.put("Attending", attend ? 1 : 0);
			eventJson.put("Reminder", reminder ? 1 : 0);

			json.put("Event", eventJson);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
