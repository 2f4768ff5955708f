/*
 * Reports an in-app purchase step to the server, shaped pridaLorApi{Id, Message{Type, Action, Sku,
 * ReturnData}}. The action is converted to text through the Android Context. A JSONException is
 * printed, not thrown.
 */
package com.pridalor.nm.model.message;

import android.content.Context;

import com.pridalor.nm.model.Types;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseMessage {
	public static JSONObject create(Context context, Types.InAppPurchaseAction action, String sku, String returnData) {
		JSONObject msg = new JSONObject();
		try {
			// Build JSON api element
			JSONObject jsonApi = new JSONObject();
			
			// Build Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build Message element
			JSONObject message = new JSONObject();
			// Type is the literal 82 here rather than a named constant from Constants.
			message.put("Type", 82);
			
			// action must be non-null, and its toString(context) result is what gets sent. A null
			// sku or returnData drops that key.
			message.put("Action", action.toString(context));
			message.put("Sku", sku);
			message.put("ReturnData", returnData);
			
			jsonApi.put("Message", message);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return msg;
	}
}
