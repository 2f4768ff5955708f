package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type 83 request carries nothing beyond the shared Id header and its Type field.
 */
public class GroupTextSubscriptionMessage {
	
	public static JSONObject create() {
		
		JSONObject msg = new JSONObject();
		try {
			// Build JSON api element
			JSONObject jsonApi = new JSONObject();
			
			// Build Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeGroupTextGetSubscriptionInfo);
			jsonApi.put("Message", json);
			
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return msg;
	}
}
