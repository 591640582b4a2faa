/*
 * Stand-in for the vendor's sync server (app.php), which can't be had. It speaks the app's sync
 * protocol over HTTP on a local port and serves the files of one folder:
 * - sync (no action): assigns a uuid to a client that has none and names in "path" the newest
 *   update zip of the folder that is newer than the client's "lsync"; "landingpage" and "script"
 *   come from the folder's server.properties, whose "apps" (when set) lists the app ids it knows;
 * - action=file: the named file, with fresh nonces in the "nonces" cookie; 404 when there is none;
 * - action=fcm: keeps each push token's state (share, activate, deactivate, check);
 * - action=crashlog: keeps the logs it gets.
 * Start: java -cp target/classes com.synoza.stubserver.SyncServer FOLDER PORT
 */
package com.synoza.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SyncServer {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final File folder;
    private final HttpServer server;
    /** every request's parameters, in order */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** the crash logs it got */
    public final List<String> crashLogs = Collections.synchronizedList(new ArrayList<String>());
    /** push token to state: active or inactive */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public SyncServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(new File(args[0]), Integer.parseInt(args[1]));
        server.start();
        System.out.println("sync server on port " + server.getPort() + ", serving " + args[0]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        requests.add(params);
        String action = params.getOrDefault("action", "");
        if (action.equals("file")) {
            sendFile(exchange, params.get("name"));
        } else if (action.equals("fcm")) {
            answer(exchange, tag("gcm", fcm(params.get("method"), params.get("token"))));
        } else if (action.equals("crashlog")) {
            crashLogs.add(params.get("log"));
            System.out.println("crash log from " + params.get("app") + " " + params.get("uuid") + ": " + params.get("log"));
            answer(exchange, tag("status", "ok"));
        } else {
            answer(exchange, sync(params));
        }
    }

    private String sync(Map<String, String> params) throws IOException {
        Properties properties = new Properties();
        File propertiesFile = new File(folder, "server.properties");
        if (propertiesFile.isFile()) {
            try (InputStream in = new FileInputStream(propertiesFile)) {
                properties.load(in);
            }
        }
        String apps = properties.getProperty("apps");
        if (apps != null && !Arrays.asList(apps.split(",")).contains(params.get("app"))) {
            return tag("error", "Unknown app " + params.get("app"));
        }
        String uuid = params.get("uuid");
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        long since = Long.MIN_VALUE;
        try {
            since = format.parse(params.get("lsync")).getTime();
        } catch (Exception e) {
            // no or no readable date of a last sync: every update is newer
        }
        File newest = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().endsWith(".zip") && file.lastModified() > since
                    && (newest == null || file.lastModified() > newest.lastModified())) {
                newest = file;
            }
        }
        StringBuilder answer = new StringBuilder(tag("uuid", uuid)).append(tag("date", format.format(new Date())));
        if (newest != null) {
            answer.append(tag("path", newest.getName()));
        }
        for (String key : new String[] {"landingpage", "script"}) {
            if (properties.getProperty(key) != null) {
                answer.append(tag(key, properties.getProperty(key)));
            }
        }
        return answer.toString();
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(folder, name == null ? "" : name);
        if (name == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String nonces = UUID.randomUUID() + "," + UUID.randomUUID() + "," + UUID.randomUUID();
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name);
        exchange.getResponseHeaders().add("Set-Cookie", "nonces=" + URLEncoder.encode(nonces, "UTF-8") + "; Path=/");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private String fcm(String method, String token) {
        if ("share".equals(method) && token != null) {
            tokens.putIfAbsent(token, "active");
            return "success";
        }
        if (token == null || !tokens.containsKey(token)) {
            return "unknown token";
        }
        if ("activate".equals(method) || "deactivate".equals(method)) {
            tokens.put(token, "activate".equals(method) ? "active" : "inactive");
            return "success";
        }
        return "check".equals(method) ? tokens.get(token) : "unknown method";
    }

    private static void answer(HttpExchange exchange, String content) throws IOException {
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + content + "</response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
            params.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
    }
}
