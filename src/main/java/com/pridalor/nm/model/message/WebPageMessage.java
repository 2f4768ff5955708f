package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 41 request for one web page by name ("HTML<n>", "EXTHTML<n>", "VIEWHELP<id>",
 * ...); the reply echoes PageName. A null name is sent as an empty string.
 */
public class WebPageMessage {

	public static JSONObject create(String pageName) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeWebPage);

			if (pageName == null) {
				pageName = "";
			}
			json.put("PageName", pageName);

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
