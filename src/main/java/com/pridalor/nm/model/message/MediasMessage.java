package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 72 request for one level of the media catalogue. MediasType is the grid,
 * category or "more" id (numeric text); Search is "" or the upper-cased search text; Country and
 * Language pick the catalogue and are sent only when set.
 */
public class MediasMessage {

	public static JSONObject create(String type, String search, String country, String language) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMedias);

			json.put("MediasType", type);

			if (search == null) {
				search = "";
			}
			json.put("Search", search);

			if (country != null && country.length() > 0) {
				json.put("Country", country);
			}

			if (language != null && language.length() > 0) {
				json.put("Language", language);
			}

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
