package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.MemberItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 39 request that sends only the member id and notes; a null note drops the Notes
 * key rather than sending it empty.
 */
public class MemberNoteMessage {
	
	public static JSONObject create(MemberItem item) {
		
		JSONObject msg = new JSONObject();
		try {
			// Build the JSON API element
			JSONObject jsonApi = new JSONObject();
			
			// Build the Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build the Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMemberNote);
			
			// Build the Member element
			JSONObject member = new JSONObject();
			member.put("MemberId", item.getMemberId());
			member.put("Notes", item.getNotes());
			
			json.put("Member", member);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			// Handle the exception
			e.printStackTrace();
		}
		
		return msg;
	}
}
