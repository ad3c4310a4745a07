/*
 * Stand-in for the GPS-tracking server the app talks to: session sign-in, devices, positions,
 * server settings, device commands, trip and stop reports, the user update and the live-update
 * WebSocket at /api/socket. It answers only those calls, from the seed data it is given, and keeps
 * what the app sends (commands, user changes) in memory.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubTrackingServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private final ObjectMapper mapper = new ObjectMapper();
    private final MockWebServer server = new MockWebServer();
    private final ArrayNode users, devices, positions, trips, stops;
    private final JsonNode serverInfo, commandTypes;
    private final List<JsonNode> commands = new ArrayList<>();
    private final Set<String> sessions = new HashSet<>();
    private final Set<WebSocket> sockets = new HashSet<>();
    private long nextId = 1;

    private StubTrackingServer(String seedJson) throws IOException {
        JsonNode seed = mapper.readTree(seedJson);
        users = list(seed, "users");
        devices = list(seed, "devices");
        positions = list(seed, "positions");
        trips = list(seed, "trips");
        stops = list(seed, "stops");
        serverInfo = seed.path("server");
        commandTypes = seed.path("commandTypes");
        for (JsonNode position : positions) {
            nextId = Math.max(nextId, position.path("id").asLong() + 1);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
    }

    public static StubTrackingServer start(String seedJson) throws IOException {
        StubTrackingServer stub = new StubTrackingServer(seedJson);
        stub.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public synchronized void addPosition(String positionJson) {
        ObjectNode position;
        try {
            position = (ObjectNode) mapper.readTree(positionJson);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (position.path("id").asLong() == 0) {
            position.put("id", nextId++);
        }
        positions.add(position);
        for (JsonNode device : devices) {
            if (device.path("id").asLong() == position.path("deviceId").asLong()) {
                ((ObjectNode) device).put("positionId", position.get("id").asLong());
                ((ObjectNode) device).put("lastUpdate", position.hasNonNull("fixTime")
                        ? position.get("fixTime").asText() : TIME.format(OffsetDateTime.now(ZoneOffset.UTC)));
            }
        }
        ObjectNode update = mapper.createObjectNode();
        update.putArray("positions").add(position);
        for (WebSocket socket : sockets) {
            socket.send(update.toString());
        }
    }

    public synchronized JsonNode user(long id) {
        for (JsonNode user : users) {
            if (user.path("id").asLong() == id) {
                return user.deepCopy();
            }
        }
        return null;
    }

    public synchronized List<JsonNode> commands() {
        return new ArrayList<>(commands);
    }

    // Closes the connection under each socket without a close frame, so the app sees a failure.
    public synchronized void dropSockets() {
        try {
            Field streams = RealWebSocket.class.getDeclaredField("streams");
            streams.setAccessible(true);
            for (WebSocket socket : sockets) {
                RealWebSocket.Streams connection = (RealWebSocket.Streams) streams.get(socket);
                if (connection != null) {
                    try {
                        connection.getSink().close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        sockets.clear();
    }

    public void shutdown() throws IOException {
        dropSockets();
        server.shutdown();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String file = args.length > 0 ? args[0] : "stubs/server/seed.json";
        StubTrackingServer stub = start(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        System.out.println("Servidor em " + stub.url());
        Thread.currentThread().join();
    }

    private synchronized MockResponse handle(RecordedRequest request) {
        String method = request.getMethod();
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String body = request.getBody().readUtf8();
        System.out.println(method + " " + request.getPath() + (body.isEmpty() ? "" : " " + body));
        try {
            if (method.equals("POST") && path.equals("/api/session")) {
                return signIn(body);
            }
            if (!authorized(request)) {
                return status(401);
            }
            if (method.equals("GET") && path.equals("/api/socket")) {
                return socket();
            } else if (method.equals("GET") && path.equals("/api/devices")) {
                return json(devices);
            } else if (method.equals("GET") && path.equals("/api/positions")) {
                return positions(url);
            } else if (method.equals("GET") && path.equals("/api/server")) {
                return json(serverInfo);
            } else if (method.equals("GET") && path.equals("/api/commands/types")) {
                ArrayNode types = mapper.createArrayNode();
                for (JsonNode type : commandTypes.path(String.valueOf(url.queryParameter("deviceId")))) {
                    types.addObject().put("type", type.asText());
                }
                return json(types);
            } else if (method.equals("POST") && path.equals("/api/commands/send")) {
                return sendCommand(body);
            } else if (method.equals("GET") && path.equals("/api/reports/trips")) {
                return report(trips, url);
            } else if (method.equals("GET") && path.equals("/api/reports/stops")) {
                return report(stops, url);
            } else if (method.equals("PUT") && path.startsWith("/api/users/")) {
                return updateUser(Long.parseLong(path.substring("/api/users/".length())), body);
            }
        } catch (IOException | RuntimeException e) {
            return status(400);
        }
        return status(404);
    }

    private MockResponse signIn(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) {
                form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
            }
        }
        JsonNode user = findUser(form.get("email"), form.get("password"));
        if (user == null) {
            return status(401);
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        return json(withoutPassword(user)).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
    }

    private boolean authorized(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.contains(pair[1])) {
                    return true;
                }
            }
        }
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            return credentials.length == 2 && findUser(credentials[0], credentials[1]) != null;
        }
        return false;
    }

    private MockResponse socket() {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (StubTrackingServer.this) {
                    sockets.add(webSocket);
                    ObjectNode update = mapper.createObjectNode();
                    update.set("devices", devices);
                    update.set("positions", latestPositions());
                    webSocket.send(update.toString());
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                synchronized (StubTrackingServer.this) {
                    sockets.remove(webSocket);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                synchronized (StubTrackingServer.this) {
                    sockets.remove(webSocket);
                }
            }
        });
    }

    private MockResponse positions(HttpUrl url) {
        String id = url.queryParameter("id");
        if (id == null) {
            return json(latestPositions());
        }
        String deviceId = url.queryParameter("deviceId");
        ArrayNode result = mapper.createArrayNode();
        JsonNode position = position(Long.parseLong(id));
        if (position != null && (deviceId == null || position.path("deviceId").asLong() == Long.parseLong(deviceId))) {
            result.add(position);
        }
        return json(result);
    }

    private MockResponse sendCommand(String body) throws IOException {
        ObjectNode command = (ObjectNode) mapper.readTree(body);
        for (JsonNode type : commandTypes.path(command.path("deviceId").asText())) {
            if (type.asText().equals(command.path("type").asText())) {
                command.put("id", nextId++);
                commands.add(command);
                return json(command);
            }
        }
        return status(400);
    }

    private MockResponse report(ArrayNode records, HttpUrl url) {
        long deviceId = Long.parseLong(url.queryParameter("deviceId"));
        Instant from = instant(url.queryParameter("from"));
        Instant to = instant(url.queryParameter("to"));
        ArrayNode result = mapper.createArrayNode();
        for (JsonNode record : records) {
            Instant start = instant(record.path("startTime").asText());
            if (record.path("deviceId").asLong() == deviceId && !start.isBefore(from) && !start.isAfter(to)) {
                result.add(record);
            }
        }
        return json(result);
    }

    private MockResponse updateUser(long id, String body) throws IOException {
        ObjectNode user = (ObjectNode) mapper.readTree(body);
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).path("id").asLong() == id) {
                if (!user.hasNonNull("password")) {
                    user.set("password", users.get(i).get("password"));
                }
                user.put("id", id);
                users.set(i, user);
                return json(withoutPassword(user));
            }
        }
        return status(404);
    }

    private ArrayNode latestPositions() {
        ArrayNode result = mapper.createArrayNode();
        for (JsonNode device : devices) {
            JsonNode position = position(device.path("positionId").asLong());
            if (position != null) {
                result.add(position);
            }
        }
        return result;
    }

    private JsonNode position(long id) {
        for (JsonNode position : positions) {
            if (position.path("id").asLong() == id) {
                return position;
            }
        }
        return null;
    }

    private JsonNode findUser(String email, String password) {
        for (JsonNode user : users) {
            if (user.path("email").asText().equals(email) && user.path("password").asText().equals(password)) {
                return user;
            }
        }
        return null;
    }

    private JsonNode withoutPassword(JsonNode user) {
        ObjectNode copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private ArrayNode list(JsonNode seed, String name) {
        JsonNode node = seed.get(name);
        return node instanceof ArrayNode ? (ArrayNode) node : mapper.createArrayNode();
    }

    private static Instant instant(String text) {
        return OffsetDateTime.parse(text).toInstant();
    }

    private static MockResponse json(JsonNode node) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(node.toString());
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }
}
