package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 95 request that writes one line to the server's log for this user and device.
 * Error is 1 for lines that report a problem, 0 otherwise.
 */
public class ServerLogMessage {

	public static JSONObject create(String log) {
		return create(log, false);
	}

	public static JSONObject create(String log, boolean isError) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeServerLog);

			if (log == null) {
				log = "";
			}
			json.put("Log", log);
			json.put("Error", isError ? 1 : 0);

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
