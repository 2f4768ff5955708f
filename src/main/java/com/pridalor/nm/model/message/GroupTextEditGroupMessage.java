/*
 * Builds the request that updates a text group, shaped pridaLorApi{Id, Message{Type, Group{Name,
 * ExternalId}}}. The externalId identifies the group and Name carries its name. Unlike the delete
 * request, the id sits inside Group here.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextEditGroupMessage {

	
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
			message.put("Type", Constants.MsgTypeGroupTextEditGroup);
			
			// Build Group element
			JSONObject jsonGroup = new JSONObject();
			// Both values come from the same GroupTextGroupInfo, so any new name must already be
			// set on the passed object. A null value drops its key.
			jsonGroup.put("Name", group.name);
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
