/*
 * Builds the request that saves an edited member under Message.Member: id, names, role, email,
 * telephone, notes, prospect state, and optionally language, country and reminder time. The
 * reminder is sent as a minute-precision UTC string. Empty language or country is left out, and
 * other null values are dropped by put. The result is wrapped in pridaLorApi with the shared Id
 * header.
 */
package com.pridalor.nm.model.message;

import android.util.Log;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.MemberItem;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberModifyMessage {
	
	public static JSONObject create(MemberItem memberItem) {
		
		JSONObject msg = new JSONObject();
		try {
			
			// Build the JSON API element
			JSONObject jsonApi = new JSONObject();
			
			// The Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());
			
			// The Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMemberModify);
			
			// The Member element
			JSONObject memberJson = new JSONObject();
			
			// A new formatter is made on each call, using Locale.US so digits stay Western on any
			// device. For example, a reminder at 14:30 in UTC+2 is sent as that day's 12:30, with
			// seconds dropped.
			SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			memberJson.put("MemberId", memberItem.getMemberId());
			memberJson.put("FirstName", memberItem.getFirstName());
			memberJson.put("LastName", memberItem.getLastName());
			
			// Writes the role to the debug log before it is sent.
			Log.d("MemJson", "role integer is: " + memberItem.getRole());
			
			memberJson.put("Role", memberItem.getRole());
			memberJson.put("Email", memberItem.getEmail());
			
			// Both null and empty strings are skipped here, so the key is absent rather than
			// blank.
			if (memberItem.getLanguage() != null && memberItem.getLanguage().length() > 0) {
				memberJson.put("Language", memberItem.getLanguage());
			}
			
			if (memberItem.getCountry() != null && memberItem.getCountry().length() > 0) {
				memberJson.put("Country", memberItem.getCountry());
			}
			
			memberJson.put("Telephone", memberItem.getTelephone());
			memberJson.put("Notes", memberItem.getNotes());
			
			// When no reminder is set, the ReminderScheduleDateTime key is omitted entirely.
			if (memberItem.getReminderScheduleDateTime() != null) {
				memberJson.put("ReminderScheduleDateTime", 
						dateformatJava.format(memberItem.getReminderScheduleDateTime().getTime()));
			}
			
			// getState() must be non-null; its getValue() result is what gets sent.
			memberJson.put("ProspectState", memberItem.getState().getValue());
			
			json.put("Member", memberJson);

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return msg;
	}
}
