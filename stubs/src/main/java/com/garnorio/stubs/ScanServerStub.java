package com.garnorio.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the scan server, which cannot be had here. It answers only the calls that the scan
 * client makes, on localhost, and keeps its scans in memory as JSON trees:
 * <ul>
 * <li>POST j_spring_security_check with the form fields j_username and j_password: 204 and a
 * session cookie when they are the user and password it was started with, else 401;</li>
 * <li>GET api/v1/scans/signatureVersion: the signature version it accepts, with no log-in;</li>
 * <li>every other call under api/ needs the session cookie, else 401, and answers 402 when it was
 * started with its registration lapsed: POST api/v1/scans creates a scan from a scan container,
 * and takes its nodes as an upload does when it carries them (a dry run's file),
 * PUT api/v1/scans/{id} takes the uploaded container and counts its nodes, GET api/v1/scans/{id}
 * answers the scan, PUT api/v1/scanstatus/{id} sets its status; an unknown id answers 404.</li>
 * </ul>
 * Any context path before those is accepted, and repeated slashes are collapsed. It prints a line
 * for each request.
 */
public final class ScanServerStub implements HttpHandler {

    /** The signature version that the scanner sends. */
    public static final String SIGNATURE_VERSION = "5.0.0";

    private static final String SESSION_COOKIE = "JSESSIONID";

    private static final String API = "/api/v1/";

    private static final String[] SCAN_FIELDS = { "scannerVersion", "signatureVersion", "hostName",
            "ownerEntityKeyToken", "baseDir", "createdOn" };

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    private final Map<UUID, ObjectNode> scans = new ConcurrentHashMap<>();

    private final HttpServer server;

    private final String username;

    private final String password;

    private final boolean registrationLapsed;

    /**
     * A stand-in on the port of localhost (0 for a free one), not yet started.
     */
    public ScanServerStub(int port, String username, String password, boolean registrationLapsed) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this);
        this.username = username;
        this.password = password;
        this.registrationLapsed = registrationLapsed;
    }

    /**
     * Arguments: port, user, password, and --registrationLapsed to answer the scan calls with 402.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: ScanServerStub <port> <user> <password> [--registrationLapsed]");
            System.exit(1);
        }
        ScanServerStub stub = new ScanServerStub(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 && "--registrationLapsed".equals(args[3]));
        stub.start();
        System.out.println("Scan server stand-in listening on http://localhost:" + stub.port());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The scans it holds, by id.
     */
    public Map<UUID, ObjectNode> scans() {
        return scans;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        StringBuilder note = new StringBuilder();
        JsonNode answer = null;
        int status;
        int api = path.indexOf(API);
        String resource = api < 0 ? "" : path.substring(api + API.length());
        if ("POST".equals(method) && path.endsWith("/j_spring_security_check")) {
            status = logIn(exchange);
        } else if (api < 0) {
            status = 404;
        } else if ("GET".equals(method) && "scans/signatureVersion".equals(resource)) {
            answer = TextNode.valueOf(SIGNATURE_VERSION);
            status = 200;
        } else if (!hasSession(exchange)) {
            status = 401;
        } else if (registrationLapsed) {
            status = 402;
        } else if ("POST".equals(method) && "scans".equals(resource)) {
            answer = create(readBody(exchange), note);
            status = 200;
        } else {
            ObjectNode scan = scan(resource);
            if (scan == null) {
                status = 404;
            } else if ("GET".equals(method) && resource.startsWith("scans/")) {
                answer = scan;
                status = 200;
            } else if ("PUT".equals(method) && resource.startsWith("scans/")) {
                answer = upload(scan, readBody(exchange), note);
                status = 200;
            } else if ("PUT".equals(method) && resource.startsWith("scanstatus/")) {
                JsonNode scanStatus = readBody(exchange);
                scan.set("status", scanStatus.get("status"));
                scan.set("statusMessage", scanStatus.get("statusMessage"));
                note.append(" status=").append(scanStatus.path("status").asText());
                answer = scan;
                status = 200;
            } else {
                status = 405;
            }
        }
        System.out.println(method + " " + path + " " + status + note);
        respond(exchange, status, answer);
    }

    private int logIn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8")) {
            String body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            for (String field : body.split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
        }
        if (!username.equals(form.get("j_username")) || !password.equals(form.get("j_password"))) {
            return 401;
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return 204;
    }

    private boolean hasSession(HttpExchange exchange) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && SESSION_COOKIE.equals(pair[0]) && sessions.contains(pair[1])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private ObjectNode scan(String resource) {
        try {
            return scans.get(UUID.fromString(resource.substring(resource.indexOf('/') + 1)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private ObjectNode create(JsonNode container, StringBuilder note) {
        UUID id = UUID.randomUUID();
        ObjectNode scan = objectMapper.createObjectNode();
        scan.put("id", id.toString());
        for (String field : SCAN_FIELDS) {
            scan.set(field, container.get(field));
        }
        scan.put("status", "UNSTARTED");
        scans.put(id, scan);
        return container.has("scanNodeList") ? upload(scan, container, note) : scan;
    }

    private ObjectNode upload(ObjectNode scan, JsonNode container, StringBuilder note) {
        long numDirs = 0;
        long numNonDirFiles = 0;
        for (JsonNode node : container.path("scanNodeList")) {
            if ("DIRECTORY".equals(node.path("type").asText())) {
                numDirs++;
            } else {
                numNonDirFiles++;
            }
        }
        scan.put("numDirs", numDirs);
        scan.put("numNonDirFiles", numNonDirFiles);
        scan.set("timeToScan", container.get("timeToScan"));
        note.append(" nodes=").append(numDirs + numNonDirFiles);
        for (String field : new String[] { "project", "release" }) {
            if (container.hasNonNull(field)) {
                note.append(' ').append(field).append('=').append(container.get(field).asText());
            }
        }
        return scan;
    }

    private JsonNode readBody(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            return objectMapper.readTree(body);
        }
    }

    private void respond(HttpExchange exchange, int status, JsonNode answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = objectMapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
