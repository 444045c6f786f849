/* Part of the backend stand-in (see BackendServer): one method + path pattern and its handler. */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

class Route {
    final String method;
    final String[] parts;
    final BackendServer.Handler handler;

    Route(String method, String pattern, BackendServer.Handler handler) {
        this.method = method;
        this.parts = pattern.replaceAll("^/+", "").split("/");
        this.handler = handler;
    }

    /** The request, when the exchange's method and path fit this route; else null. */
    Req match(HttpExchange exchange, Store store) throws IOException {
        if (!method.equals(exchange.getRequestMethod())) {
            return null;
        }
        String[] segments = exchange.getRequestURI().getRawPath().replaceAll("^/+", "").split("/");
        if (segments.length != parts.length) {
            return null;
        }
        Map<String, String> path = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String segment = URLDecoder.decode(segments[i], "UTF-8");
            if (parts[i].startsWith("{")) {
                path.put(parts[i].substring(1, parts[i].length() - 1), segment);
            } else if (!parts[i].equals(segment)) {
                return null;
            }
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new Req(store, path, query, body.toByteArray(), exchange.getRequestHeaders().getFirst("token"));
    }
}
