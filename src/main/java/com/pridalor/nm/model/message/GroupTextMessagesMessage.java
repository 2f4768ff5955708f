/*
 * Builds the request for a group's messages, shaped pridaLorApi{Id, Message{Type,
 * Group{ExternalId}}}. The group is identified only by its externalId, nested under Group.
 * Exceptions are printed, not rethrown.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextMessagesMessage {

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
			message.put("Type", Constants.MsgTypeGroupTextMessages);
			
			// Build Group element
			JSONObject jsonGroup = new JSONObject();
			// Only the group id is sent, so no range or count limits which messages are requested.
			jsonGroup.put("ExternalId", group.externalId);
			message.put("Group", jsonGroup);
			jsonApi.put("Message", message);
			
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return msg;
	}
}
