/*
 * Stand-in for the shop backend (a Shopware store API and the shop's app/index.php), which cannot
 * be had here. An HTTPS server on port 443 that answers from a JSON data file and the audio files
 * beside it: the sales channel's access key and the customers with their bundles. Logins, profile
 * changes and device bindings are kept in memory; `expired` comes from `expiresAt` and today,
 * `contentLength` from the audio file's size. The app's code keeps its URLs: the hosts file and
 * trust store that the build makes point shop.example at this machine.
 */
package shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every request goes through one handler. Requests to /app/index.php go to the backend branch,
 * which needs a known context token in the body. Store API paths first need the data file's access
 * key; after that, login and password recovery work without a session, and the other paths need a
 * token from the in-memory session map. Each token maps to the customer object of the parsed data
 * file itself, so profile changes and device resets alter that shared JSON until the server is
 * dropped, but never the file on disk.
 */
public class ShopServer {
    private final Path dataDir;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final HttpsServer server;

    private ShopServer(Path dataFile, String keystore) throws Exception {
        dataDir = dataFile.toAbsolutePath().getParent();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile.toFile()), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, error("server error: " + e));
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts the shop on port 443 with the data file and the key store that the build made. */
    public static ShopServer start(String dataFile) throws Exception {
        ShopServer shop = new ShopServer(Path.of(dataFile), System.getProperty("shop.keystore"));
        shop.server.start();
        return shop;
    }

    public void stop() {
        server.stop(0);
    }

    /** A customer of the data file by email, for a look at what the shop holds. */
    public JsonObject customer(String email) {
        for (JsonElement customer : data.getAsJsonArray("customers")) {
            if (customer.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return customer.getAsJsonObject();
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (path.equals("/app/index.php")) {
            backend(exchange, body);
            return;
        }
        if (!path.startsWith("/store-api/")) {
            send(exchange, 404, error("not found"));
            return;
        }
        if (!data.get("accessKey").getAsString().equals(exchange.getRequestHeaders().getFirst("sw-access-key"))) {
            send(exchange, 401, error("invalid access key"));
            return;
        }
        JsonObject customer = sessions.get(exchange.getRequestHeaders().getFirst("sw-context-token"));
        switch (path) {
            case "/store-api/account/login": {
                JsonObject found = customer(string(body, "username"));
                if (found == null || !found.get("password").getAsString().equals(string(body, "password"))) {
                    send(exchange, 401, error("invalid username or password"));
                    return;
                }
                // The token goes back only in the body's contextToken, while Shopware also sends
                // it in the sw-context-token response header.
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, found);
                JsonObject answer = new JsonObject();
                answer.addProperty("contextToken", token);
                send(exchange, 200, answer);
                return;
            }
            case "/store-api/account/recovery-password": {
                if (customer(string(body, "email")) == null) {
                    send(exchange, 400, error("no customer with this email"));
                    return;
                }
                // No mail is sent here; the recovery link is only printed, while Shopware sends
                // the customer a recovery mail.
                System.out.println("  shop: recovery mail to " + string(body, "email") + " with a link to "
                        + string(body, "storefrontUrl") + "/account/recover/password?hash=" + UUID.randomUUID().toString().replace("-", ""));
                send(exchange, 200, success());
                return;
            }
            default:
                break;
        }
        if (customer == null) {
            send(exchange, 403, error("customer is not logged in"));
            return;
        }
        switch (path) {
            case "/store-api/account/customer": {
                JsonObject answer = new JsonObject();
                for (String field : new String[] {"email", "firstName", "lastName", "salutationId", "customFields"}) {
                    answer.add(field, customer.get(field));
                }
                send(exchange, 200, answer);
                return;
            }
            case "/store-api/account/change-profile": {
                for (String field : new String[] {"firstName", "lastName", "salutationId"}) {
                    if (body.has(field)) customer.add(field, body.get(field));
                }
                if (body.has("customFields")) {
                    body.getAsJsonObject("customFields").entrySet().forEach(field ->
                            customer.getAsJsonObject("customFields").add(field.getKey(), field.getValue()));
                }
                send(exchange, 200, success());
                return;
            }
            case "/store-api/account/logout":
                sessions.remove(exchange.getRequestHeaders().getFirst("sw-context-token"));
                send(exchange, 200, success());
                return;
            default:
                send(exchange, 404, error("not found"));
        }
    }

    private void backend(HttpExchange exchange, JsonObject body) throws IOException {
        JsonObject customer = sessions.get(string(body, "contextToken"));
        if (customer == null) {
            send(exchange, 401, error("invalid context token"));
            return;
        }
        String action = string(body, "action");
        if (action == null) {
            JsonObject answer = new JsonObject();
            answer.add("bundles", bundles(customer));
            send(exchange, 200, answer);
        } else if (action.equals("registerNewDevice")) {
            customer.getAsJsonObject("customFields").remove("custom_customer_macadress");
            send(exchange, 200, success());
        } else if (action.equals("download")) {
            for (JsonElement bundle : customer.getAsJsonArray("bundles")) {
                if (!bundle.getAsJsonObject().get("orderId").getAsString().equals(string(body, "orderId"))) continue;
                for (JsonElement file : bundle.getAsJsonObject().getAsJsonArray("files")) {
                    if (!file.getAsJsonObject().get("id").getAsString().equals(string(body, "file"))) continue;
                    byte[] bytes = Files.readAllBytes(dataDir.resolve(file.getAsJsonObject().get("fileName").getAsString()));
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, bytes.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                    return;
                }
            }
            send(exchange, 404, error("file not in this customer's order"));
        } else {
            send(exchange, 400, error("unknown action"));
        }
    }

    /** The customer's bundles as the app gets them, with expired and contentLength worked out. */
    private JsonElement bundles(JsonObject customer) throws IOException {
        JsonElement bundles = customer.getAsJsonArray("bundles").deepCopy();
        for (JsonElement element : bundles.getAsJsonArray()) {
            JsonObject bundle = element.getAsJsonObject();
            String expiresAt = string(bundle, "expiresAt");
            bundle.addProperty("expired", expiresAt != null && LocalDate.parse(expiresAt.substring(0, 10)).isBefore(LocalDate.now()));
            for (JsonElement file : bundle.getAsJsonArray("files")) {
                Path audio = dataDir.resolve(file.getAsJsonObject().get("fileName").getAsString());
                file.getAsJsonObject().addProperty("contentLength", Files.size(audio));
            }
        }
        return bundles;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    /**
     * Errors here carry only a detail inside an errors array, while Shopware's store API errors
     * also give status, code and title.
     */
    private static JsonObject error(String detail) {
        JsonObject error = new JsonObject();
        error.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject answer = new JsonObject();
        answer.add("errors", errors);
        return answer;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
