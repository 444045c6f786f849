/* Part of the backend stand-in (see BackendServer): one request's path, query, body and member. */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Req {
    private final Store store;
    private final Map<String, String> path;
    private final Map<String, String> query;
    private final byte[] raw;
    private final String body;
    private final String token;

    Req(Store store, Map<String, String> path, Map<String, String> query, byte[] raw, String token) {
        this.store = store;
        this.path = path;
        this.query = query;
        this.raw = raw;
        this.body = new String(raw, StandardCharsets.UTF_8);
        this.token = token;
    }

    /** The body as sent (an uploaded file's bytes). */
    public byte[] bytes() {
        return raw;
    }

    public String path(String name) {
        return path.get(name);
    }

    public String query(String name) {
        return query.get(name);
    }

    public int queryInt(String name, int defaultValue) {
        String value = query.get(name);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    public JsonElement body() {
        return body == null || body.trim().isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(body);
    }

    public JsonObject bodyObject() {
        JsonElement element = body();
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** The signed-in member that the token names, or null for a guest. */
    public JsonObject member() {
        return token == null ? null : store.memberForToken(token);
    }

    public JsonObject requireMember() {
        JsonObject member = member();
        if (member == null) {
            throw new ApiError(401, "please sign in");
        }
        return member;
    }
}
