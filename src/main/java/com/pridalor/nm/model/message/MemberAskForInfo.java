package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 98 request that asks the server to request the missing details from one member,
 * named in a Member object.
 */
public class MemberAskForInfo {

	public static JSONObject create(int memberId) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMemberAskForInfo);

			// Member element
			JSONObject member = new JSONObject();
			member.put("MemberId", memberId);

			json.put("Member", member);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
