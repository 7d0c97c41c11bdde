package portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the portal server the app talks to (AuthService, AccountApiService,
 * DeviceApiService), which can't be had here. It serves on a free localhost port and works from
 * its data file (portal-data.json beside it) and each request: it decodes the credentials with
 * the app's scheme (Base64 of UTF-8, as Tools.decodeCredential), sets the session cookie and
 * knows the account by it, answers the catalogue with its MD5 digest (nothing when the app's cached digest is
 * current), keeps each account's devices, records download reports, tells an app older than
 * min_app_version to update, and serves each game's zip and the images. It is a sign-in and
 * catalogue stand-in, not a licence server: every account answers license_status 0 and no
 * licence key, and nothing here changes that.
 */
public final class PortalStub {

    /** The session cookie's name, the one the app keeps (StoragePaths.cookieName). */
    static final String COOKIE_NAME = "portal_session";

    private static PortalStub shared;

    private final File dataFile;
    private final HttpServer server;
    private final String url;
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, byte[]> zips = new HashMap<>();
    private final List<String> downloads = new ArrayList<>();
    private JsonObject data;
    private String catalogue;
    private String catalogueHash;

    private PortalStub(File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        reset();
        server.createContext("/api/", this::api);
        server.createContext("/zips/", exchange -> send(exchange, "application/zip", zip(exchange)));
        server.createContext("/img/", exchange -> send(exchange, "image/png", image(exchange)));
        server.start();
    }

