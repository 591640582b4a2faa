/*
 * Stand-in for the vendor's sync server (app.php), which can't be had. It speaks the app's sync
 * protocol over HTTP on a local port and serves the files of one folder:
 * - sync (no action): assigns a uuid to a client that has none and names in "path" the newest
 *   update zip of the folder that is newer than the client's "lsync"; "landingpage" and "script"
 *   come from the folder's server.properties, whose "apps" (when set) lists the app ids it knows;
 * - action=file: the named file, with fresh nonces in the "nonces" cookie; 404 when there is none;
 * - action=fcm: keeps each push token's state (share, activate, deactivate, check);
 * - action=crashlog: keeps the logs it gets.
 * It writes its own HTTP, as a web server does, so that header names keep their case (the JDK's
 * HttpServer would send "Set-cookie").
 * Start: java -cp target/classes com.synoza.stubserver.SyncServer FOLDER PORT
 */
package com.synoza.stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncServer {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final File folder;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** every request's parameters, in order */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** the crash logs it got */
    public final List<String> crashLogs = Collections.synchronizedList(new ArrayList<String>());
    /** push token to state: active or inactive */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public SyncServer(File folder, int port) throws IOException {
        this.folder = folder;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("sync server on port " + server.getPort() + ", serving " + args[0]);
        server.accept();
    }

    public void start() {
        pool.execute(this::accept);
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
        pool.shutdown();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private void serve(Socket client) {
        try (Socket connection = client) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            Map<String, String> params = new HashMap<String, String>();
            parse(URI.create(requestLine[1]).getRawQuery(), params);
            parse(new String(in.readNBytes(length), StandardCharsets.UTF_8), params);
            requests.add(params);
            OutputStream out = connection.getOutputStream();
            String action = params.getOrDefault("action", "");
            if (action.equals("file")) {
                sendFile(out, params.get("name"));
            } else if (action.equals("fcm")) {
                answer(out, tag("gcm", fcm(params.get("method"), params.get("token"))));
            } else if (action.equals("crashlog")) {
                crashLogs.add(params.get("log"));
                System.out.println("crash log from " + params.get("app") + " " + params.get("uuid") + ": " + params.get("log"));
                answer(out, tag("status", "ok"));
            } else {
                answer(out, sync(params));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("request failed: " + e);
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

    private void sendFile(OutputStream out, String name) throws IOException {
        File file = new File(folder, name == null ? "" : name);
        if (name == null || !file.isFile()) {
            respond(out, "404 Not Found", "", new byte[0]);
            return;
        }
        String nonces = UUID.randomUUID() + "," + UUID.randomUUID() + "," + UUID.randomUUID();
        respond(out, "200 OK", "Content-Type: application/octet-stream\r\nContent-Disposition: attachment; filename=" + name
                + "\r\nSet-Cookie: nonces=" + URLEncoder.encode(nonces, "UTF-8") + "; Path=/\r\n", Files.readAllBytes(file.toPath()));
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

    private static void answer(OutputStream out, String content) throws IOException {
        respond(out, "200 OK", "Content-Type: text/xml; charset=utf-8\r\n",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + content + "</response>").getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, String status, String headers, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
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
