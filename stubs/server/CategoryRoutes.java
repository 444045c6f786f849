/*
 * Part of the backend stand-in (see BackendServer): the category endpoints. The catalog is the
 * seed's "categories" (id, name, parent 0 for the first level, seq, flag ...), "products" (with
 * the backend's own categoryIds, tags, totalSale, priorOrder and onlineTime), "tagGroups",
 * "categoryBanners" (by catalogId) and the "categorySettings" object (the layout styles).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CategoryRoutes {
    /** How many products a category of the secondaryAndThird answer carries as a preview. */
    private static final int PREVIEW_PRODUCTS = 3;

    static void register(BackendServer server) {
        final Store store = server.getStore();
        server.route("GET", "settings/module/client/b2c_product_category", req -> store.setting("categorySettings"));
        server.route("GET", "category/client", req -> {
            List<JsonObject> result = new ArrayList<>();
            String where = req.query("where");
            for (JsonObject category : store.list("categories")) {
                // the first level, or any category that the where filter names
                if (where == null ? category.get("parent").getAsInt() == 0 : matches(category, where)) {
                    result.add(productType(store, category, false));
                }
            }
            Store.sort(result, orderOrSeq(req.query("order")));
            return Store.page(result, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
        server.route("GET", "category/getCategoryStyle4NewClient", req -> {
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject category : children(store, 0)) {
                result.add(productType(store, category, true));
            }
            Store.sort(result, orderOrSeq(req.query("order")));
            return Store.page(result, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
        server.route("GET", "category/{id}/secondaryAndThird", req -> {
            JsonObject category = store.require("categories", "id", req.path("id"));
            JsonObject answer = summary(category);
            JsonArray secondary = new JsonArray();
            for (JsonObject second : children(store, category.get("id").getAsInt())) {
                JsonObject item = summary(second);
                item.add("children", summaries(children(store, second.get("id").getAsInt())));
                item.add("products", productList(ownProducts(store, second.get("id").getAsInt()), PREVIEW_PRODUCTS));
                secondary.add(item);
            }
            answer.add("secondary", secondary);
            return answer;
        });
        server.route("GET", "category/{id}/secondary", req -> {
            store.require("categories", "id", req.path("id"));
            int productNum = req.queryInt("productNum", 0);
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject child : children(store, Integer.parseInt(req.path("id")))) {
                JsonObject item = summary(child);
                item.add("products", productList(subtreeProducts(store, child.get("id").getAsInt()), productNum));
                result.add(item);
            }
            Store.sort(result, orderOrSeq(req.query("order")));
            return Store.page(result, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
        server.route("GET", "category/client/simple/{id}", req -> {
            JsonObject category = store.require("categories", "id", req.path("id"));
            JsonObject answer = summary(category);
            answer.add("children", summaries(children(store, category.get("id").getAsInt())));
            return answer;
        });
        server.route("GET", "category/{categoryId}/simpleProducts/client", req -> {
            store.require("categories", "id", req.path("categoryId"));
            List<JsonObject> products = subtreeProducts(store, Integer.parseInt(req.path("categoryId")));
            products = withTags(store, products, req.query("tagNames"));
            if (req.query("where") != null) {
                List<JsonObject> matching = new ArrayList<>();
                for (JsonObject product : products) {
                    if (matches(product, req.query("where"))) {
                        matching.add(product);
                    }
                }
                products = matching;
            }
            sortProducts(products, req.query("order"));
            return pageOfProducts(products, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
        server.route("GET", "banner/catalog/client/{catalogId}", req -> {
            List<JsonObject> banners = new ArrayList<>();
            for (JsonObject banner : store.list("categoryBanners")) {
                if (banner.get("catalogId").getAsString().equals(req.path("catalogId"))) {
                    banners.add(banner);
                }
            }
            Store.sort(banners, "seq");
            return banners;
        });
        server.route("GET", "product/tagGroup/allGroup", req -> {
            List<JsonObject> groups = new ArrayList<>(store.list("tagGroups"));
            Store.sort(groups, req.query("order"));
            return Store.page(groups, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
    }

    /**
     * Sorts products by an order of the app ("-totalSale,priorOrder"); currentPrice is the price a
     * buyer pays, the product's price field.
     */
    static void sortProducts(List<JsonObject> products, String order) {
        Store.sort(products, order == null ? null : order.replace("currentPrice", "price"));
    }

    /** A product as the app reads it: a copy that carries the server's time. */
    static JsonObject productView(JsonObject product) {
        JsonObject view = product.deepCopy();
        view.addProperty("serverTime", System.currentTimeMillis());
        return view;
    }

    /** A MaxResponse page of products, each as productView. */
    static JsonObject pageOfProducts(List<JsonObject> products, int skip, int limit) {
        JsonObject page = Store.page(products, skip, limit);
        JsonArray results = new JsonArray();
        for (JsonElement product : page.getAsJsonArray("results")) {
            results.add(productView(product.getAsJsonObject()));
        }
        page.add("results", results);
        return page;
    }

    /**
     * The products that carry every tag group's choice: one of the named tags of each group that
     * has any named (tags of one group are alternatives). Names joined by commas; none for all.
     */
    static List<JsonObject> withTags(Store store, List<JsonObject> products, String tagNames) {
        if (tagNames == null || tagNames.trim().isEmpty()) {
            return products;
        }
        Map<String, String> groupOfTag = new HashMap<>();
        for (JsonObject group : store.list("tagGroups")) {
            for (JsonElement tag : group.getAsJsonArray("productTagEntities")) {
                groupOfTag.put(tag.getAsJsonObject().get("name").getAsString(), group.get("id").getAsString());
            }
        }
        Map<String, Set<String>> wanted = new HashMap<>();
        for (String name : tagNames.split(",")) {
            String group = groupOfTag.containsKey(name.trim()) ? groupOfTag.get(name.trim()) : name.trim();
            if (!wanted.containsKey(group)) {
                wanted.put(group, new HashSet<String>());
            }
            wanted.get(group).add(name.trim());
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject product : products) {
            Set<String> tags = new HashSet<>();
            for (JsonElement tag : array(product, "tags")) {
                tags.add(tag.getAsString());
            }
            boolean all = true;
            for (Set<String> alternatives : wanted.values()) {
                all &= !java.util.Collections.disjoint(tags, alternatives);
            }
            if (all) {
                result.add(product);
            }
        }
        return result;
    }

    /** The products of a category and of all categories below it, in seed order. */
    static List<JsonObject> subtreeProducts(Store store, int categoryId) {
        Set<Integer> ids = new HashSet<>();
        collect(store, categoryId, ids);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject product : store.list("products")) {
            for (JsonElement id : array(product, "categoryIds")) {
                if (ids.contains(id.getAsInt())) {
                    result.add(product);
                    break;
                }
            }
        }
        return result;
    }

    private static void collect(Store store, int categoryId, Set<Integer> ids) {
        ids.add(categoryId);
        for (JsonObject child : children(store, categoryId)) {
            collect(store, child.get("id").getAsInt(), ids);
        }
    }

    /** The products filed under the category itself. */
    private static List<JsonObject> ownProducts(Store store, int categoryId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject product : store.list("products")) {
            for (JsonElement id : array(product, "categoryIds")) {
                if (id.getAsInt() == categoryId) {
                    result.add(product);
                    break;
                }
            }
        }
        return result;
    }

    /** The direct children of a category (0: the first level), by seq. */
    private static List<JsonObject> children(Store store, int parentId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject category : store.list("categories")) {
            if (category.get("parent").getAsInt() == parentId) {
                result.add(category);
            }
        }
        Store.sort(result, "seq");
        return result;
    }

    /** A category as a ProductType: with its counts, and for style 4 its children and banners. */
    private static JsonObject productType(Store store, JsonObject category, boolean withChildren) {
        JsonObject type = category.deepCopy();
        int id = category.get("id").getAsInt();
        List<JsonObject> children = children(store, id);
        type.addProperty("secondaryCount", children.size());
        type.addProperty("childrenCount", children.size());
        type.addProperty("prodCount", subtreeProducts(store, id).size());
        if (withChildren) {
            JsonArray items = new JsonArray();
            for (JsonObject child : children) {
                JsonObject item = summary(child);
                item.add("children", summaries(children(store, child.get("id").getAsInt())));
                items.add(item);
            }
            type.add("children", items);
            JsonArray banners = new JsonArray();
            for (JsonObject banner : store.list("categoryBanners")) {
                if (banner.get("catalogId").getAsInt() == id) {
                    banners.add(banner);
                }
            }
            type.add("amaBanners", banners);
        }
        return type;
    }

    private static JsonObject summary(JsonObject category) {
        JsonObject item = new JsonObject();
        for (String field : Arrays.asList("id", "name", "flag", "seq")) {
            item.add(field, category.get(field));
        }
        return item;
    }

    private static JsonArray summaries(List<JsonObject> categories) {
        JsonArray items = new JsonArray();
        for (JsonObject category : categories) {
            items.add(summary(category));
        }
        return items;
    }

    private static JsonArray productList(List<JsonObject> products, int max) {
        JsonArray items = new JsonArray();
        for (int i = 0; i < products.size() && i < max; i++) {
            items.add(productView(products.get(i)));
        }
        return items;
    }

    /** A list field of an item, empty when the item has none (products of other seed parts). */
    private static JsonArray array(JsonObject item, String field) {
        JsonElement value = item.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String orderOrSeq(String order) {
        return order == null || order.trim().isEmpty() ? "seq" : order;
    }

    /** A where filter ({"field": value, ...}) matched by equal values (compared as text). */
    static boolean matches(JsonObject item, String where) {
        JsonObject filter = new JsonParser().parse(where).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : filter.entrySet()) {
            JsonElement value = item.get(entry.getKey());
            if (!entry.getValue().isJsonPrimitive()) {
                continue;
            }
            if (value == null || value.isJsonNull() || !value.getAsString().equals(entry.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }
}
