package com.pridalor.nm.model.message;

import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Types;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 19 request for a page of alerts. A non-null oldest item asks for the alerts
 * older than it (OldestAlertId, OldestAlertDate); Filter and Search are sent only when given.
 */
public class AlertListMessage {

	public static JSONObject create(AlertItem oldest, boolean append, Types.AlertFilterType filterType, String searchStr) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeAlertList);

			if (oldest != null) {
				json.put("OldestAlertId", oldest.alertId);

				if (oldest.getCreateDate() != null) {
					// Same minute-precision UTC format as the other requests.
					SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));
					json.put("OldestAlertDate", dateformatJava.format(oldest.getCreateDate().getTime()));
				}
			}

			json.put("Append", append ? 1 : 0);

			if (filterType != null) {
				json.put("Filter", filterType.getValue());
			}

			if (searchStr != null && searchStr.length() > 0) {
				json.put("Search", searchStr);
			}

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
