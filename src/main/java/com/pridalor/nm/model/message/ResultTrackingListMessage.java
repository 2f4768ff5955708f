/*
 * Builds the JSON request that lists result-tracking entries; its Message carries only the type,
 * next to the wrapper's Id.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultTrackingListMessage {
    public static JSONObject create() {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeResultTrackingList);

            id.put("Message", message);

            // If a JSONException is thrown before this put, o comes back empty and the printed
            // stack trace is the only sign of it.
            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
