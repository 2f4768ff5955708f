/*
 * Builds the JSON request that adds a result-tracking entry. The result is a top-level
 * "pridaLorApi" object holding an "Id" from MessageWrapper and a "Message" with the type and the
 * item's body measurements. Optional fields are left out when the item holds -1 or null.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.ResultTrackingItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultTrackingAddMessage {
    public static JSONObject create(final ResultTrackingItem resultTrackingItem) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeRESULTTRACKING_ADD);
            // A resultTrackId of -1 means no existing entry, so the key is left out rather than
            // sent as -1; GoalWeight follows the same rule below.
            if (resultTrackingItem.resultTrackId != -1) {
                message.put("ResultTrackId", resultTrackingItem.resultTrackId);
            }
            message.put("Weight", resultTrackingItem.weight);
            message.put("Waist", resultTrackingItem.waist);
            message.put("UpperArm", resultTrackingItem.upperArm);
            message.put("Chest", resultTrackingItem.chest);
            message.put("Neck", resultTrackingItem.neck);
            message.put("Thigh", resultTrackingItem.thigh);
            if (resultTrackingItem.goalWeight != -1) {
                message.put("GoalWeight", resultTrackingItem.goalWeight);
            }
            // PhotoExist "1" is sent only with a temp file name, so with no photo neither key
            // appears.
            if (resultTrackingItem.photoTempFileName != null) {
                message.put("PhotoTempFileName", resultTrackingItem.photoTempFileName);
                message.put("PhotoExist", "1");
            }
            id.put("Message", message);
            o.put("pridaLorApi", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
