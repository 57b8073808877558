// Stand-in backend for tests (not the real server): the messenger's socket.io relay (netty-socketio 1.7.19).
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
// StubServer starts it and forwards /socket.io/ to it.
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rooms are "lowId;highId" (messenger.Dialog). Every event goes to the others in the room:
 * join / disconnect_from_room -> num_in_room {num_in_room: "n"} (to all in the room), send_msg -> get_msg,
 * i_read, typing, stop_typing as they come, delete_msg / edit_msg (room, msgId) -> {msg_id}.
 */
class Relay {

    final SocketIOServer server;
    final int port;
    private final Map<UUID, Set<String>> rooms = new ConcurrentHashMap<>();

    Relay() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // polling only: StubServer forwards it on its own port, and a plain HTTP server cannot pass a websocket on
        config.setTransports(Transport.POLLING);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        server = new SocketIOServer(config);

        server.addEventListener("join", Object.class, (client, room, ack) -> {
            client.joinRoom(String.valueOf(room));
            rooms.computeIfAbsent(client.getSessionId(), k -> ConcurrentHashMap.newKeySet()).add(String.valueOf(room));
            count(String.valueOf(room));
        });
        server.addEventListener("disconnect_from_room", Object.class, (client, room, ack) -> {
            client.leaveRoom(String.valueOf(room));
            rooms.computeIfAbsent(client.getSessionId(), k -> ConcurrentHashMap.newKeySet()).remove(String.valueOf(room));
            count(String.valueOf(room));
        });
        // netty-socketio has taken the client out of its rooms before it calls this
        server.addDisconnectListener(client -> {
            for (String room : rooms.getOrDefault(client.getSessionId(), Set.of())) count(room);
            rooms.remove(client.getSessionId());
        });
        for (String event : new String[]{"i_read", "typing", "stop_typing"})
            server.addEventListener(event, Object.class, (client, room, ack) -> toOthers(client, room, event));
        server.addEventListener("send_msg", Object.class, (client, room, ack) -> toOthers(client, room, "get_msg"));
        for (String event : new String[]{"delete_msg", "edit_msg"})
            server.addMultiTypeEventListener(event, (client, args, ack) -> {
                Object room = args.get(0);
                Object msgId = args.get(1);
                toOthers(client, room, event, Map.of("msg_id", msgId));
            }, Object.class, Object.class);
    }

    private void toOthers(SocketIOClient sender, Object room, String event, Object... data) {
        server.getRoomOperations(String.valueOf(room)).sendEvent(event, sender, data);
    }

    private void count(String room) {
        int n = server.getRoomOperations(room).getClients().size();
        server.getRoomOperations(room).sendEvent("num_in_room", Map.of("num_in_room", String.valueOf(n)));
    }
}
