package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 6 request that registers the device's push token. A null token is sent as an
 * empty string; the previous token is sent only when known, so the server can replace it.
 */
public class PushDataMessage {

	public static JSONObject create(String deviceToken, String previousDeviceToken) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypePushData);

			// PushData element
			JSONObject pushData = new JSONObject();
			if (deviceToken == null) {
				deviceToken = "";
			}
			pushData.put("DeviceToken", deviceToken);

			if (previousDeviceToken != null && previousDeviceToken.length() > 0) {
				pushData.put("PreviousDeviceToken", previousDeviceToken);
			}

			json.put("PushData", pushData);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
