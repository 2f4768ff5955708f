package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 3 request whose header carries no user credentials.
 */
public class ReportMessage {

	public static JSONObject create() {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// ID element
			MessageWrapper builder = new MessageWrapper();
			JSONObject json = builder.create();
			
			// Don't include the credentials in the send
			JSONObject jsonUser = json.getJSONObject("User");
			// Id and Signature are replaced by empty UserId and Password, so the keys exist but
			// carry nothing; SessionId stays.
			jsonUser.remove("Id");
			jsonUser.remove("Signature");
			
			// Still include them but be blank
			jsonUser.put("UserId", "");
			jsonUser.put("Password", "");
			jsonApi.put("Id", json);
			
			// Now build the Message element
			JSONObject message = new JSONObject();
			message.put("Type", Constants.MsgTypeReport);
			
			jsonApi.put("Message", message);
			
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return msg;
	}
}
