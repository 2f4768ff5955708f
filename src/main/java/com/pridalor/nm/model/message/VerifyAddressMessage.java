package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 96 request that checks a shipping address. Every entry of params (AddressStreet1,
 * AddressStreet2, AddressCity, AddressState, AddressZipCode, AddressCountry) goes into the Address
 * object; an entry with a null value is left out.
 */
public class VerifyAddressMessage {

	public static JSONObject create(HashMap<String, String> params) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgVerifyAddress);

			// Address element
			JSONObject address = new JSONObject();
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getValue() != null) {
					address.put(p.getKey(), p.getValue());
				}
			}

			json.put("Address", address);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
