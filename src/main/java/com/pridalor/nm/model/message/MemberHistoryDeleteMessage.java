package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 88 request that deletes one editable history line of a member.
 */
public class MemberHistoryDeleteMessage {

	public static JSONObject create(int memberHistoryId, int memberId) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMemberHistoryDelete);

			// MemberHistory element
			JSONObject history = new JSONObject();
			history.put("MemberHistoryId", memberHistoryId);
			history.put("MemberId", memberId);

			json.put("MemberHistory", history);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
