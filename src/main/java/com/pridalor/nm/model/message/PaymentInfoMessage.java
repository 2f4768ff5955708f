/*
 * Builds the payment-info request, shaped pridaLorApi{Id, Message{Type, NoLog, PaymentInfo}}. Each
 * map entry is copied into PaymentInfo as a string field. NoLog is always added, as the string "1"
 * rather than a number. Apart from this flag and the element name, the request matches the credits
 * purchase request.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentInfoMessage {
	public static JSONObject create(HashMap<String, String> paymentInfo) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// ID element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypePaymentInfo);
			
			// NoLog flag
			json.put("NoLog", "1");

			// PaymentInfo element
			HashMap<String, String> copy = new HashMap<String, String>(paymentInfo);
			// Entries are read from a copy of the map. A null value is left out because put with
			// null removes the key. A null map throws NullPointerException outside the
			// JSONException catch.
			JSONObject purchaseInfoJson = new JSONObject();
			for (Map.Entry<String, String> p : copy.entrySet()) {
			    purchaseInfoJson.put(p.getKey(), p.getValue());
			}
			json.put("PaymentInfo", purchaseInfoJson);
			jsonApi.put("Message", json);

			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			// Handle the exception
			e.printStackTrace();
		}
		return msg;
	}
}
