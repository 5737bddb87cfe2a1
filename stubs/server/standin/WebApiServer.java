/*
 * Stand-in for the university's web API, which can't be had here. It serves the calls the app
 * makes (getAuth, setPrivate, webapi and getcalenderdetail) on this machine, from the accounts and
 * records in stubs/server/data.json: it checks passwords, keys and tokens, and decrypts the
 * interface name with the app's own org.ralmeza.magiccrypt classes.
 *
 * Start: mvn -B test-compile exec:java   (port 8080, as the app's serverURL says)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ralmeza.magiccrypt.MagicCrypt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebApiServer {
    private final JSONObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> publicKeys = new ConcurrentHashMap<>();
    private final Map<String, String> privateKeys = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public WebApiServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new WebApiServer(port, args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("web API stand-in on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/getAuth":
                    reply = getAuth(query.get("Acc"), query.get("Pwd")).toString();
                    break;
                case "/setPrivate":
                    reply = setPrivate(query.get("KSUID"), query.get("PublicKey"), query.get("PrivateKey")).toString();
                    break;
                case "/webapi":
                    reply = webapi(query.get("KSUID"), query.get("Token"), query.get("Interface")).toString();
                    break;
                case "/getcalenderdetail":
                    reply = calendar(query.get("identity")).toString();
                    break;
                default:
                    status = 404;
                    reply = "";
            }
        } catch (JSONException e) {
            status = 500;
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Values are percent-decoded, but a '+' stays a '+': the Base64 in Interface carries them raw. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(name, URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return query;
    }

    private JSONObject account(String id) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("account").equals(id)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private String newKey() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("Passed", false).put("Message", message);
    }

    private JSONObject getAuth(String id, String passwordHash) throws JSONException {
        JSONObject account = account(id);
        if (account == null || !account.getString("password").equalsIgnoreCase(String.valueOf(passwordHash))) {
            return refusal("帳號或密碼錯誤，請重新輸入。");
        }
        JSONArray identities = new JSONArray();
        JSONArray roles = account.getJSONArray("identities");
        for (int i = 0; i < roles.length(); i++) {
            identities.put(new JSONObject().put("Value", roles.getString(i)));
        }
        JSONArray name = account.getJSONArray("name");
        JSONObject auth = new JSONObject()
                .put("PersonalIdentity", identities)
                .put("PersonalData", new JSONObject().put("Name", new JSONArray()
                        .put(new JSONObject().put("Value", name.getString(0)))
                        .put(new JSONObject().put("Value", name.getString(1)))));
        String publicKey = newKey();
        publicKeys.put(id, publicKey);
        return new JSONObject().put("Passed", true).put("Message", publicKey).put("Auth", auth.toString());
    }

    private JSONObject setPrivate(String id, String publicKey, String privateKey) throws JSONException {
        if (id == null || publicKey == null || privateKey == null || privateKey.isEmpty()
                || !publicKey.equals(publicKeys.get(id))) {
            return refusal("公鑰驗證失敗，請重新登入。");
        }
        publicKeys.remove(id);
        privateKeys.put(id, privateKey);
        String token = newKey();
        tokens.put(id, token);
        return new JSONObject().put("Passed", true).put("Message", token);
    }

    /** Every answer to a signed-in account rotates its token and carries the new one. */
    private JSONObject webapi(String id, String token, String encryptedInterface) throws JSONException {
        String privateKey = id == null ? null : privateKeys.get(id);
        if (privateKey == null) {
            return refusal("尚未登入，請重新登入。").put("BetterToken", "");
        }
        String expected = tokens.get(id);
        String betterToken = newKey();
        tokens.put(id, betterToken);
        if (!expected.equals(token)) {
            return refusal("Token 已失效。").put("BetterToken", betterToken);
        }
        String name;
        try {
            name = new String(new MagicCrypt(privateKey, 256).decrypt(Base64.getDecoder().decode(encryptedInterface)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            name = null;
        }
        JSONObject records = account(id).getJSONObject("records");
        if (name == null || !records.has(name)) {
            return refusal("查無此介面。").put("BetterToken", betterToken);
        }
        return new JSONObject().put("Passed", true).put("BetterToken", betterToken)
                .put("Message", records.getJSONObject(name).toString());
    }

    private JSONArray calendar(String identity) throws JSONException {
        JSONArray events = data.getJSONArray("calendar");
        JSONArray result = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (event.getString("identity").equals(identity)) {
                result.put(new JSONObject().put("Event_Title", event.getString("Event_Title"))
                        .put("Event_Date", event.getString("Event_Date")));
            }
        }
        return result;
    }
}
