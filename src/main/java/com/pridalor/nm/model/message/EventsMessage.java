package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 11 request for the event list. ZipCode is sent only when non-empty and
 * DistanceInMile only when positive; without them the server applies no distance filter.
 */
public class EventsMessage {

	public static JSONObject create(String zipCode, int miles) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeEventList);

			if (zipCode != null && zipCode.length() > 0) {
				json.put("ZipCode", zipCode);
			}

			if (miles > 0) {
				json.put("DistanceInMile", miles);
			}

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
