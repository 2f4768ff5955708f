package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 91 request that sends a sample: every entry of sendInfo (SampleSKU, MemberId or
 * the new person's FirstName, LastName, Phone, Email, and the Address* fields) becomes one string
 * of the SendInfo object; a null value is left out.
 */
public class SampleSendMessage {

	public static JSONObject create(HashMap<String, String> sendInfo) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeSendSample);

			// SendInfo element
			JSONObject sendInfoJson = new JSONObject();
			for (Map.Entry<String, String> p : sendInfo.entrySet()) {
				if (p.getValue() != null) {
					sendInfoJson.put(p.getKey(), p.getValue());
				}
			}

			json.put("SendInfo", sendInfoJson);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
