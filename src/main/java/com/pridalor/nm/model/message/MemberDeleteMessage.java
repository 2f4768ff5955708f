package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a type 63 request that deletes members; each id becomes one {MemberId} entry of the
 * Members array.
 */
public class MemberDeleteMessage {

	public static JSONObject create(List<Integer> memberIds) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeMemberDelete);

			// Members element
			JSONArray members = new JSONArray();
			for (Integer memberId : memberIds) {
				JSONObject member = new JSONObject();
				member.put("MemberId", memberId);
				members.put(member);
			}

			json.put("Members", members);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
