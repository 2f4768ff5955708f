/*
 * Builds the request that sends one text into a group, shaped pridaLorApi{Id, Message{Type,
 * TempId, ExternalId, Text}}. TempId and Text come from the local message, and ExternalId
 * identifies the group. A JSONException is printed and the partial object returned.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.GroupTextGroupInfo;
import com.pridalor.nm.model.GroupTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupTextMessageSend {

	public static JSONObject create(GroupTextGroupInfo group, GroupTextMessage message) {
		
		JSONObject msg = new JSONObject();
		try {
			// Build JSON api element
			JSONObject jsonApi = new JSONObject();
			
			// Build Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeGroupTextSend);
			// tempId is read from the message object, not from the group. A null text is dropped
			// from the JSON rather than sent as null.
			json.put("TempId", message.tempId);
			
			json.put("ExternalId", group.externalId);
			json.put("Text", message.text);
			jsonApi.put("Message", json);
			
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return msg;
	}
}