    /**
     * The one stub of this process, started on first use on a free localhost port with the data
     * file named by the system property portal.data (stubs/portal/portal-data.json by default).
     */
    public static synchronized PortalStub shared() {
        if (shared == null) {
            try {
                shared = new PortalStub(new File(System.getProperty("portal.data", "stubs/portal/portal-data.json")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return shared;
    }

    /** The stub's address, for StoragePaths.baseUrl. */
    public String url() {
        return url;
    }

    /**
     * Loads the data file again and forgets every session and download report.
     */
    public synchronized void reset() {
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sessions.clear();
        downloads.clear();
        zips.clear();
        JsonArray games = data.getAsJsonArray("games");
        for (JsonElement game : games) {
            buildZip(game.getAsJsonObject());
        }
        catalogue = gson.toJson(games);
        catalogueHash = md5(catalogue.getBytes(StandardCharsets.UTF_8));
    }

    /** Forgets every session, as the portal does when sessions end. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    public synchronized void setMinAppVersion(long version) {
        data.addProperty("min_app_version", version);
    }

    /** The devices now listed on the account. */
    public synchronized List<String> devices(String user) {
        List<String> devices = new ArrayList<>();
        for (JsonElement device : findUser(user).getAsJsonArray("devices")) {
            devices.add(device.getAsString());
        }
        return devices;
    }

    /** The download reports so far, each "user:resource_id". */
    public synchronized List<String> downloads() {
        return new ArrayList<>(downloads);
    }

    /**
     * Builds the game's zip from its manifest (each mod APK, expansion file and config file, under
     * its folders) and fills in the zip's size and MD5, each mod's MD5 and the absolute links.
     */
    private void buildZip(JsonObject game) {
        JsonObject manifest = game.getAsJsonObject("manifest_data");
        String packageName = game.get("package_name").getAsString();
        String path = "zips/" + packageName + "/" + packageName + "_" + game.get("version_code").getAsString() + ".zip";
        game.addProperty("download_link", url + path);
        game.addProperty("icon_link", url + game.get("icon_link").getAsString());
        Map<String, byte[]> entries = new HashMap<>();
        for (JsonElement mod : manifest.getAsJsonArray("mods")) {
            String name = mod.getAsJsonObject().get("name").getAsString();
            byte[] apk = ("APK " + name).getBytes(StandardCharsets.UTF_8);
            mod.getAsJsonObject().addProperty("md5", md5(apk));
            entries.put(name, apk);
        }
        if (manifest.has("expansion")) {
            for (JsonElement file : manifest.getAsJsonArray("expansion")) {
                String name = file.getAsJsonObject().get("install_path").getAsString();
                entries.put(name, ("DATA " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        if (manifest.has("config")) {
            for (JsonElement file : manifest.getAsJsonArray("config")) {
                String name = file.getAsJsonObject().get("file").getAsString();
                entries.put(name, ("CONFIG " + name).getBytes(StandardCharsets.UTF_8));
            }
        }
        Set<String> folders = new LinkedHashSet<>();
        for (String name : entries.keySet()) {
            for (int slash = name.indexOf('/'); slash > 0; slash = name.indexOf('/', slash + 1)) {
                folders.add(name.substring(0, slash + 1));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String folder : folders) {
                zip.putNextEntry(new ZipEntry(folder));
                zip.closeEntry();
            }
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        zips.put("/" + path, bytes.toByteArray());
        manifest.addProperty("zip_size", bytes.size());
        manifest.addProperty("zip_md5", md5(bytes.toByteArray()));
    }

    private synchronized byte[] zip(HttpExchange exchange) {
        return zips.get(exchange.getRequestURI().getPath());
    }

    private byte[] image(HttpExchange exchange) throws IOException {
        File file = new File(dataFile.getParentFile(), new File(exchange.getRequestURI().getPath()).getName());
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private void api(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            JsonObject request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            answer = answer(exchange, exchange.getRequestURI().getPath().substring("/api/".length()), request);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/json; charset=utf-8", answer == null ? null
                : answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The answer to one request, or null for an action the portal doesn't have.
     */
    private synchronized JsonObject answer(HttpExchange exchange, String action, JsonObject request) {
        if (action.equals("login")) {
            return login(exchange, request);
        }
        JsonObject account = sessions.get(sessionOf(exchange));
        if (account == null || account != findAccount(credentials(request.getAsJsonObject("payload")))) {
            return result("expired");
        }
        switch (action) {
            case "games":
                return withCatalogue(ok(account), request);
            case "download":
                downloads.add(account.get("user").getAsString() + ":" + request.get("resource_id").getAsInt());
                return message(ok(null), "Download recorded.");
            case "devices":
                return withDevices(ok(account), account);
            case "device-add":
                return addDevice(account, request);
            case "device-remove":
                return removeDevice(account, request);
            case "updates":
                return updates(request.get("version").getAsInt(), request.get("build").getAsInt());
            default:
                return null;
        }
    }

    private JsonObject login(HttpExchange exchange, JsonObject request) {
        if (request.get("version").getAsLong() < data.get("min_app_version").getAsLong()) {
            return result("update");
        }
        List<String> credentials = request.has("payload") ? credentials(request.getAsJsonObject("payload"))
                : List.of(String.valueOf(decode(request.get("user").getAsString())),
                        String.valueOf(decode(request.get("pass").getAsString())));
        JsonObject account = findAccount(credentials);
        if (account == null) {
            return message(result("message"), "Wrong user name or password.");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/; HttpOnly");
        return withCatalogue(ok(account), request);
    }

    private JsonObject addDevice(JsonObject account, JsonObject request) {
        JsonArray devices = account.getAsJsonArray("devices");
        String device = request.has("device") ? request.get("device").getAsString() : "";
        if (device.isEmpty() || indexOf(devices, device) >= 0) {
            return message(result("message"), "This device can't be added.");
        }
        if (devices.size() >= account.get("device_limit").getAsInt()) {
            return message(result("message"), "Device limit reached.");
        }
        devices.add(device);
        return withDevices(ok(account), account);
    }

    private JsonObject removeDevice(JsonObject account, JsonObject request) {
        JsonArray devices = account.getAsJsonArray("devices");
        int index = request.has("device") ? indexOf(devices, request.get("device").getAsString()) : -1;
        if (index < 0) {
            return message(result("message"), "Unknown device.");
        }
        devices.remove(index);
        return withDevices(ok(account), account);
    }

    /** The catalogue updates with a higher resource id or version id than the app's catalogue. */
    private JsonObject updates(int version, int build) {
        JsonArray resources = new JsonArray();
        for (JsonElement update : data.getAsJsonArray("updates")) {
            JsonObject entry = update.getAsJsonObject();
            if (entry.get("resource_id").getAsInt() > version || entry.get("resource_ver").getAsInt() > build) {
                resources.add(entry);
            }
        }
        JsonObject answer = ok(null);
        answer.add("resources", resources);
        return answer;
    }

    private JsonObject withCatalogue(JsonObject answer, JsonObject request) {
        boolean current = request.has("hash") && catalogueHash.equalsIgnoreCase(request.get("hash").getAsString());
        answer.addProperty("games", current ? null : catalogue);
        answer.addProperty("hash", catalogueHash);
        return answer;
    }

    private JsonObject withDevices(JsonObject answer, JsonObject account) {
        JsonArray devices = new JsonArray();
        for (JsonElement device : account.getAsJsonArray("devices")) {
            JsonObject entry = new JsonObject();
            entry.add("device", device);
            devices.add(entry);
        }
        answer.add("devices", devices);
        answer.addProperty("count", devices.size());
        return answer;
    }

    /** An "ok" answer, with the account as the app reads it (UserInfo) when one is given. */
    private JsonObject ok(JsonObject account) {
        JsonObject answer = result("ok");
        if (account != null) {
            JsonObject user = new JsonObject();
            user.addProperty("userId", account.get("id").getAsInt());
            user.addProperty("userName", account.get("user").getAsString());
            user.addProperty("email", account.get("email").getAsString());
            user.addProperty("tokenA", sessionOf(account));
            user.addProperty("device_count", account.get("device_limit").getAsInt());
            user.addProperty("license_status", 0);
            user.addProperty("license_reset", account.get("license_resets").getAsInt());
            user.addProperty("avatar", url + account.get("avatar").getAsString());
            user.addProperty("expire_date", account.get("expire_date").getAsLong());
            answer.add("user", user);
        }
        return answer;
    }

    private static JsonObject result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer;
    }

    private static JsonObject message(JsonObject answer, String text) {
        answer.addProperty("message", text);
        return answer;
    }

    private String sessionOf(JsonObject account) {
        for (Map.Entry<String, JsonObject> session : sessions.entrySet()) {
            if (session.getValue() == account) {
                return session.getKey();
            }
        }
        return null;
    }

    /** The session named by the request's Cookie headers, or null. */
    private static String sessionOf(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    if (cookie.trim().startsWith(COOKIE_NAME + "=")) {
                        return cookie.trim().substring(COOKIE_NAME.length() + 1);
                    }
                }
            }
        }
        return null;
    }

    /** The decoded values of the app's payload, whatever its keys are. */
    private static List<String> credentials(JsonObject payload) {
        List<String> values = new ArrayList<>();
        if (payload != null) {
            for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
                values.add(String.valueOf(decode(entry.getValue().getAsString())));
            }
        }
        return values;
    }

    /** The account whose user name and password are both among the credentials, or null. */
    private JsonObject findAccount(List<String> credentials) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (credentials.contains(account.get("user").getAsString())
                    && credentials.contains(account.get("password").getAsString())) {
                return account;
            }
        }
        return null;
    }

    private JsonObject findUser(String user) {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("user").getAsString().equals(user)) {
                return account.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("No account " + user);
    }

    private static int indexOf(JsonArray devices, String device) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAsString().equalsIgnoreCase(device)) {
                return i;
            }
        }
        return -1;
    }

    /** Decodes a value the app encoded with Tools.encodeCredential, or gives null. */
    static String decode(String value) {
        try {
            return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The MD5 hex digest, as the app's Tools.hashString and computeFileMd5 give it. */
    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends body with status 200, or a 404 when there is none. */
    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
