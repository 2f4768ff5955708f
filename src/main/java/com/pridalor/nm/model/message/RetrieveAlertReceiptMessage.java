/*
 * Builds the receipt for a retrieved alert. It always carries AlertId and, when the caller asks
 * and a location is known, adds the current coordinates, accuracy and provider.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.Globals;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveAlertReceiptMessage {
    public static JSONObject create(int alertId, boolean includeLocation) {
        JSONObject o = new JSONObject();
        try {
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeRetrieveAlertReceipt);

            JSONObject alert = new JSONObject();
            alert.put("AlertId", alertId);
            // A true includeLocation is not enough on its own: with no current location, the Alert
            // object holds only AlertId.
            if (includeLocation) {
                if (Globals.currentLocation != null && Globals.currentLocation.location != null) {
                    alert.put("Latitude", Globals.currentLocation.location.getLatitude());
                    alert.put("Longitude", Globals.currentLocation.location.getLongitude());
                    if (Globals.currentLocation.location.hasAccuracy()) {
                        alert.put("Accuracy", Globals.currentLocation.location.getAccuracy());
                    } else {
                        // -1 is sent when the location has no accuracy, so Accuracy always comes
                        // with Latitude and Longitude.
                        alert.put("Accuracy", -1);
                    }
                    // Provider is read from the location holder itself, not from its location
                    // field.
                    alert.put("Provider", Globals.currentLocation.provider);
                }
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
