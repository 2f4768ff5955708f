package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.ThreeWayCallItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 14 request that adds a three-way-call helper, sent in a Helper object with the
 * distributor id and the names the id-to-name lookup returned.
 */
public class HelperAddMessage {

	public static JSONObject create(ThreeWayCallItem helper) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeHelper);

			// Helper element
			JSONObject helperJson = new JSONObject();
			helperJson.put("DistributorId", helper.distributorId);
			helperJson.put("FirstName", helper.firstName);
			helperJson.put("LastName", helper.lastName);

			json.put("Helper", helperJson);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
