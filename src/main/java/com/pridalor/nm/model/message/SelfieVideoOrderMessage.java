/*
 * Builds the reorder request for the user's selfie videos. Each content item of the list becomes
 * one {SelfieVideoId, Sequence} entry of the SelfieVideos array, under the usual Id header and
 * pridaLorApi envelope.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.MediaItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfieVideoOrderMessage {

    /**
     * Type 103. Each selfie in the list goes out as {SelfieVideoId, Sequence}; the add card
     * (isContent false, no SelfieMediaId) is skipped.
     */
    public static JSONObject create(ArrayList<MediaItem> selfies) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeSelfieVideoOrder);

            // Entries keep the list's order. Sequence is copied as stored on each item, not
            // derived from its index, so an item that was not renumbered keeps its old Sequence.
            JSONArray selfieVideos = new JSONArray();
            for (MediaItem mi : selfies) {
                // A list that is empty, or that holds only skipped items, still sends an empty
                // SelfieVideos array.
                if (!mi.isContent || mi.selfieMediaId == null) {
                    continue;
                }
                JSONObject selfieVideo = new JSONObject();
                selfieVideo.put("SelfieVideoId", mi.selfieMediaId);
                selfieVideo.put("Sequence", mi.sequence);
                selfieVideos.put(selfieVideo);
            }

            message.put("SelfieVideos", selfieVideos);
            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
