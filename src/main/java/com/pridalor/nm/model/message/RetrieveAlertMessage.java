/*
 * Builds the alert retrieval request. It picks the message type by whether an alert id is given
 * and attaches the device's current location from Globals when one is known. The Id comes from
 * createWithOptions with the single option "AlertShare", unlike the plain create() calls in the
 * other messages.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveAlertMessage {
    public static JSONObject create(int alertId, boolean includeAlert) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            List<String> options = new ArrayList<>();
            options.add("AlertShare");
            id.put("Id", new MessageWrapper().createWithOptions(options));

            JSONObject message = new JSONObject();
            // An alertId of -1 means no particular alert: the background retrieval type is used.
            // The same test below leaves out AlertId, so the two checks must stay in step.
            if (alertId != -1) {
                message.put("Type", Constants.MsgTypeRetrieveAlert);
            } else {
                message.put("Type", Constants.MsgTypeRetrieveAlertBackground);
            }
            JSONObject alert = new JSONObject();
            if (alertId != -1) {
                alert.put("AlertId", alertId);
            }
            // Both the holder and its location must be non-null; otherwise no Latitude, Longitude
            // or Accuracy keys are sent at all.
            if (Globals.currentLocation != null && Globals.currentLocation.location != null) {
                alert.put("Latitude", Globals.currentLocation.location.getLatitude());
                alert.put("Longitude", Globals.currentLocation.location.getLongitude());
                if (Globals.currentLocation.location.hasAccuracy()) {
                    alert.put("Accuracy", Globals.currentLocation.location.getAccuracy());
                } else {
                    // -1 is sent when the location reports no accuracy, so Accuracy is always
                    // present whenever coordinates are.
                    alert.put("Accuracy", -1);
                }
            }
            // The flag is sent as the number 1 or 0, not as a JSON boolean.
            if (includeAlert) {
                alert.put("IncludeAlert", 1);
            } else {
                alert.put("IncludeAlert", 0);
            }
            message.put("Alert", alert);
            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
