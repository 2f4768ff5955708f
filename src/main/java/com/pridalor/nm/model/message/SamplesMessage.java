package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 89 request for the samples screens in one country and language; each
 * abbreviation is sent only when set, and the server falls back to its defaults otherwise.
 */
public class SamplesMessage {

	public static JSONObject create(String countryAbbr, String languageAbbr) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeSamples);

			if (countryAbbr != null && countryAbbr.length() > 0) {
				json.put("Country", countryAbbr);
			}

			if (languageAbbr != null && languageAbbr.length() > 0) {
				json.put("Language", languageAbbr);
			}

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
