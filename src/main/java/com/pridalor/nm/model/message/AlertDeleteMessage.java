package com.pridalor.nm.model.message;

import com.pridalor.nm.model.AlertItem;
import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Types;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 20 request that sets the status of one or more alerts. Each entry of the Alerts
 * array holds AlertId and the new Status (0 unread, 1 read, 2 deleted).
 */
public class AlertDeleteMessage {

	/**
	 * A single id means the alert is deleted.
	 */
	public static JSONObject create(int alertId) {
		JSONArray alerts = new JSONArray();
		try {
			JSONObject alert = new JSONObject();
			alert.put("AlertId", alertId);
			alert.put("Status", Types.AlertStatusType.DELETED.getValue());
			alerts.put(alert);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return build(alerts);
	}

	/**
	 * Each item is sent with the status it holds now; the caller sets it before the call. The
	 * "more alerts" row (select all checks it too) is no alert and is left out.
	 */
	public static JSONObject create(ArrayList<AlertItem> alertItems) {
		JSONArray alerts = new JSONArray();
		try {
			for (AlertItem alertItem : alertItems) {
				if (alertItem.moreAlertsItem) {
					continue;
				}
				JSONObject alert = new JSONObject();
				alert.put("AlertId", alertItem.alertId);
				alert.put("Status", alertItem.getStatus().getValue());
				alerts.put(alert);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return build(alerts);
	}

	private static JSONObject build(JSONArray alerts) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeAlertDelete);
			json.put("Alerts", alerts);

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
