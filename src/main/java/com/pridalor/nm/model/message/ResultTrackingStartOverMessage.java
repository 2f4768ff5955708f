/*
 * Builds the JSON request that restarts result tracking; its Message carries only the type, next
 * to the wrapper's Id.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultTrackingStartOverMessage {
    public static JSONObject create() {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeResultTrackingStartOver);

            id.put("Message", message);

            // If a JSONException is thrown before this put, o comes back empty, with only a
            // printed stack trace.
            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
