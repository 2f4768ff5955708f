/*
 * Builds the login request: name, password, session id and the current app mode under Message,
 * plus an optional NewBrand. Missing name, password or session id are sent as empty strings, so
 * those keys are always present. The Id header is built from the current globals before the login
 * fields are added.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginMessage {

	public static JSONObject create(String name, String password, String sessionId, String newBrand) {
		JSONObject msg = new JSONObject();
		try {
			// Build the JSON API element
			JSONObject jsonApi = new JSONObject();
			
			// Build the Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// The Message element
			JSONObject json = new JSONObject();			
			json.put("Type", Constants.MsgTypeLogin);
			
			// Without these defaults, put with null would drop the key. For example, a login by
			// session id alone still sends Password "" and DistributorId "".
			if (password == null) {
				password = "";
			}
			
			if (sessionId == null) {
				sessionId = "";
			}
			
			if (name == null) {
				name = "";
			}

			// The name argument is sent under the DistributorId key.
			json.put("DistributorId", name);
			json.put("Password", password);
			json.put("SessionId", sessionId);
			// Globals.appMode must be set before calling, or this throws a NullPointerException
			// that the catch does not handle.
			json.put("AppMode", Globals.appMode.getValue());
			
			if (newBrand != null) {
				json.put("NewBrand", newBrand);
			}
			
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			// Handle the exception
			e.printStackTrace();
		}
		
		return msg;
	}
}
