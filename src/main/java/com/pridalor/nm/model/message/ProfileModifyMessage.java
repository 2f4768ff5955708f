package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileModifyMessage {

	/**
	 * Builds a type 25 request; a null fields array leaves out the Fields key entirely.
	 */
	public static JSONObject create(JSONArray fields) {
		
		JSONObject msg = new JSONObject();
		try {
			// Build the JSON Api element
			JSONObject jsonApi = new JSONObject();
			
			// Build the Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// Build the Message element
			JSONObject message = new JSONObject();
			message.put("Type", Constants.MsgTypeProfileModify);
			
			// Build the Fields element
			// Turning the JSONArray of single-key objects into one JSONObject
			if (fields != null) {
				JSONObject jsonFields = new JSONObject();
				
				for (int index = 0; index < fields.length(); index++) {
					JSONObject mapObj = fields.getJSONObject(index);
					
					// Each object must hold at least one key, and only its first is read, so
					// {"City":"Oslo"} gives Fields.City "Oslo". On a duplicate key, the later one
					// wins.
					String key = mapObj.keys().next();
					String val = mapObj.getString(key);
					
					jsonFields.put(key, val);
				}
				
				message.put("Fields", jsonFields);
			}
			
			jsonApi.put("Message", message);
			msg.put("pridaLorApi", jsonApi);
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return msg;
	}
}
