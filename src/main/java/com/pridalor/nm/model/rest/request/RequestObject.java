package com.pridalor.nm.model.rest.request;

import org.json.JSONObject;

/**
 * One request for ServiceApiHelper: the whole {"pridaLorApi":{...}} body built by a message
 * builder, the message type code of that body (Constants.MsgType...), and an optional cache id
 * under which the reply may be kept (CacheHelper key "<type>_<cacheId>"); -1 means no cache id.
 */
public class RequestObject {

    private final JSONObject json;
    private final int messageType;
    private final int cacheId;

    public RequestObject(JSONObject json, int messageType) {
        this(json, messageType, -1);
    }

    public RequestObject(JSONObject json, int messageType, int cacheId) {
        this.json = json;
        this.messageType = messageType;
        this.cacheId = cacheId;
    }

    public JSONObject getJson() {
        return json;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getCacheId() {
        return cacheId;
    }

    public boolean hasCacheId() {
        return cacheId >= 0;
    }
}
