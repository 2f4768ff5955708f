/*
 * Builds the request for the user's profile fields, wrapped in pridaLorApi with the shared Id
 * header. When skipMLMApi is true, it adds SkipMLMApi "1" to Message.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFieldsMessage {
	
	public static JSONObject create(boolean skipMLMApi) {
		JSONObject msg = new JSONObject();
		try {
			// Root element
			JSONObject jsonApi = new JSONObject();
			
			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Message element
			JSONObject jsonMessage = new JSONObject();
			jsonMessage.put("Type", Constants.MsgTypeProfileFields);
			
			// When the flag is false, the key is left out entirely instead of being sent as "0".
			if (skipMLMApi) {
				jsonMessage.put("SkipMLMApi", "1");
			}
			
			jsonApi.put("Message", jsonMessage);
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return msg;
	}
}
