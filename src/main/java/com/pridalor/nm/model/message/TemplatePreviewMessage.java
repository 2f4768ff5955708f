/*
 * Builds a template preview request for one template and member, optionally tied to a selfie media
 * item.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplatePreviewMessage {
    public static JSONObject create(int templateId, int memberId, int selfieMediaId) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeTemplatePreview);

            JSONObject template = new JSONObject();

            template.put("TemplateId", templateId);
            template.put("MemberId", memberId);
            // Both -1 and 0 mean no selfie media, so the key is left out. For example, 0 gives a
            // Template with only TemplateId and MemberId, while 17 also adds SelfieMediaId 17.
            if (selfieMediaId != -1 && selfieMediaId != 0) {
                template.put("SelfieMediaId", selfieMediaId);
            }
            message.put("Template", template);

            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
