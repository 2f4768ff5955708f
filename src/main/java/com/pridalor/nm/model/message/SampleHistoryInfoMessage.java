/*
 * Builds the request for the information of one sample history entry.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleHistoryInfoMessage {
    public static JSONObject create(int shareId) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeSampleHistoryInfoMessage);
            // The parameter named shareId is sent under the key SampleHistoryId without checks, so
            // -1 or 0 passes straight through.
            message.put("SampleHistoryId", shareId);
            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
