package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.HistoryItemAdd;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 87 request that adds one history line to a member: the kind of line chosen from
 * the server's AddHistories (its HistoryTypeId and Text) and the date it happened.
 */
public class MemberHistoryAddMessage {

	public static JSONObject create(HistoryItemAdd historyItemAdd, Calendar date, int memberId) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMemberHistoryAdd);

			// MemberHistory element
			JSONObject history = new JSONObject();
			history.put("MemberId", memberId);
			history.put("HistoryTypeId", historyItemAdd.historyTypeId);
			history.put("Text", historyItemAdd.text);

			// No date means now.
			if (date == null) {
				date = Calendar.getInstance();
			}
			// Same minute-precision UTC format as the other requests.
			SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));
			history.put("MemberHistoryDate", dateformatJava.format(date.getTime()));

			json.put("MemberHistory", history);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
