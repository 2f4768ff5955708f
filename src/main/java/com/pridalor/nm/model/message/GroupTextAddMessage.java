/*
 * Builds the request that creates a text group named groupName, nested as pridaLorApi{Id,
 * Message{Type, Group{Name}}}. Failures inside the try are printed, and the object built so far is
 * returned.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextAddMessage {

	public static JSONObject create(String groupName) {
		
		JSONObject msg = new JSONObject();
		try {
			// Build JSON api element
			JSONObject jsonApi = new JSONObject();
			
			// Build Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build Message element
			JSONObject message = new JSONObject();
			message.put("Type", Constants.MsgTypeGroupTextAdd);
			
			// Build Group element
			JSONObject jsonGroup = new JSONObject();
			// A null groupName leaves Group empty, since org.json drops keys put with null.
			jsonGroup.put("Name", groupName);
			
			message.put("Group", jsonGroup);
			jsonApi.put("Message", message);
			
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return msg;
	}
}
