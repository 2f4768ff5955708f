/*
 * Builds the request that deletes a selfie video, identified only by the selfieMediaId of the
 * selected MediaItem.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.MediaItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieVideoDeleteMessage {
    public static JSONObject create(MediaItem selectedMediaItem) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            JSONObject selfieVideo = new JSONObject();

            // Only the id is read from the item; a null selectedMediaItem throws
            // NullPointerException here, which the JSONException catch does not handle.
            selfieVideo.put("SelfieVideoId", selectedMediaItem.selfieMediaId);

            message.put("Type", Constants.MsgTypeSelfieVideoDelete);

            message.put("SelfieVideo", selfieVideo);
            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
