/*
 * Part of the backend stand-in (see BackendServer): the in-memory data, loaded from seed.json
 * (one object of named lists: categories, products, members, addresses, ...), and the sessions of
 * signed-in members. Routes read and change it under the server's lock.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
    private final Map<String, List<JsonObject>> lists = new HashMap<>();
    private final JsonObject settings;
    private final Map<String, String> sessions = new HashMap<>();
    private int sequence = 1000;

    private Store(JsonObject seed) {
        settings = new JsonObject();
        fill(seed);
    }

    private void fill(JsonObject seed) {
        lists.clear();
        for (String key : new ArrayList<>(settings.keySet())) {
            settings.remove(key);
        }
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            if (entry.getValue().isJsonArray()) {
                List<JsonObject> items = new ArrayList<>();
                for (JsonElement item : entry.getValue().getAsJsonArray()) {
                    items.add(item.getAsJsonObject());
                }
                lists.put(entry.getKey(), items);
            } else {
                settings.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private static JsonObject readSeed() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/server/seed.json")) {
            return new JsonParser().parse(BackendServer.read(in)).getAsJsonObject();
        }
    }

    /** Back to the seed (tests start each case from it); sessions stay. */
    public synchronized void reset() throws IOException {
        fill(readSeed());
    }

    static Store load() throws IOException {
        return new Store(readSeed());
    }

    /** A named list of the seed (a new empty one when the seed has none). */
    public List<JsonObject> list(String name) {
        List<JsonObject> items = lists.get(name);
        if (items == null) {
            items = new ArrayList<>();
            lists.put(name, items);
        }
        return items;
    }

    /** A seed value that is not a list, e.g. a settings object. */
    public JsonElement setting(String name) {
        return settings.get(name);
    }

    /** The item of a list whose field has the value (compared as text), or null. */
    public JsonObject find(String list, String field, String value) {
        for (JsonObject item : list(list)) {
            if (item.has(field) && !item.get(field).isJsonNull() && item.get(field).getAsString().equals(value)) {
                return item;
            }
        }
        return null;
    }

    public JsonObject require(String list, String field, String value) {
        JsonObject item = find(list, field, value);
        if (item == null) {
            throw new ApiError(404, list + " " + value + " not found");
        }
        return item;
    }

    public String nextId() {
        return String.valueOf(++sequence);
    }

    public String signIn(JsonObject member) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, member.get("objectId").getAsString());
        return token;
    }

    JsonObject memberForToken(String token) {
        String id = sessions.get(token);
        return id == null ? null : find("members", "objectId", id);
    }

    /** The MaxResponse shape: {"count": all, "results": the page from skip, at most limit}. */
    public static JsonObject page(List<JsonObject> items, int skip, int limit) {
        JsonArray results = new JsonArray();
        int end = limit <= 0 ? items.size() : Math.min(items.size(), skip + limit);
        for (int i = Math.max(0, skip); i < end; i++) {
            results.add(items.get(i));
        }
        JsonObject page = new JsonObject();
        page.addProperty("count", items.size());
        page.add("results", results);
        return page;
    }

    /** Sorts by "field" or "-field" (descending), several joined by commas; numbers as numbers. */
    public static void sort(List<JsonObject> items, String order) {
        if (order == null || order.trim().isEmpty()) {
            return;
        }
        Comparator<JsonObject> comparator = null;
        for (String key : order.split(",")) {
            final boolean descending = key.trim().startsWith("-");
            final String field = key.trim().replaceFirst("^[-+]", "");
            Comparator<JsonObject> next = new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    int result = compareValues(a.get(field), b.get(field));
                    return descending ? -result : result;
                }
            };
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        Collections.sort(items, comparator);
    }

    private static int compareValues(JsonElement a, JsonElement b) {
        boolean aMissing = a == null || a.isJsonNull();
        boolean bMissing = b == null || b.isJsonNull();
        if (aMissing || bMissing) {
            return aMissing == bMissing ? 0 : aMissing ? -1 : 1;
        }
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber()
                && b.isJsonPrimitive() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.getAsString().compareTo(b.getAsString());
    }
}
