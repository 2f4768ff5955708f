/*
 * Builds the request that saves edits to an existing selfie video. It sends the video's id, title,
 * message text and its full list of product time ranges, all taken from the MediaItem.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.MediaItem;
import com.pridalor.nm.model.ProductTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieVideoEditMessage {

    public static JSONObject create(MediaItem mi) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            JSONObject selfieVideo = new JSONObject();

            selfieVideo.put("SelfieVideoId", mi.selfieMediaId);
            selfieVideo.put("Title", mi.title);
            selfieVideo.put("Message", mi.message);

            // Times is rebuilt from every entry in mi.times, so the whole current list is sent
            // each time; an empty list sends an empty array.
            JSONArray times = new JSONArray();

            // Each ProductTime becomes one {StartTime, StopTime, ProductId} object in list order;
            // for example, two tagged products give a two-element array.
            for (ProductTime selectedProductTime : mi.times) {
                JSONObject jsonProductTime = new JSONObject();
                jsonProductTime.put("StartTime", selectedProductTime.getStartTime());
                jsonProductTime.put("StopTime", selectedProductTime.getStopTime());
                jsonProductTime.put("ProductId", selectedProductTime.getProductId());
                times.put(jsonProductTime);
            }

            selfieVideo.put("Times", times);

            message.put("Type", Constants.MsgTypeSelfieVideoEdit);

            message.put("SelfieVideo", selfieVideo);
            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
