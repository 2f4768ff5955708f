package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 15 request that removes helpers; each id becomes one {DistributorId} entry of
 * the Helpers array.
 */
public class HelperDeleteMessage {

	public static JSONObject create(List<String> distributorIds) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeHelperDelete);

			// Helpers element
			JSONArray helpers = new JSONArray();
			for (String distributorId : distributorIds) {
				JSONObject helperJson = new JSONObject();
				helperJson.put("DistributorId", distributorId);
				helpers.put(helperJson);
			}

			json.put("Helpers", helpers);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
