package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.ThreeWayCallItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 16 request asking a helper for a three-way call; the helper is named by its
 * distributor id inside a Helper object.
 */
public class HelperRequestMessage {

	public static JSONObject create(ThreeWayCallItem helper) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeHelperCallRequest);

			// Helper element
			JSONObject helperJson = new JSONObject();
			helperJson.put("DistributorId", helper.distributorId);

			json.put("Helper", helperJson);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
