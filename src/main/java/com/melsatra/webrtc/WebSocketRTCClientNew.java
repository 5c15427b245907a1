/*
 * Signaling client for a WebRTC call that talks to a Socket.IO server and reports to a
 * OneSignalingEvents listener. Public calls post their work onto a private HandlerThread.
 * connectToSignalServer creates the socket from RTCConnectInfo and registers listeners, and most
 * of those listeners hop back onto that thread. "online" messages record the other client and
 * decide whether the local side is caller. Messages on the channel named by the socket's own id
 * carry sdp, candidates and hangups. Outgoing sdp, candidates and hangup are wrapped by
 * sendExchangeInfo into "exchange" emits addressed to the remote socket id. disconnectFromRoom
 * closes the socket and then quits the looper, after which posted work no longer runs.
 */
package com.melsatra.webrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Iterator;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class WebSocketRTCClientNew implements AppRTCClient {
  private static final String TAG = "OneRTCWebSocketN";

  /**
   * Server event whose payload lists the room's clients keyed by socket id; its handler is
   * handleOnlineInfo.
   */
  private static final String ON_LINE_EVENT = "online";
  private static final String BROADCAST_EVENT = "broadcast";

  /**
   * Null before the first connect and again after closeSocket; queued handlers check it so that
   * messages arriving after a close are ignored.
   */
  private Socket mSocket = null;

  private OneSignalingEvents events;
  private final Handler handler;
  private boolean initiator;
  private RoomConnectionParameters connectionParameters;
  /**
   * Set to CONNECTED when the socket connects, CLOSED by closeSocket and ERROR by reportError;
   * disconnectFromRoomInternal sends a hangup only in CONNECTED.
   */
  private ConnectionState roomState;
  private enum ConnectionState { NEW, CONNECTED, CLOSED, ERROR }

  private String leaveUrl;
  private String messageUrl;

  /**
   * The other client taken from the latest "online" message; while it is null, sendExchangeInfo
   * drops every outgoing message.
   */
  private RemoteInfo mRemoteInfo;
  /**
   * Assigned by connectToSignalServerInternal before startConnect reads it; supplies the url, the
   * reconnection options, the query and the role placed in every outgoing payload.
   */
  private RTCConnectInfo mLocalInfo;

  /**
   * Turns the checked JSONException into an unchecked one, so the message builders inside posted
   * Runnables need no try blocks; such a failure escapes the Runnable.
   */
  private static void jsonPut(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * type becomes payload.type and data becomes payload.data in the envelope built by
   * sendExchangeInfo.
   */
  private static class ExchangeData {
    public String type;
    public JSONObject data;
  }

  /**
   * The looper started here keeps running until disconnectFromRoom quits it, so one instance
   * serves a single connect and disconnect cycle.
   */
  public WebSocketRTCClientNew(OneSignalingEvents events) {
    this.events = events;
    roomState = ConnectionState.NEW;
    HandlerThread handlerThread = new HandlerThread(TAG);
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  /**
   * Runs inline when already on the handler thread, otherwise posts; see runOnSocketHandler.
   */
  private void runOnMyHandlerThread(Runnable func) {
    runOnSocketHandler(func);
  }

  // --------------------------------------------------------------------
  // AppRTCClient interface implementation.
  @Override
  public void connectToRoom(RoomConnectionParameters connectionParameters) {
    // Only stored; the posted connectToRoomInternal does nothing, so the actual connection comes
    // from connectToSignalServer.
    this.connectionParameters = connectionParameters;
    handler.post(new Runnable() {
      @Override
      public void run() {
        connectToRoomInternal();
      }
    });
  }

  @Override
  public void connectToSignalServer(final RTCConnectInfo mConnectInfo) {
    // Posting keeps socket creation and mLocalInfo writes on the handler thread, where the
    // listeners' queued work also runs.
    handler.post(new Runnable() {
      @Override
      public void run() {
        connectToSignalServerInternal(mConnectInfo);
      }
    });
  }

  @Override
  public void sendOfferSdp(final SessionDescription sdp) {
    Log.d(TAG, "sendOfferSdp");
    handler.post(new Runnable() {
      @Override
      public void run() {
        ExchangeData data = new ExchangeData();
        data.type = "sdp";
        data.data = new JSONObject();
        // Produces data {"type":"offer","sdp":...}; sendAnswerSdp builds the same shape with
        // "answer".
        jsonPut(data.data, "type", "offer");
        jsonPut(data.data, "sdp", sdp.description);
        sendExchangeInfo(data);
      }
    });
  }

  @Override
  public void sendLocalIceCandidate(final IceCandidate candidate) {
    Log.d(TAG, "sendLocalIceCandidate");
    handler.post(new Runnable() {
      @Override
      public void run() {
        ExchangeData data = new ExchangeData();
        data.type = "candidate";
        data.data = new JSONObject();
        // Field names match the standard RTCIceCandidateInit keys candidate, sdpMid and
        // sdpMLineIndex.
        jsonPut(data.data, "candidate", candidate.sdp);
        jsonPut(data.data, "sdpMid", candidate.sdpMid);
        jsonPut(data.data, "sdpMLineIndex", candidate.sdpMLineIndex);
        sendExchangeInfo(data);
      }
    });
  }

  @Override
  public void sendLocalIceCandidateRemovals(final IceCandidate[] candidates) {
    Log.d(TAG, "sendLocalIceCandidateRemovals len " + candidates.length);
    handler.post(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  @Override
  public void sendAnswerSdp(final SessionDescription sdp) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        ExchangeData data = new ExchangeData();
        data.type = "sdp";
        data.data = new JSONObject();
        jsonPut(data.data, "type", "answer");
        jsonPut(data.data, "sdp", sdp.description);
        Log.d(TAG, "sdp type " + sdp.type + " desc " + sdp.description);
        sendExchangeInfo(data);
      }
    });
  }

  @Override
  public void disconnectFromRoom() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        disconnectFromRoomInternal();
        // Quit runs after disconnectFromRoomInternal in the same Runnable, so the hangup is
        // emitted first; anything posted afterwards is not run.
        handler.getLooper().quit();
      }
    });
  }

  /**
   * Builds options from mLocalInfo, creates the socket, registers every listener and then
   * connects; a malformed url goes to reportError and leaves mSocket unset.
   */
  private void startConnect() {
    // OkHttp's defaults check the server's certificate and host name.
    OkHttpClient okHttpClient = new OkHttpClient();

    // The client is set both as the library default and on these options, so this socket uses it
    // either way.
    IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
    IO.setDefaultOkHttpCallFactory(okHttpClient);
    IO.Options opts = new IO.Options();
    opts.callFactory = okHttpClient;
    opts.webSocketFactory = okHttpClient;
    // forceNew gives each call its own connection instead of sharing a cached one for the same
    // url.
    opts.forceNew = true;
    opts.reconnection = mLocalInfo.reconnection;
    opts.reconnectionAttempts = mLocalInfo.reconnectionAttempts;
    opts.reconnectionDelay = mLocalInfo.reconnectionDelay;
    opts.reconnectionDelayMax = mLocalInfo.reconnectionDelayMax;
    // Example: roomId r1, userId u7 and role caller give
    // room=r1&userId=u7&role=caller&transport=websocket; the values are inserted as they are.
    opts.query = "room=" + mLocalInfo.roomId + "&userId=" + mLocalInfo.userId + "&role=" + mLocalInfo.role + "&transport=websocket";
    Log.d(TAG, "opts reconection " + opts.reconnection
            + " opts.forceNew " + opts.forceNew
            + " mLocalInfo.reconnectionAttempts " + mLocalInfo.reconnectionAttempts
            + " mLocalInfo.reconnectionDelay " + mLocalInfo.reconnectionDelay
            + " mLocalInfo.reconnectionDelayMax " + mLocalInfo.reconnectionDelayMax);
    Log.d(TAG, "opts.query " + opts.query);
    try {
      mSocket = IO.socket(mLocalInfo.url, opts);
    } catch (URISyntaxException e) {
      e.printStackTrace();
      reportError("bad signal server url " + mLocalInfo.url);
      return;
    }

    // Connect fires again after each successful reconnection, and the socket id may differ each
    // time, which is why the per-id listener is re-registered below.
    mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        Log.d(TAG, "connect call");
        // The id's listener is set here, before the server can send on the id, and it hands
        // each message to the handler thread.
        if (null != mOldSocketId) {
          Log.d(TAG, "old sock id " + mOldSocketId);
          // Dropping the listener on the previous id keeps a reconnected socket from handling its
          // old channel as well as the new one.
          mSocket.off(mOldSocketId);
        }
        mOldSocketId = mSocket.id();
        Log.d(TAG, "connect sock id" + mSocket.id());
        mSocket.on(mSocket.id(), new Emitter.Listener() {
          @Override
          public void call(final Object... args) {
            runOnMyHandlerThread(new Runnable() {
              @Override
              public void run() {
                if (mSocket == null) {
                  return;
                }
                // Two payload shapes are accepted: a sender string followed by the JSON object, or
                // the JSON object alone.
                if (args.length > 0){
                  if (args[0] instanceof String){
                    Log.d(TAG, "connect socket id  " + (String)args[0] + " mSocket id " + mSocket.id());
                    JSONObject json = (JSONObject)args[1];
                    handleSocketInfo(json);
                  } else if ( args[0] instanceof JSONObject){
                    JSONObject json = (JSONObject)args[0];
                    handleSocketInfo(json);
                  }else {
                    Log.e(TAG, "strange json len " + args.length);
                  }
                } else {
                  Log.e(TAG, "connect arg len 0");
                }
              }
            });
          }
        });
        // Queued only after the id listener exists, so the application reacts to the connection
        // when incoming messages can already be handled.
        runOnMyHandlerThread(new Runnable() {
          @Override
          public void run() {
            roomState = ConnectionState.CONNECTED;
            events.onConnectedSignalServer();
          }
        });
      }
    });

    // Shared by both error events; it logs the first argument and calls onSocketError but leaves
    // roomState unchanged.
    Emitter.Listener onError = new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        runOnMyHandlerThread(new Runnable() {
          @Override
          public void run() {
            if (args.length > 0){
              Log.i(TAG, "error arg0  " + args[0]);
            } else {
              Log.e(TAG, "error args len 0");
            }
            events.onSocketError();
          }
        });
      }
    };
    // A server that can't be reached gives connect_error; error comes only once connected.
    mSocket.on(Socket.EVENT_ERROR, onError).on(Socket.EVENT_CONNECT_ERROR, onError);

    // Only logged; whether the socket retries is governed by the reconnection options set above.
    mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        Log.d(TAG, "disconnect call");
        runOnMyHandlerThread(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "disconnect arg len " + args.length + " sock id " + getSockId());
            for (int i = 0; i < args.length; i++) {
              Log.d(TAG, "args[ " + i + " ] " + args[i]);
            }
          }
        });
      }
    });

    mSocket.on("close", new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        runOnMyHandlerThread(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "close arg len " + args.length + " sock id " + getSockId());
            for (int i = 0; i < args.length; i++) {
              Log.d(TAG, "args[ " + i + " ] " + args[i]);
            }
          }
        });
      }
    });

    // Uses the same two payload shapes as the id channel; the object is turned into text and
    // parsed again inside handleOnlineInfo.
    mSocket.on(ON_LINE_EVENT, new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        Log.d(TAG, "online call");
        runOnMyHandlerThread(new Runnable() {
          @Override
          public void run() {
            if (mSocket == null) {
              return;
            }
            Log.d(TAG, "online sock id " + getSockId());
            if (args.length > 0) {
              if (args[0] instanceof String) {
                Log.d(TAG, "1json to String " + (String) args[0]);
                JSONObject json = (JSONObject) args[1];
                handleOnlineInfo(json.toString());
              } else if (args[0] instanceof JSONObject) {
                JSONObject onLineJson = (JSONObject) args[0];
                handleOnlineInfo(onLineJson.toString());
              } else {
                Log.e(TAG, "strange json len " + args.length);
              }
            } else {
              Log.e(TAG, "online arg len 0");
            }
          }
        });
      }
    });

    mSocket.on(BROADCAST_EVENT, new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        Log.d(TAG, "broadcast");
      }
    });

    mSocket.on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        runOnMyHandlerThread(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "EVENT_RECONNECT sock id " + getSockId());
            Log.d(TAG, "reconnect arg len " + args.length);
            for (int i = 0; i < args.length; i++) {
              Log.d(TAG, "args[ " + i + " ] " + args[i]);
            }
          }
        });
      }
    });

    mSocket.on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        runOnMyHandlerThread(new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "EVENT_RECONNECT_ATTEMPT sock id " + getSockId());
            Log.d(TAG, "reconnect_attempt arg len " + args.length);
            for (int i = 0; i < args.length; i++) {
              Log.d(TAG, "args[ " + i + " ] " + args[i]);
            }
            // The first argument is cast to Integer and passed on as the attempt count.
            events.onReconnect((Integer)args[0]);
          }
        });
      }
    });

    mSocket.on(Socket.EVENT_CONNECTING, new Emitter.Listener() {
      @Override
      public void call(final Object... args) {
        Log.d(TAG, "connecting");
      }
    });
    // Connecting after every listener is registered means no early event fires without a handler.
    mSocket.connect();
  }

  private void connectToRoomInternal() {
  }

  private void connectToSignalServerInternal(RTCConnectInfo connectInfo) {
    // Must be set before startConnect, which reads url, options and role from it.
    mLocalInfo = connectInfo;
    startConnect();
  }

  private void disconnectFromRoomInternal() {
    Log.d(TAG, "Disconnect. Room state: " + roomState);
    // The hangup goes out before closeSocket because closeSocket clears mSocket and mRemoteInfo,
    // which sendExchangeInfo needs.
    if (roomState == ConnectionState.CONNECTED) {
      Log.d(TAG, "Closing room.");
      sendHangup();
      closeSocket();
    } else {
      Log.e(TAG, "disconnect bad roomState " + roomState);
      closeSocket();
    }
  }

  // Helper method for debugging purposes. Logs whether the caller runs
  // on the handler looper thread.
  private void checkOnHandlerLooper(){
    if (Looper.myLooper() == handler.getLooper()) {
      Log.d(TAG, "on Handler looper");
    }else {
      Log.d(TAG, "not on Handler looper");
    }
  }

  /**
   * Inline execution on the handler thread keeps ordering with already-queued work; calls from the
   * socket library's threads are posted instead.
   */
  private void runOnSocketHandler(Runnable runnable){
    if (Looper.myLooper() == handler.getLooper()) {
      runnable.run();
    } else {
      handler.post(runnable);
    }
  }

  // Close the socket and log event.
  private void closeSocket() {
    if (null != mSocket) {
      Log.d(TAG, "closeSocket");
      // Removing all listeners before disconnecting stops the disconnect event and late messages
      // from reaching the handlers.
      mSocket.off();
      mSocket.disconnect();
      mSocket = null;
    }
    // State and remote are reset even when no socket existed, for example after a bad url.
    roomState = ConnectionState.CLOSED;
    mRemoteInfo = null;
  }

  private void reportError(final String errorMessage) {
    Log.e(TAG, errorMessage);
    // The state change is posted onto the handler thread; only the first error reaches
    // onChannelError, so two bad messages in a row give one callback and two log lines.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (roomState != ConnectionState.ERROR) {
          roomState = ConnectionState.ERROR;
          events.onChannelError(errorMessage);
        }
      }
    });
  }

  /**
   * Dropped, as all outgoing messages are, when no remote is known.
   */
  private void sendHangup(){
    ExchangeData data = new ExchangeData();
    Log.d(TAG, "sendHangup");
    data.type = "hangup";
    data.data = new JSONObject();
    jsonPut(data.data, "message", "Bye Bye");
    sendExchangeInfo(data);
  }

  /**
   * Example envelope emitted as "exchange":
   * {"target":remoteId,"payload":{"role":"caller","type":"sdp","data":{"type":"offer","sdp":...}}}.
   */
  private void sendExchangeInfo(ExchangeData data) {
    if(null != mRemoteInfo) {
      JSONObject text = new JSONObject();
      jsonPut(text, "target", mRemoteInfo.socketId);
      JSONObject json = new JSONObject();
      jsonPut(json, "role", mLocalInfo.role);
      jsonPut(json, "type", data.type);
      jsonPut(json, "data", data.data);
      jsonPut(text, "payload", json);
      Log.d(TAG, "send to remote " + data.type + " " +text.toString() + " mSocket id " + getSockId());
      mSocket.emit("exchange", text);
    } else {
      Log.w(TAG, "sendExchangeInfo mRemoteInfo null ");
    }
  }

  private void handleJoin(SocketActionInfo info) {
    Log.d(TAG, "handleJoin");
  }

  private void handleHangup(SocketActionInfo info) {
    // Only this message type among the dispatched ones reaches the application directly; join and
    // reconnect are just logged.
    events.onHangup(info.getMessage());
  }

  private void handleReconnect(SocketActionInfo info) {
    Log.d(TAG, "handleReconnect");
  }
  /**
   * Written from the socket's connect callback and read on the next connect to remove the stale
   * per-id listener.
   */
  private String mOldSocketId;

  /**
   * Safe to call after closeSocket, where it yields null; used mainly for logging.
   */
  private String getSockId (){
    return mSocket == null ? null : mSocket.id();
  }

  /**
   * A message that fails to parse closes the socket and reports SOCKET_FORMAT_ERROR, and a deny
   * closes it and calls onRoomDeny; otherwise only messages whose target is this socket's id are
   * dispatched by their type.
   */
  private void handleSocketInfo(JSONObject json) {
    SocketActionInfo info = SocketActionInfo.fromJson(json);
    Log.d(TAG, "handleSocketInfo " + json.toString() + " get sock id " + getSockId());
    if (null == info) {
      Log.e(TAG, "parse socket error " + json.toString());
      closeSocket();
      events.onChannelError(OneRTCConstants.ERROR.SOCKET_FORMAT_ERROR);
      return;
    }
    if (info.isActionDeny()) {
      Log.w(TAG, "action deny");
      closeSocket();
      events.onRoomDeny(info.getMessage());
      return;
    }
    // A message for another target goes to reportError, which does not close the socket.
    if ((info.equalTarget(mSocket.id()))) {
      String sockId = getSockId();
      if (info.equalType("candidate")) {
        events.onRemoteIceCandidate(info.getCandidate(), sockId);
      } else if (info.equalType("sdp")) {
        SessionDescription sdp = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(info.getSDPType()), info.getSDP());
        if (null != mRemoteInfo) {
          // An sdp is accepted only from the current remote's socket id; candidates are forwarded
          // without that check.
          if ((info.equalClient(mRemoteInfo.socketId)) && (info.equalTarget(mSocket.id()))) {
            events.onRemoteDescription(sdp, sockId);
          } else {
            Log.e(TAG, "client mismatch " + mRemoteInfo.socketId + " socket client " + info.getClient());
            Log.e(TAG, "target mismatch " + mSocket.id() + " socket target " + info.getTarget());
          }
        } else {
          Log.e(TAG, " get sdp but no remote ");
        }
      } else if (info.equalType("hangup")){
        handleHangup(info);
      } else if (info.equalType("join")) {
        handleJoin(info);
      } else if (info.equalType("reconnect")) {
        handleReconnect(info);
      } else {
          // Routed through reportError, so only the first unexpected type reaches the listener
          // until roomState changes.
          reportError("Unexpected socket info type : " + info.getPayloadType());
      }
    } else {
      reportError("mismatch socket id " +  mSocket.id() + " target " + info.mMeta.target);
    }
  }

  /**
   * Example: clients {self:{...}, B:{"role":"caller",...}} makes B the remote and the local side
   * callee; with more clients, the last non-self key iterated becomes the remote.
   */
  private void handleOnlineInfo(String webSocketMsg) {
    Log.i(TAG, "online " + webSocketMsg);
    boolean selfOnLine = false;
    OnLineInfo info = new OnLineInfo();
    try {
      JSONObject root = new JSONObject(webSocketMsg);
      JSONObject clients = root.getJSONObject("clients");
      Iterator iterator = clients.keys();
      // Cleared first so that a peer missing from the new list does not remain as the target.
      mRemoteInfo = null;
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        JSONObject json = clients.getJSONObject(key);
        if (key.equals(mSocket.id())) {
          Log.d(TAG, " self " + json);
          selfOnLine = true;
        } else {
          Log.d(TAG, " remote " + json);
          mRemoteInfo = new RemoteInfo();
          mRemoteInfo.socketId = key;
          mRemoteInfo.role = json.getString("role");
          mRemoteInfo.userId = json.getString("userId");
        }
      }
      // A missing action or message throws here, after mRemoteInfo has already been updated, and
      // the catch below then skips all callbacks.
      info.action = root.getString("action");
      info.message = root.getString("message");
      info.target = root.optString("target");
      // If this socket's own id is absent, onLocalNull fires; if no remote exists, only a local
      // callee gets onRemoteNull while a local caller waits silently.
      if (!selfOnLine) {
        Log.e(TAG, "online no self? role is " + mLocalInfo.role);
        events.onLocalNull();
      } else {
        if (null != mRemoteInfo) {
          ConnectSignalServerInfo connInfo = new ConnectSignalServerInfo();
          // A remote caller makes the local side callee; any other remote role makes the local
          // side caller.
          if (mRemoteInfo.role.equals(OneRTCConstants.ROLE.CALLER)) {
            Log.i(TAG, " remote is caller");
            connInfo.bLocalCaller = false;
          } else{
            connInfo.bLocalCaller = true;
            Log.i(TAG, " remote is callee");
          }
          connInfo.sockId = getSockId();
          events.onRemoteOnline(connInfo);
        } else {
          Log.i(TAG, " no remote local is " + mLocalInfo.role);
          if (mLocalInfo.role.equals(OneRTCConstants.ROLE.CALLEE)) {
            events.onRemoteNull();
          }
        }
      }
    } catch (JSONException e) {
      // Parse failures are only printed; any fields assigned before the failure keep their new
      // values.
      e.printStackTrace();
    }

  }
}
