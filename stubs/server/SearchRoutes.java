/*
 * Part of the backend stand-in (see BackendServer): the product lists and the search. Keyword
 * search (a where filter: title $regex, categoryId, id $in) with tag filters, sort and paging; the
 * hot search words; the products a voucher covers; a recommend area's products by its key or by
 * its serial number; a promotion's products with the promotion; a live room's products. All are
 * computed from the catalog ("products", "categories") and the seed's "searchHotWords",
 * "searchSettings", "voucherProductRanges", "promotions" and "liveRooms".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class SearchRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();

        server.route("GET", "products/client", req ->
                answer(store, select(store, store.list("products"), req.query("where"), null, null), req));

        server.route("GET", "products/client/get/tag/multi", req ->
                answer(store, select(store, store.list("products"), req.query("where"), req.query("categoryId"), req.query("tagNames")), req));

        server.route("GET", "products/hot/words", req -> {
            List<JsonObject> words = new ArrayList<>(store.list("searchHotWords"));
            Store.sort(words, "seq");
            JsonArray hotWords = new JsonArray();
            for (JsonObject word : words) {
                hotWords.add(word.get("word"));
            }
            JsonElement settings = store.setting("searchSettings");
            JsonObject answer = new JsonObject();
            answer.addProperty("hotSwitch", settings != null && settings.getAsJsonObject().get("hotSwitch").getAsBoolean());
            answer.add("hotWords", hotWords);
            return answer;
        });

        // keys: a keyword that the title holds
        server.route("GET", "voucher/findProductByVoucherId/{voucherId}/client", req -> {
            JsonObject range = store.require("voucherProductRanges", "voucherId", req.path("voucherId"));
            List<JsonObject> products = new ArrayList<>();
            for (JsonObject product : store.list("products")) {
                if (inRange(store, range, product)) {
                    products.add(product);
                }
            }
            String keys = req.query("keys");
            if (keys != null && !keys.isEmpty()) {
                JsonObject where = new JsonObject();
                JsonObject title = new JsonObject();
                title.addProperty("$regex", Pattern.quote(keys));
                where.add("title", title);
                products = select(store, products, where.toString(), null, null);
            }
            return answer(store, products, req);
        });

        // a recommend area's products, the area named in the where filter by its key
        server.route("GET", "recommendArea/findRecommendAreaProduct/client", req -> {
            JsonObject where = parseWhere(req.query("where"));
            if (!where.has("recommendArea")) {
                throw new ApiError(400, "recommendArea missing");
            }
            JsonObject area = store.require("recommendAreas", "recommendArea", where.remove("recommendArea").getAsString());
            return answer(store, select(store, productsOf(store, area), where.toString(), null, req.query("tagNames")), req);
        });

        // a home area's products by the area's serial number
        server.route("GET", "home/recommendArea/findRecommendAreaProduct/{recommendArea}/client", req -> {
            JsonObject area = store.require("recommendAreas", "serialNum", req.path("recommendArea"));
            return answer(store, select(store, productsOf(store, area), req.query("where"), null, null), req);
        });

        // a promotion's products (tag filter, sort, paging) with the promotion (specialOfferItems)
        server.route("GET", "product/marketing/promotionProduct/{specialOfferObjectId}/client", req -> {
            JsonObject promotion = store.require("promotions", "id", req.path("specialOfferObjectId"));
            List<JsonObject> products = new ArrayList<>();
            for (JsonElement id : promotion.getAsJsonArray("productIds")) {
                products.add(store.require("products", "id", id.getAsString()));
            }
            JsonObject answer = new JsonObject();
            JsonArray items = new JsonArray();
            items.add(promotion);
            answer.add("specialOfferItems", items);
            answer.add("products", answer(store, select(store, products, req.query("where"), null, req.query("tagNames")), req));
            return answer;
        });

        // a live room's products, each with its place in the room (liveProdIndex)
        server.route("GET", "live/hosts/{liveId}/products/client", req -> {
            JsonObject room = store.require("liveRooms", "id", req.path("liveId"));
            List<JsonObject> products = new ArrayList<>();
            for (JsonElement entry : room.getAsJsonArray("products")) {
                JsonObject product = store.require("products", "id", entry.getAsJsonObject().get("productId").getAsString()).deepCopy();
                product.add("liveProdIndex", entry.getAsJsonObject().get("liveProdIndex"));
                products.add(product);
            }
            return answer(store, select(store, products, req.query("where"), null, null), req);
        });
    }

    /** Sorted by the "order" query ("+currentPrice,priorOrder" ...) and paged by skip and limit. */
    private static JsonObject answer(Store store, List<JsonObject> items, Req req) {
        List<JsonObject> sorted = new ArrayList<>(items);
        CategoryRoutes.sortProducts(sorted, req.query("order"));
        JsonObject page = CategoryRoutes.pageOfProducts(sorted, req.queryInt("skip", 0), req.queryInt("limit", 0));
        for (JsonElement product : page.getAsJsonArray("results")) {
            addCategories(store, product.getAsJsonObject());
        }
        return page;
    }

    /**
     * The product's categories with their id, name and level, which the filter dialog offers; a
     * product filed under no category id (a presell product) keeps the categories it has.
     */
    private static void addCategories(Store store, JsonObject product) {
        if (!product.has("categoryIds")) {
            return;
        }
        JsonArray categories = new JsonArray();
        for (JsonElement id : product.getAsJsonArray("categoryIds")) {
            JsonObject category = store.find("categories", "id", id.getAsString());
            if (category != null) {
                JsonObject shown = new JsonObject();
                shown.add("id", category.get("id"));
                shown.add("name", category.get("name"));
                shown.addProperty("level", level(store, category));
                categories.add(shown);
            }
        }
        product.add("categories", categories);
    }

    /** 1 for a top category, 2 for its children, ... */
    private static int level(Store store, JsonObject category) {
        int level = 1;
        JsonObject parent = store.find("categories", "id", category.get("parent").getAsString());
        while (parent != null && level < 10) {
            level++;
            parent = store.find("categories", "id", parent.get("parent").getAsString());
        }
        return level;
    }

    /**
     * The products that fit the where filter (field: value, {"$in": [...]}, {"$regex": "..."} with
     * no case; "categoryId": the category or one below it), the category and the tags named
     * (comma-separated names, as the category lists take them).
     */
    private static List<JsonObject> select(Store store, List<JsonObject> products, String whereText, String categoryId, String tagNames) {
        JsonObject where = parseWhere(whereText);
        if (categoryId != null && !categoryId.isEmpty()) {
            where.addProperty("categoryId", categoryId);
        }
        List<JsonObject> selected = new ArrayList<>();
        for (JsonObject product : CategoryRoutes.withTags(store, products, tagNames)) {
            if (fits(store, product, where)) {
                selected.add(product);
            }
        }
        return selected;
    }

    private static JsonObject parseWhere(String where) {
        return where == null || where.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(where).getAsJsonObject();
    }

    private static boolean fits(Store store, JsonObject product, JsonObject where) {
        for (String field : where.keySet()) {
            JsonElement condition = where.get(field);
            if (field.equals("categoryId")) {
                if (!inCategory(store, product, condition.getAsString())) {
                    return false;
                }
                continue;
            }
            JsonElement value = product.get(field);
            String text = value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
            if (condition.isJsonObject() && condition.getAsJsonObject().has("$regex")) {
                Pattern pattern = pattern(condition.getAsJsonObject().get("$regex").getAsString());
                if (text == null || !pattern.matcher(text).find()) {
                    return false;
                }
            } else if (condition.isJsonObject() && condition.getAsJsonObject().has("$in")) {
                boolean found = false;
                for (JsonElement option : condition.getAsJsonObject().getAsJsonArray("$in")) {
                    found |= option.getAsString().equals(text);
                }
                if (!found) {
                    return false;
                }
            } else if (text == null || !text.equals(condition.getAsString())) {
                return false;
            }
        }
        return true;
    }

    /** A keyword as a pattern without case; text that is no valid pattern is taken literally. */
    private static Pattern pattern(String regex) {
        try {
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (PatternSyntaxException e) {
            return Pattern.compile(Pattern.quote(regex), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
    }

    /** Whether one of the product's categories is the category or lies below it. */
    private static boolean inCategory(Store store, JsonObject product, String categoryId) {
        for (JsonObject candidate : CategoryRoutes.subtreeProducts(store, Integer.parseInt(categoryId))) {
            if (candidate.get("id").equals(product.get("id"))) {
                return true;
            }
        }
        return false;
    }

    /** A voucher's range: its products ("productIds") and the products of its categories ("categoryIds"). */
    private static boolean inRange(Store store, JsonObject range, JsonObject product) {
        if (range.has("productIds")) {
            for (JsonElement id : range.getAsJsonArray("productIds")) {
                if (id.getAsString().equals(product.get("id").getAsString())) {
                    return true;
                }
            }
        }
        if (range.has("categoryIds")) {
            for (JsonElement id : range.getAsJsonArray("categoryIds")) {
                if (inCategory(store, product, id.getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The products of a recommend area, in the area's order. */
    private static List<JsonObject> productsOf(Store store, JsonObject area) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement id : area.getAsJsonArray("productIds")) {
            products.add(store.require("products", "id", id.getAsString()));
        }
        return products;
    }
}
