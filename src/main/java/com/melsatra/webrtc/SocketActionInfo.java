package com.melsatra.webrtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * A message the signal server sends to one client, on the event named by its socket id:
 * {action, message, client (the sender's socket id), target (this socket id),
 * payload: {role, type: "sdp" | "candidate" | "hangup" | ..., data}}.
 * A deny has no payload. The data of an sdp is {type: "offer" | "answer", sdp}; of a candidate
 * {candidate, sdpMid, sdpMLineIndex}; of a hangup {message}.
 */
public class SocketActionInfo {
    public static final String ACTION_DENY = "deny";

    public static class Meta {
        public String action;
        public String message;
        public String client;
        public String target;
    }

    public final Meta mMeta = new Meta();
    private String mPayloadType;
    private JSONObject mData;

    /** Returns null when the message lacks a part its action or type needs. */
    public static SocketActionInfo fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        SocketActionInfo info = new SocketActionInfo();
        try {
            info.mMeta.action = json.getString("action");
            info.mMeta.message = json.optString("message");
            info.mMeta.client = json.optString("client", null);
            info.mMeta.target = json.optString("target", null);
            if (info.isActionDeny()) {
                return info;
            }
            JSONObject payload = json.getJSONObject("payload");
            info.mPayloadType = payload.getString("type");
            info.mData = payload.getJSONObject("data");
            if (info.equalType("sdp")) {
                String type = info.mData.getString("type");
                info.mData.getString("sdp");
                if (!type.equals("offer") && !type.equals("answer")) {
                    return null;
                }
            } else if (info.equalType("candidate")) {
                info.mData.getString("candidate");
                info.mData.getInt("sdpMLineIndex");
            }
        } catch (JSONException e) {
            return null;
        }
        return info;
    }

    public boolean isActionDeny() {
        return ACTION_DENY.equals(mMeta.action);
    }

    /** The hangup's message, else the message beside the action. */
    public String getMessage() {
        if (mData != null && mData.has("message")) {
            return mData.optString("message");
        }
        return mMeta.message;
    }

    public boolean equalTarget(String sockId) {
        return sockId != null && sockId.equals(mMeta.target);
    }

    public boolean equalType(String type) {
        return type != null && type.equals(mPayloadType);
    }

    public boolean equalClient(String sockId) {
        return sockId != null && sockId.equals(mMeta.client);
    }

    public IceCandidate getCandidate() {
        return new IceCandidate(mData.optString("sdpMid"), mData.optInt("sdpMLineIndex"),
                mData.optString("candidate"));
    }

    /** "offer" or "answer". */
    public String getSDPType() {
        return mData.optString("type");
    }

    public String getSDP() {
        return mData.optString("sdp");
    }

    public String getClient() {
        return mMeta.client;
    }

    public String getTarget() {
        return mMeta.target;
    }

    public String getPayloadType() {
        return mPayloadType;
    }
}
