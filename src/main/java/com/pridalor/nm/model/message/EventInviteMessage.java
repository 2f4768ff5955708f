package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.InvitationItem;
import com.pridalor.nm.model.MemberSendItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 32 invite to one event. The recipients are either the one new person in
 * invitation, or every checked member of members; each carries the send method as in the type 5
 * invite.
 */
public class EventInviteMessage {

	public static JSONObject create(int eventId, InvitationItem invitation, List<MemberSendItem> members,
			Calendar dateTime, int method, int methodApp) {

		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeEventInvite);

			// Event element
			JSONObject eventJson = new JSONObject();
			eventJson.put("EventId", eventId);
			json.put("Event", eventJson);

			// The Recipients element
			JSONArray jsonRecipients = new JSONArray();

			if (invitation != null) {
				// A new person: names plus whichever of the other fields are non-empty.
				JSONObject jsonRecipient = new JSONObject();
				jsonRecipient.put("FirstName", invitation.firstName);
				jsonRecipient.put("LastName", invitation.lastName);

				if (invitation.email != null && invitation.email.length() > 0) {
					jsonRecipient.put("Email", invitation.email);
				}

				if (invitation.telephone != null && invitation.telephone.length() > 0) {
					jsonRecipient.put("Telephone", invitation.telephone);
				}

				if (invitation.language != null && invitation.language.length() > 0) {
					jsonRecipient.put("Language", invitation.language);
				}

				if (invitation.country != null && invitation.country.length() > 0) {
					jsonRecipient.put("Country", invitation.country);
				}

				jsonRecipients.put(jsonRecipient);
			} else if (members != null) {
				// Existing members: only the checked ones, by id.
				for (MemberSendItem member : members) {
					if (member.checked) {
						JSONObject jsonRecipient = new JSONObject();
						jsonRecipient.put("MemberId", member.getMemberId());
						jsonRecipients.put(jsonRecipient);
					}
				}
			}

			// The same scheduling and method keys go on every recipient.
			for (int i = 0; i < jsonRecipients.length(); i++) {
				JSONObject jsonRecipient = jsonRecipients.getJSONObject(i);

				if (dateTime != null) {
					SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
					dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));
					jsonRecipient.put("ReminderScheduleDateTime", dateformatJava.format(dateTime.getTime()));
				}

				// Method 7 is sent through the email server; -1 means the send view gave none.
				int recipientMethod = method;
				if (recipientMethod == 7) {
					jsonRecipient.put("MethodEmailServer", "1");
					recipientMethod = 0;
				}

				if (recipientMethod >= 0) {
					jsonRecipient.put("Method", recipientMethod);
				}

				if (methodApp > 0) {
					jsonRecipient.put("MethodApp", methodApp);
				}
			}

			json.put("Recipients", jsonRecipients);

			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
