package com.pridalor.nm.model.message;

import android.util.Log;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.CustomMsg;
import com.pridalor.nm.model.InvitationItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 5 invite that always holds exactly one recipient in the Recipients array.
 */
public class InviteMessage {

	public static JSONObject create(InvitationItem invitation, int inviteeMemberId,
			Calendar dateTime, int method, int methodApp, int templateId,
			CustomMsg customMsg, String dripCampaign) {

		JSONObject inviteMsg = new JSONObject();
		try {
			// Build the Api element
			JSONObject jsonApi = new JSONObject();
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// The Message element
			JSONObject jsonMsg = new JSONObject();
			jsonMsg.put("Type", Constants.MsgTypeInvite);
			
			// Always set the SMS capable flag to 1
			jsonMsg.put("SmsCapable", 1);

			// The Recipients element
			JSONArray jsonRecipients = new JSONArray();

			JSONObject jsonRecipient = new JSONObject();
			// An inviteeMemberId of -1 means a new person, who gets names plus whichever of email,
			// telephone and language are non-empty. Anyone else gets only MemberId.
			if (inviteeMemberId == -1) {
				JSONObject member = jsonRecipient;
				// If this is a new invite, build out the new member values
				member.put("FirstName", invitation.firstName);
				member.put("LastName", invitation.lastName);

				if (invitation.email != null && invitation.email.length() > 0) {
					member.put("Email", invitation.email);
				}

				if (invitation.telephone != null && invitation.telephone.length() > 0) {
					member.put("Telephone", invitation.telephone);
				}
				
				if (invitation.language != null && invitation.language.length() > 0) {
					member.put("Language", invitation.language);
				}
			} else {
				// Otherwise, just transmit the member id
				jsonRecipient.put("MemberId", inviteeMemberId);
			}

			// Add the data scheduling info
			if (dateTime != null) {
				// The reminder time is sent to the minute on a 24-hour clock, in UTC whatever the
				// device zone; Locale.US keeps the digits ASCII.
				SimpleDateFormat dateformatJava = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm", Locale.US);
				dateformatJava.setTimeZone(TimeZone.getTimeZone("UTC"));

				jsonRecipient.put("ReminderScheduleDateTime", dateformatJava.format(dateTime.getTime()));
			}

			if (dripCampaign != null) {
				jsonRecipient.put("DripCampaign", dripCampaign);
			}
			
			// Add the method to send the invitation with
			// Method 7 is sent through the email server
			if (method == 7) {
				jsonRecipient.put("MethodEmailServer", "1");
				method = 0;
			}
			
			jsonRecipient.put("Method", method);
			
			// A methodApp of 0 and a templateId of -1 mean unset, so those keys are left out.
			if (methodApp != 0) {
				jsonRecipient.put("MethodApp", methodApp);
			}

			// If there is a custom template then override the template id
			if (templateId != -1) {
				jsonMsg.put("TemplateId", templateId);
			}

			// If we have custom message text add it
			if (customMsg != null) {
				JSONObject template = new JSONObject();
				template.put("SMS", customMsg.textMsg);
				template.put("Title", customMsg.emailSubject);
				template.put("Body", customMsg.emailContent);
				jsonMsg.put("CustomTemplate", template);
			}

			jsonRecipients.put(jsonRecipient);
			jsonMsg.put("Recipients", jsonRecipients);

			jsonApi.put("Message", jsonMsg);
			inviteMsg.put("pridaLorApi", jsonApi);
			
		Log.d("PreviewHtml", "The invite message is: " + inviteMsg.toString());
			
		} catch (JSONException e) {
			// Handle the exception
			e.printStackTrace();
		}

		return inviteMsg;
	}
}
