/*
 * Builds the news-feed request, which takes no parameters: only the shared Id header and a Message
 * with its Type under pridaLorApi. A JSONException is printed, and whatever was built is returned.
 */
package com.pridalor.nm.model.message;

import com.pridalor.nm.model.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedMessage {
	
	public static JSONObject create() {
		JSONObject newsFeedMessage = new JSONObject();
		try {
			JSONObject jsonApi = new JSONObject();
			
			// Id element
			MessageWrapper message = new MessageWrapper();
			jsonApi.put("Id", message.create());
			
			JSONObject json = new JSONObject();
			// No further fields are sent; the Type alone selects the feed.
			json.put("Type", Constants.MsgTypeNewsFeedMessage);
			
			jsonApi.put("Message", json);
			
			newsFeedMessage.put("pridaLorApi", jsonApi);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return newsFeedMessage;
	}
}
