package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 106 request that sets or clears the reminder of one member. A null date is sent
 * as an empty ReminderScheduleDateTime, which clears the reminder.
 */
public class MemberSetReminderMessage {

	public static JSONObject create(int memberId, Calendar dateTime) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMemberSetReminder);

			// Member element
			JSONObject member = new JSONObject();
			member.put("MemberId", memberId);

			if (dateTime != null) {
				// Same minute-precision UTC format as the member modify request.
				SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));
				member.put("ReminderScheduleDateTime", dateformatJava.format(dateTime.getTime()));
			} else {
				member.put("ReminderScheduleDateTime", "");
			}

			json.put("Member", member);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
