/*
 * Builds the selfie video approval request, nesting the caller's title and message text in a
 * "SelfieVideo" object under the typed Message.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieVideoApproveMessage {
    public static JSONObject create(String title, String message) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            // messageObject is the envelope because the name message is taken by the text
            // parameter, which goes into selfieVideo's own "Message" key.
            JSONObject messageObject = new JSONObject();

            JSONObject selfieVideo = new JSONObject();
            // With org.json, putting a null title or message removes that key rather than sending
            // a JSON null.
            selfieVideo.put("Title", title);
            selfieVideo.put("Message", message);

            messageObject.put("Type", Constants.MsgTypeSelfieVideoApprove);

            messageObject.put("SelfieVideo", selfieVideo);
            id.put("Message", messageObject);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
