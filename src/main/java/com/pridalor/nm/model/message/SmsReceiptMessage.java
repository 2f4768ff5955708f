package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;
import com.pridalor.nm.util.SmsUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the type 60 receipt for an SMS handed to the SMS app: Success 1 or 0, the failure code
 * (0 none, 1 not capable, 2 cancelled, 3 failed), the phone number and the text.
 */
public class SmsReceiptMessage {

	public static JSONObject create(int success, SmsUtil.StatusCode statusCode, String phoneNumber, String text) {
		JSONObject msg = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();

			// Id element
			MessageWrapper builder = new MessageWrapper();
			jsonApi.put("Id", builder.create());

			// Message element
			JSONObject json = new JSONObject();
			json.put("Type", Constants.MsgTypeSmsReceipt);

			// SmsReceipt element
			JSONObject receipt = new JSONObject();
			receipt.put("Success", success);

			if (statusCode == null) {
				statusCode = SmsUtil.StatusCode.SMSFailureNotUsed;
			}
			receipt.put("StatusCode", statusCode.getValue());
			receipt.put("Telephone", phoneNumber == null ? "" : phoneNumber);
			receipt.put("Text", text == null ? "" : text);

			json.put("SmsReceipt", receipt);
			jsonApi.put("Message", json);
			msg.put("pridaLorApi", jsonApi);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return msg;
	}
}
