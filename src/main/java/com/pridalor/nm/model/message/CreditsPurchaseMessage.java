/*
 * Builds a purchase-credits request shaped pridaLorApi{Id, Message{Type, PurchaseInfo}}. Id is the
 * App/User/Device header from MessageWrapper, and PurchaseInfo holds each map entry as a string
 * field. A JSONException is printed rather than thrown, so the returned object may be empty.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditsPurchaseMessage {
	public static JSONObject create(HashMap<String, String> purchaseInfo) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// ID element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypePurchaseCredits);

			// PurchaseInfo element
			HashMap<String, String> copy = new HashMap<String, String>(purchaseInfo);
			JSONObject purchaseInfoJson = new JSONObject();
			// The loop reads a copy of the map. A null purchaseInfo throws NullPointerException,
			// which the JSONException catch does not handle.
			for (Map.Entry<String, String> p : copy.entrySet()) {
			    // An entry with a null value is left out, because JSONObject.put with null removes
			    // the key instead of storing it.
			    purchaseInfoJson.put(p.getKey(), p.getValue());
			}
			json.put("PurchaseInfo", purchaseInfoJson);
			jsonApi.put("Message", json);

			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			// Handle the exception
			e.printStackTrace();
		}
		return msg;
	}
}
