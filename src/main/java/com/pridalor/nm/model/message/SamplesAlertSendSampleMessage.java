package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 107 request made when an alert asks to send a sample: the sample SKU and the
 * member (id as text) to send it to, with the country and language of the catalogue. Null values
 * are left out.
 */
public class SamplesAlertSendSampleMessage {

	public static JSONObject create(String sampleSKU, String memberId, String countryAbbr, String languageAbbr) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeSamplesAlertSendSample);

			if (sampleSKU != null) {
				json.put("SampleSKU", sampleSKU);
			}

			if (memberId != null) {
				json.put("MemberId", memberId);
			}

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
