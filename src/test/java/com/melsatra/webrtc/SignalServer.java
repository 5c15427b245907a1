package com.melsatra.webrtc;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the signal server of the live call, which is not here: a socket.io server on
 * 127.0.0.1. A client joins with the query room, userId and role; a room holds one caller and one
 * callee, and a client whose role is taken or unknown gets a deny on the event named by its socket
 * id. On each join and leave, the room's clients get "online" with {clients: {sockId: {role,
 * userId}}, action, message, target}. An "exchange" {target, payload} is relayed to the target, on
 * its socket id's event, as {action: "exchange", client: sender, target, payload}.
 */
final class SignalServer implements AutoCloseable {
    private final SocketIOServer server;
    private final Map<String, Map<UUID, SocketIOClient>> rooms = new HashMap<>();
    final String url;

    SignalServer() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        url = "http://127.0.0.1:" + port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(this::join);
        server.addDisconnectListener(this::leave);
        server.addEventListener("exchange", Map.class, (client, data, ack) -> relay(client, data));
        server.start();
    }

    @Override
    public void close() {
        server.stop();
    }

    private static String param(SocketIOClient client, String name) {
        String value = client.getHandshakeData().getSingleUrlParam(name);
        return value == null ? "" : value;
    }

    private static String id(SocketIOClient client) {
        return client.getSessionId().toString();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private synchronized void join(SocketIOClient client) {
        String room = param(client, "room");
        String role = param(client, "role");
        Map<UUID, SocketIOClient> members = rooms.computeIfAbsent(room, k -> new LinkedHashMap<>());
        boolean taken = members.values().stream().anyMatch(c -> role.equals(param(c, "role")));
        boolean known = role.equals(OneRTCConstants.ROLE.CALLER) || role.equals(OneRTCConstants.ROLE.CALLEE);
        if (room.isEmpty() || !known || taken) {
            client.sendEvent(id(client), map("action", SocketActionInfo.ACTION_DENY,
                    "message", "role " + role + " is not free in room " + room));
            return;
        }
        members.put(client.getSessionId(), client);
        online(members, "join", client);
    }

    private synchronized void leave(SocketIOClient client) {
        Map<UUID, SocketIOClient> members = rooms.get(param(client, "room"));
        if (members != null && members.remove(client.getSessionId()) != null) {
            online(members, "leave", client);
        }
    }

    private void online(Map<UUID, SocketIOClient> members, String action, SocketIOClient who) {
        Map<String, Object> clients = new LinkedHashMap<>();
        for (SocketIOClient c : members.values()) {
            clients.put(id(c), map("role", param(c, "role"), "userId", param(c, "userId")));
        }
        Map<String, Object> message = map("clients", clients, "action", action,
                "message", param(who, "userId"), "target", id(who));
        for (SocketIOClient c : members.values()) {
            c.sendEvent("online", message);
        }
    }

    private synchronized void relay(SocketIOClient from, Map<?, ?> data) {
        Map<UUID, SocketIOClient> members = rooms.get(param(from, "room"));
        if (members == null || !members.containsKey(from.getSessionId())) {
            return;
        }
        for (SocketIOClient c : members.values()) {
            if (id(c).equals(data.get("target"))) {
                c.sendEvent(id(c), map("action", "exchange", "client", id(from), "target", id(c),
                        "payload", data.get("payload")));
            }
        }
    }
}
