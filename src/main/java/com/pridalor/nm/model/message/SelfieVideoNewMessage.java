/*
 * Builds the request that registers a new selfie video from its URLs, title, message text, length
 * and product time ranges, in the same "pridaLorApi" envelope.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.ProductTime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieVideoNewMessage {
    public static JSONObject create(String url, String title, String message, String thumbnailUrl, int length, ArrayList<ProductTime> times) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject messageObject = new JSONObject();

            JSONObject selfieVideo = new JSONObject();
            // With org.json, a null url, thumbnailUrl, title or message removes that key instead
            // of sending null.
            selfieVideo.put("Url", url);
            selfieVideo.put("ThumbnailUrl", thumbnailUrl);
            selfieVideo.put("Title", title);
            selfieVideo.put("Message", message);
            selfieVideo.put("Length", length);
            // The array keeps the order of times; each ProductTime becomes one {StartTime,
            // StopTime, ProductId} object, so three ranges give three elements.
            JSONArray jsonTimesArray = new JSONArray();

            // times must be non-null, because iterating null throws NullPointerException, which
            // escapes the JSONException catch.
            for (ProductTime selProdTime : times) {
                JSONObject jsonProductTime = new JSONObject();
                jsonProductTime.put("StartTime", selProdTime.getStartTime());
                jsonProductTime.put("StopTime", selProdTime.getStopTime());
                jsonProductTime.put("ProductId", selProdTime.getProductId());
                jsonTimesArray.put(jsonProductTime);
            }

            selfieVideo.put("Times", jsonTimesArray);

            messageObject.put("Type", Constants.MsgTypeSelfieVideoNew);

            messageObject.put("SelfieVideo", selfieVideo);
            id.put("Message", messageObject);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
