/*
 * Stand-in for the app's backend (ProductApi, CommonApi, RxProductApi) and the parcel-tracking
 * service, which can't be had here: a small HTTP server on this machine (JDK HttpServer, no
 * framework). It serves the endpoints that the app's jobs call, in the JSON shape that the models
 * read, and computes every answer from an in-memory Store loaded from seed.json.
 * Run: java -cp <classes> server.BackendServer [port]   (default 8765)
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final int DEFAULT_PORT = 8765;
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer http;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    public interface Handler {
        Object handle(Req req);
    }

    private BackendServer(int port) throws IOException {
        store = Store.load();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::dispatch);
        AccountRoutes.register(this);
        HomeRoutes.register(this);
        CategoryRoutes.register(this);
        SearchRoutes.register(this);
        DetailRoutes.register(this);
        CartRoutes.register(this);
        CheckoutRoutes.register(this);
        OrderRoutes.register(this);
        BusinessRoutes.register(this);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend stand-in on " + server.getBaseUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public Store getStore() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    /** Registers a handler for a method and a path pattern such as "mems/{memberId}/orders". */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        int status = 200;
        String json;
        try {
            Req req = null;
            for (Route route : routes) {
                req = route.match(exchange, store);
                if (req != null) {
                    Object result;
                    synchronized (store) {
                        result = route.handler.handle(req);
                    }
                    if (result instanceof byte[]) {
                        send(exchange, 200, "image/png", (byte[]) result);
                        return;
                    }
                    json = result instanceof String ? (String) result : GSON.toJson(result);
                    send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            throw new ApiError(404, "no such endpoint: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        } catch (ApiError e) {
            status = e.status;
            json = GSON.toJson(java.util.Collections.singletonMap("message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            json = GSON.toJson(java.util.Collections.singletonMap("message", String.valueOf(e)));
        }
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String read(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
