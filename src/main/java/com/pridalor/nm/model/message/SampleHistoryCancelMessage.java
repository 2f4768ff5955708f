package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleHistoryCancelMessage {
    /**
     * Type 108. Cancels one sent sample; the id is sent as the text the history row holds, under
     * the same SampleHistoryId key as type 105.
     */
    public static JSONObject create(String sampleHistoryId) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeSamplesCancel);
            message.put("SampleHistoryId", sampleHistoryId);
            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
