package com.pridalor.nm.model.message;

import android.os.Build;

import com.pridalor.nm.libs.Lib;
import com.pridalor.nm.model.Globals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Id header that every request places under pridaLorApi.Id, describing the app, the
 * user and the device.
 */
public class MessageWrapper {
	public JSONObject create() {
		return createWithOptions(null);
	}
	
	JSONObject createWithOptions(List<String> appApi) {
		JSONObject largeMsg = new JSONObject();
		try {
			// App element
			JSONObject app = new JSONObject();
			app.put("Type", "DISTRIBUTOR");
			app.put("Version", Globals.appVersion);
			app.put("Package", "com.plexus.engageapp");
			
			// Optional extra parameter, added only when both parts are set
			if (Globals.str1 != null && Globals.str2 != null) {
				app.put(Lib.getString(Globals.str1), Globals.str2);
			}
			
			// User element
			JSONObject user = new JSONObject();
			user.put("Id", Globals.userId);
			user.put("Signature", Globals.userSignature);
			user.put("SessionId", Globals.sessionId);
			
			// Language and Country are added only when non-empty, and each getter is called twice.
			if (Lib.getLanguage() != null && !Lib.getLanguage().isEmpty()) {
				user.put("Language", Lib.getLanguage());
			}
			
			if (Lib.getCountry() != null && !Lib.getCountry().isEmpty()) {
				user.put("Country", Lib.getCountry());
			}
			
			// Device element
			JSONObject device = new JSONObject();
			device.put("Type", "Android");
			device.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
			device.put("OSVersion", Build.VERSION.RELEASE);
			device.put("Id", Globals.deviceId);
			
			device.put("AppBannerRevisionNumber", Globals.bannerId);
			device.put("AppBrandingRevisionNumber", Globals.brandingId);

			largeMsg.put("App", app);
			largeMsg.put("User", user);
			largeMsg.put("Device", device);
			
			// SupportedFeatures appears only through createWithOptions with a non-null list;
			// create() never adds it.
			if (appApi != null) {
				largeMsg.put("SupportedFeatures", new JSONArray(appApi));
			}
			
		} catch(JSONException e) {
			e.printStackTrace();
		}

		return largeMsg;
	}
	
	/**
	 * Returns pridaLorApi.Response when both levels exist as objects; otherwise the whole wrapper
	 * comes back unchanged.
	 */
	public static JSONObject getResponseObj(JSONObject resultWrapper) {
		JSONObject resultObj = resultWrapper;
		try {
			resultObj = resultWrapper.getJSONObject("pridaLorApi").getJSONObject("Response");
		} catch (JSONException e) {}
		
		return resultObj;
	}
}
