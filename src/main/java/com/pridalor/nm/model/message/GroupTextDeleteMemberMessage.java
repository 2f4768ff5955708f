/*
 * Builds the request that removes a member from a text group, shaped pridaLorApi{Id, Message{Type,
 * ExternalId}}. Only the member's externalId is sent, and the group is not named in the request.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupMember;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextDeleteMemberMessage {
	
	public static JSONObject create(GroupTextGroupMember member) {
		
		JSONObject msg = new JSONObject();
		try {
			// Build JSON api element
			JSONObject jsonApi = new JSONObject();
			
			// Build Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build Message element
			JSONObject message = new JSONObject();
			message.put("Type", Constants.MsgTypeGroupTextDeleteMember);
			// This uses the same key as the delete-group request, so only the Type value tells the
			// two apart.
			message.put("ExternalId", member.externalId);
			
			jsonApi.put("Message", message);
			
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return msg;
	}
}
