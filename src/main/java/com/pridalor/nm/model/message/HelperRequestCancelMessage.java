package com.pridalor.nm.model.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 17 cancel of a pending call request, by the RequestId the type 16 reply gave.
 */
public class HelperRequestCancelMessage {

	public static JSONObject create(int requestId) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", 17);
			json.put("RequestId", requestId);

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
