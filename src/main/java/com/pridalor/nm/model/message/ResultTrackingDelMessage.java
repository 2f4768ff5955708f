/*
 * Builds the JSON request that deletes one result-tracking entry by id, in the same "pridaLorApi"
 * envelope of "Id" and "Message".
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultTrackingDelMessage {
    public static JSONObject create(int resultTrackId) {

        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeResultTrackingDel);
            // The id is put without checks, so a caller passing -1 or 0 sends that value as is.
            message.put("ResultTrackId", resultTrackId);

            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
