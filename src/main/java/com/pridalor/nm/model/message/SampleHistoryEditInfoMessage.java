/*
 * Builds the edit request for one sent sample's recipient: a fresh Id header from MessageWrapper,
 * then a flat Message holding Type and eleven fields copied from the SentSample, all wrapped under
 * pridaLorApi.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.model.rest.response.SentSample;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleHistoryEditInfoMessage {
    /**
     * Type 109. Sends the edited recipient of one sent sample under the same keys the history row
     * is read with; null fields drop their key.
     */
    public static JSONObject create(SentSample sentSample) {
        JSONObject o = new JSONObject();
        try {
            // This object becomes the pridaLorApi body, so both Id and Message are put into it.
            JSONObject id = new JSONObject();
            id.put("Id", new MessageWrapper().create());

            JSONObject message = new JSONObject();
            message.put("Type", Constants.MsgTypeSamplesEditInfo);
            // The recipient fields sit directly on Message rather than in a nested object. A null
            // sentSample throws NullPointerException here, which the JSONException catch does not
            // handle.
            message.put("SampleHistoryId", sentSample.getSampleHistoryId());
            message.put("FirstName", sentSample.getFirstName());
            message.put("LastName", sentSample.getLastName());
            message.put("Email", sentSample.getEmail());
            message.put("Telephone", sentSample.getTelephone());
            message.put("Street", sentSample.getStreet());
            message.put("Street2", sentSample.getStreet2());
            message.put("City", sentSample.getCity());
            message.put("StateAbbr", sentSample.getStateAbbr());
            message.put("PostalCode", sentSample.getPostalCode());
            message.put("CountryAbbr", sentSample.getCountryAbbr());
            id.put("Message", message);

            o.put("pridaLorApi", id);

        } catch (JSONException e) {
            // On a JSON error the stack trace is printed and o is returned as built so far,
            // possibly without its pridaLorApi key.
            e.printStackTrace();
        }
        return o;
    }
}
