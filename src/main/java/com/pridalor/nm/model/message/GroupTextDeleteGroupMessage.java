/*
 * Builds the request that deletes a text group, shaped pridaLorApi{Id, Message{Type, ExternalId}}.
 * The group's externalId sits directly on Message, not under a Group element. A JSONException is
 * printed, not thrown.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextDeleteGroupMessage {

	public static JSONObject create(GroupTextGroupInfo group) {
		
		JSONObject msg = new JSONObject();
		try {
			// Build JSON api element
			JSONObject jsonApi = new JSONObject();
			
			// Build Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build Message element
			JSONObject message = new JSONObject();
			message.put("Type", Constants.MsgTypeGroupTextDeleteGroup);
			
			// group must be non-null, or a NullPointerException escapes the JSONException handler.
			message.put("ExternalId", group.externalId);
			jsonApi.put("Message", message);
			
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return msg;
	}
}
