/*
 * Part of the backend stand-in (see BackendServer): the product detail endpoints, computed from
 * the catalog's "products" and the detail lists: "comments" (productId, userName, score 1..5,
 * content, pics, createdAt; orders' reviews land there too), "favorites" (id, memberId,
 * productId, type, customAttrKey), "packages" (bundle deals: id, title, specialOfferType and
 * items of productId + packagePrice), "vipDiscounts" (productId, levelId, levelName, discount in
 * percent of the price), "groups" (the open groups of group-buy products: id, productId,
 * leaderName or the leader's leaderId, memberIds, endAt, status 0 open / 1 full / 2 closed), "groupRules" (productId,
 * groupCount, content) and "promotions" (id, name, type, productIds; beginAt and endAt optional).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

class DetailRoutes {
    /** The rating types of the comment filters and counts. */
    static final int BAD = 0, NORMAL = 1, GOOD = 2, WITH_PICS = 3, ALL = 100;

    static void register(BackendServer server) {
        final Store store = server.getStore();

        server.route("GET", "products/client/{productId}", req -> product(store, req.path("productId")));

        // ---- favourites of a member
        server.route("GET", "mems/{memid}/favor", req -> {
            String memberId = ownMember(req);
            String productFilter = whereValue(req.query("where"), "productId");
            JsonArray products = new JsonArray();
            JsonArray records = new JsonArray();
            for (JsonObject favorite : store.list("favorites")) {
                if (!memberId.equals(text(favorite, "memberId"))
                        || productFilter != null && !productFilter.equals(text(favorite, "productId"))) {
                    continue;
                }
                JsonObject product = store.find("products", "id", text(favorite, "productId"));
                if (product != null) {
                    products.add(product);
                }
                JsonObject record = favorite.deepCopy();
                record.addProperty("selfId", text(favorite, "id"));
                records.add(record);
            }
            // no favourite: produceResults is null, which the detail screen reads as "not a favourite"
            JsonObject resultList = new JsonObject();
            resultList.add("produceResults", products.size() == 0 ? JsonNull.INSTANCE : products);
            JsonObject answer = new JsonObject();
            answer.add("resultList", resultList);
            answer.add("favorProduct", records);
            return answer;
        });
        server.route("POST", "mems/{memid}/favor", req -> {
            String memberId = ownMember(req);
            JsonObject favorite = addFavorite(store, memberId, req.bodyObject());
            JsonObject answer = new JsonObject();
            answer.add("id", favorite.get("id"));
            return answer;
        });
        server.route("POST", "mems/{memid}/favor/batch", req -> {
            String memberId = ownMember(req);
            if (!req.body().isJsonArray() || req.body().getAsJsonArray().size() == 0) {
                throw new ApiError(400, "no products given");
            }
            JsonObject last = null;
            for (JsonElement element : req.body().getAsJsonArray()) {
                last = addFavorite(store, memberId, element.getAsJsonObject());
            }
            JsonObject answer = new JsonObject();
            answer.add("id", last.get("id"));
            return answer;
        });
        // the last segment is the favourite record's id (what addFavor and getFavor answer)
        server.route("DELETE", "mems/{memid}/favor/{favorId}", req -> {
            String memberId = ownMember(req);
            JsonObject favorite = store.find("favorites", "id", req.path("favorId"));
            if (favorite == null || !memberId.equals(text(favorite, "memberId"))) {
                throw new ApiError(404, "favourite " + req.path("favorId") + " not found");
            }
            store.list("favorites").remove(favorite);
            return new JsonObject();
        });

        // ---- reviews
        server.route("GET", "products/{id}/comment", req -> {
            String type = whereValue(req.query("where"), "type");
            int ratingType = type == null ? ALL : Integer.parseInt(type);
            List<JsonObject> result = new ArrayList<>();
            for (JsonObject comment : store.list("comments")) {
                if (req.path("id").equals(text(comment, "productId")) && ofType(comment, ratingType)) {
                    result.add(comment);
                }
            }
            Store.sort(result, req.query("order") == null ? "-createdAt" : req.query("order"));
            return Store.page(result, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
        // the counts of every rating type ("0".."3" and "100"), whichever type the path names
        server.route("GET", "products/{id}/comment/{type}", req -> {
            int[] types = {BAD, NORMAL, GOOD, WITH_PICS, ALL};
            JsonObject counts = new JsonObject();
            for (int type : types) {
                int count = 0;
                for (JsonObject comment : store.list("comments")) {
                    if (req.path("id").equals(text(comment, "productId")) && ofType(comment, type)) {
                        count++;
                    }
                }
                counts.addProperty(String.valueOf(type), count);
            }
            return counts;
        });

        // ---- bundle deals, member prices, promotions
        server.route("GET", "product/marketing/activityPackageChildren/{productId}/{limit}/client", req -> {
            String productId = req.path("productId");
            store.require("products", "id", productId);
            int limit = Integer.parseInt(req.path("limit"));
            JsonArray answer = new JsonArray();
            for (JsonObject pack : store.list("packages")) {
                if (answer.size() >= limit) {
                    break;
                }
                JsonObject deal = bundle(store, pack, productId);
                if (deal != null) {
                    answer.add(deal);
                }
            }
            return answer;
        });
        server.route("GET", "product/marketing/discountItem/queryByProductId/{productId}/client", req -> {
            JsonObject product = store.require("products", "id", req.path("productId"));
            JsonArray answer = new JsonArray();
            for (JsonObject discount : vipDiscounts(store, req.path("productId"))) {
                JsonObject item = new JsonObject();
                item.addProperty("levelId", text(discount, "levelId"));
                item.addProperty("levelName", text(discount, "levelName"));
                item.addProperty("discount", discount.get("discount").getAsInt());
                item.addProperty("price", product.get("price").getAsLong() * discount.get("discount").getAsInt() / 100);
                answer.add(item);
            }
            return answer;
        });
        server.route("GET", "product/marketing/promotionItem/{productId}/client", req -> {
            store.require("products", "id", req.path("productId"));
            long now = System.currentTimeMillis();
            JsonArray answer = new JsonArray();
            for (JsonObject promotion : store.list("promotions")) {
                // a promotion without beginAt / endAt runs all the time
                if (contains(promotion.getAsJsonArray("productIds"), req.path("productId"))
                        && (!promotion.has("beginAt") || promotion.get("beginAt").getAsLong() <= now)
                        && (!promotion.has("endAt") || now < promotion.get("endAt").getAsLong())) {
                    answer.add(promotion);
                }
            }
            return answer;
        });

        // ---- group buy
        server.route("GET", "orderGroups/{productId}", req -> {
            JsonObject product = store.require("products", "id", req.path("productId"));
            List<JsonObject> result = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (JsonObject group : store.list("groups")) {
                if (req.path("productId").equals(text(group, "productId")) && group.get("status").getAsInt() == 0
                        && now < group.get("endAt").getAsLong()) {
                    JsonObject answer = groupAnswer(store, product, group);
                    // a group that a group order filled is no longer open to join
                    if (answer.get("joinedCount").getAsInt() < answer.get("requiredCount").getAsInt()) {
                        result.add(answer);
                    }
                }
            }
            Store.sort(result, req.query("order") == null ? "endAt" : req.query("order"));
            return Store.page(result, 0, req.queryInt("limit", 0));
        });
        server.route("GET", "orderGroups/{productId}/{groupId}", req -> {
            JsonObject product = store.require("products", "id", req.path("productId"));
            JsonObject group = store.require("groups", "id", req.path("groupId"));
            if (!req.path("productId").equals(text(group, "productId"))) {
                throw new ApiError(404, "group " + req.path("groupId") + " is not a group of product " + req.path("productId"));
            }
            return groupAnswer(store, product, group);
        });
        server.route("GET", "products/group/{productId}/rule", req -> {
            store.require("products", "id", req.path("productId"));
            JsonObject rule = store.find("groupRules", "productId", req.path("productId"));
            if (rule == null) {
                throw new ApiError(404, "product " + req.path("productId") + " has no group buy");
            }
            return rule;
        });
    }

    /**
     * A product as the detail screen reads it: the catalog's record with the server's time, the
     * member prices (level id to percent of the price) of "vipDiscounts", and every attribute
     * with its key and stock.
     */
    static JsonObject product(Store store, String productId) {
        JsonObject product = store.require("products", "id", productId).deepCopy();
        product.addProperty("serverTime", System.currentTimeMillis());
        JsonObject memberPrices = new JsonObject();
        for (JsonObject discount : vipDiscounts(store, productId)) {
            memberPrices.addProperty(text(discount, "levelId"), discount.get("discount").getAsInt());
        }
        product.add("memberPriceMap", memberPrices);
        if (product.has("customAttrs") && product.get("customAttrs").isJsonArray()) {
            JsonArray attrs = product.getAsJsonArray("customAttrs");
            for (int i = 0; i < attrs.size(); i++) {
                JsonObject attr = attrs.get(i).getAsJsonObject();
                if (!attr.has("key")) {
                    attr.addProperty("key", productId + "-" + (i + 1));
                }
                if (!attr.has("stock")) {
                    attr.add("stock", product.get("stock"));
                }
            }
        }
        return product;
    }

    /** The signed-in member, who must be the member the path names. */
    private static String ownMember(Req req) {
        String memberId = req.requireMember().get("objectId").getAsString();
        if (!memberId.equals(req.path("memid"))) {
            throw new ApiError(403, "not your favourites");
        }
        return memberId;
    }

    /** A product's favourite of the member: the one already kept, or a new one. */
    private static JsonObject addFavorite(Store store, String memberId, JsonObject post) {
        if (!post.has("productId")) {
            throw new ApiError(400, "no product given");
        }
        String productId = post.get("productId").getAsString();
        store.require("products", "id", productId);
        for (JsonObject favorite : store.list("favorites")) {
            if (memberId.equals(text(favorite, "memberId")) && productId.equals(text(favorite, "productId"))) {
                return favorite;
            }
        }
        JsonObject favorite = new JsonObject();
        favorite.addProperty("id", Integer.parseInt(store.nextId()));
        favorite.addProperty("memberId", memberId);
        favorite.addProperty("productId", Integer.parseInt(productId));
        favorite.addProperty("type", post.has("type") ? post.get("type").getAsInt() : 1);
        favorite.addProperty("customAttrKey", post.has("customAttrKey") && !post.get("customAttrKey").isJsonNull()
                ? post.get("customAttrKey").getAsString() : "");
        favorite.addProperty("createdAt", System.currentTimeMillis());
        store.list("favorites").add(favorite);
        return favorite;
    }

    /** Pictures for type 3; by score: 4 and up good, 3 to 4 normal, below 3 bad; 100 all. */
    static boolean ofType(JsonObject comment, int type) {
        float score = comment.has("score") ? comment.get("score").getAsFloat() : 0;
        switch (type) {
            case WITH_PICS:
                return comment.has("pics") && comment.get("pics").isJsonArray() && comment.getAsJsonArray("pics").size() > 0;
            case GOOD:
                return score >= 4;
            case NORMAL:
                return score >= 3 && score < 4;
            case BAD:
                return score < 3;
            default:
                return true;
        }
    }

    /**
     * A bundle deal that contains the product, shown for it: the other products with their bundle
     * prices (the app puts the product itself first), the product's own bundle price, and the
     * bundle's price and the products' own prices in total. Null for a bundle without it.
     */
    private static JsonObject bundle(Store store, JsonObject pack, String productId) {
        JsonObject own = null;
        for (JsonElement element : pack.getAsJsonArray("items")) {
            if (productId.equals(text(element.getAsJsonObject(), "productId"))) {
                own = element.getAsJsonObject();
            }
        }
        if (own == null) {
            return null;
        }
        long price = 0;
        long originalPrice = 0;
        JsonArray products = new JsonArray();
        for (JsonElement element : pack.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = store.require("products", "id", text(item, "productId"));
            price += item.get("packagePrice").getAsLong();
            originalPrice += product.get("price").getAsLong();
            if (item != own) {
                JsonObject copy = product.deepCopy();
                copy.add("activityPackagePrice", item.get("packagePrice"));
                products.add(copy);
            }
        }
        JsonObject deal = new JsonObject();
        deal.add("id", pack.get("id"));
        deal.add("title", pack.get("title"));
        deal.add("specialOfferType", pack.get("specialOfferType"));
        deal.addProperty("price", price);
        deal.addProperty("originalPrice", originalPrice);
        deal.add("masterPackagePrice", own.get("packagePrice"));
        deal.add("products", products);
        return deal;
    }

    private static List<JsonObject> vipDiscounts(Store store, String productId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject discount : store.list("vipDiscounts")) {
            if (productId.equals(text(discount, "productId"))) {
                result.add(discount);
            }
        }
        Store.sort(result, "-discount");
        return result;
    }

    /** A group with its count of members and the count its product's rule needs. */
    private static JsonObject groupAnswer(Store store, JsonObject product, JsonObject group) {
        JsonObject rule = store.find("groupRules", "productId", text(product, "id"));
        JsonObject answer = new JsonObject();
        answer.add("id", group.get("id"));
        answer.add("productId", product.get("id"));
        // a group that a group order opened names its leader by member id
        JsonObject leader = group.has("leaderName") ? group : store.find("members", "objectId", text(group, "leaderId"));
        answer.add("leaderName", leader == null ? null : leader.get(leader == group ? "leaderName" : "name"));
        answer.add("leaderAvatar", leader == null ? null : leader.get(leader == group ? "leaderAvatar" : "avatar"));
        answer.addProperty("joinedCount", group.getAsJsonArray("memberIds").size());
        answer.addProperty("requiredCount", rule == null ? 2 : rule.get("groupCount").getAsInt());
        answer.add("endAt", group.get("endAt"));
        answer.add("status", group.get("status"));
        return answer;
    }

    /** The value of one field of a where filter (JSON, e.g. {"productId":101}), as text, or null. */
    private static String whereValue(String where, String field) {
        if (where == null || where.trim().isEmpty()) {
            return null;
        }
        JsonElement parsed = new JsonParser().parse(where);
        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has(field)) {
            return null;
        }
        return parsed.getAsJsonObject().get(field).getAsString();
    }

    private static boolean contains(JsonArray values, String value) {
        if (values != null) {
            for (JsonElement element : values) {
                if (element.getAsString().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }
}
