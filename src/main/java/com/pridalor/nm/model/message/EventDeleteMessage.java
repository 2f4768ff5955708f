package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 31 request that deletes one event, named by its id inside an Event object.
 */
public class EventDeleteMessage {

	public static JSONObject create(int eventId) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeEventDelete);

			// Event element
			JSONObject eventJson = new JSONObject();
			eventJson.put("EventId", eventId);

			json.put("Event", eventJson);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
