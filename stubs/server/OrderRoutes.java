/*
 * Part of the backend stand-in (see BackendServer): the orders endpoints, computed from the list
 * "orders" (Order model fields + "memberId", created by checkout) and "shipments" (the parcels of an
 * order, with their tracking traces): a member's orders filtered by a where filter, paged and
 * sorted; one order with its shipments; cancel, confirm receipt and delete, each allowed only from
 * the statuses the app offers it in; item remarks; custom fields; reviews (kept in the list
 * "comments" that the product reviews read); photo uploads and their files; region agent orders; and the
 * parcel-tracking service's query?type=&postid= lookup.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class OrderRoutes {
    /** Status 20 is a deleted order: it stays in the store but no list or detail shows it. */
    static final int DELETED = 20;
    static final List<Integer> CANCELLABLE = Arrays.asList(1);
    static final List<Integer> RECEIVABLE = Arrays.asList(3, 13);
    static final List<Integer> DELETABLE = Arrays.asList(4, 5, 6, 7, 9);
    static final List<Integer> REVIEWABLE = Arrays.asList(4, 12);
    static final List<Integer> FIELDS_EDITABLE = Arrays.asList(1, 2);

    static void register(BackendServer server) {
        final Store store = server.getStore();

        server.route("GET", "mems/{memid}/orders", req -> {
            String memberId = requireOwner(req);
            JsonObject where = parseWhere(req.query("where"));
            List<JsonObject> orders = new ArrayList<>();
            for (JsonObject order : store.list("orders")) {
                if (memberId.equals(text(order, "memberId")) && matches(order, where)) {
                    orders.add(order);
                }
            }
            Store.sort(orders, req.query("order"));
            return presentPage(store, orders, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });

        server.route("GET", "mems/{memid}/orders/{orderId}", req ->
                present(store, ownOrder(store, requireOwner(req), req.path("orderId"))));

        server.route("PUT", "mems/{memid}/orders/{orderId}/{status}", req -> {
            JsonObject order = ownOrder(store, requireOwner(req), req.path("orderId"));
            int status = Integer.parseInt(req.path("status"));
            int current = status(order);
            List<Integer> from = status == 6 ? CANCELLABLE : status == 4 ? RECEIVABLE : Collections.<Integer>emptyList();
            if (!from.contains(current)) {
                throw new ApiError(400, "an order in status " + current + " can't move to status " + status);
            }
            order.addProperty("orderStatus", status);
            return new JsonObject();
        });

        server.route("DELETE", "mems/{memid}/orders/{orderId}", req -> {
            JsonObject order = ownOrder(store, requireOwner(req), req.path("orderId"));
            if (!DELETABLE.contains(status(order))) {
                throw new ApiError(400, "only finished or cancelled orders can be deleted");
            }
            order.addProperty("orderStatus", DELETED);
            return new JsonObject();
        });

        server.route("PUT", "mems/{memberId}/orders/{orderId}/remarkItem/{orderItemId}", req -> {
            if (!req.requireMember().get("objectId").getAsString().equals(req.path("memberId"))) {
                throw new ApiError(403, "not your order");
            }
            JsonObject order = ownOrder(store, req.path("memberId"), req.path("orderId"));
            JsonObject item = findItem(order, req.path("orderItemId"));
            if (item == null) {
                throw new ApiError(404, "order item " + req.path("orderItemId") + " not found");
            }
            String remark = text(req.bodyObject(), "remark");
            if (remark != null && remark.length() > 100) {
                throw new ApiError(400, "a remark has at most 100 characters");
            }
            item.addProperty("remark", remark == null ? "" : remark);
            return new JsonObject();
        });

        server.route("POST", "orders/refresh/customAttr", req -> {
            String memberId = req.requireMember().get("objectId").getAsString();
            JsonObject body = req.bodyObject();
            JsonObject order = null;
            for (JsonObject candidate : store.list("orders")) {
                if (memberId.equals(text(candidate, "memberId")) && text(candidate, "billNum") != null
                        && text(candidate, "billNum").equals(text(body, "billNum"))
                        && status(candidate) != DELETED) {
                    order = candidate;
                }
            }
            if (order == null) {
                throw new ApiError(404, "order " + text(body, "billNum") + " not found");
            }
            if (!FIELDS_EDITABLE.contains(status(order))) {
                throw new ApiError(400, "the fields of a shipped order can't change");
            }
            JsonObject fields = order.has("customFields") && order.get("customFields").isJsonObject()
                    ? order.getAsJsonObject("customFields") : new JsonObject();
            if (body.has("customFields") && body.get("customFields").isJsonObject()) {
                for (Map.Entry<String, JsonElement> field : body.getAsJsonObject("customFields").entrySet()) {
                    fields.add(field.getKey(), field.getValue());
                }
            }
            order.add("customFields", fields);
            return new JsonObject();
        });

        server.route("POST", "products/comment", req -> {
            JsonObject member = req.requireMember();
            String memberId = member.get("objectId").getAsString();
            JsonElement body = req.body();
            if (!body.isJsonArray() || body.getAsJsonArray().size() == 0) {
                throw new ApiError(400, "no reviews given");
            }
            // Every review is checked before any is kept, so a bad one keeps none.
            List<JsonObject[]> checked = new ArrayList<>();
            for (JsonElement element : body.getAsJsonArray()) {
                JsonObject comment = element.getAsJsonObject();
                JsonObject[] orderAndItem = findOwnItem(store, memberId, text(comment, "itemId"));
                if (orderAndItem == null) {
                    throw new ApiError(404, "order item " + text(comment, "itemId") + " not found");
                }
                if (!REVIEWABLE.contains(status(orderAndItem[0]))) {
                    throw new ApiError(400, "order " + text(orderAndItem[0], "billNum") + " is not waiting for a review");
                }
                String content = text(comment, "content");
                if (content == null || content.trim().isEmpty()) {
                    throw new ApiError(400, "a review needs a text");
                }
                float score = comment.has("score") ? comment.get("score").getAsFloat() : 0;
                if (score < 1 || score > 5) {
                    throw new ApiError(400, "a score is 1 to 5");
                }
                checked.add(new JsonObject[]{comment, orderAndItem[0], orderAndItem[1]});
            }
            for (JsonObject[] entry : checked) {
                JsonObject comment = entry[0];
                boolean anonymous = comment.has("anonymous") && comment.get("anonymous").getAsBoolean();
                JsonObject review = new JsonObject();
                review.addProperty("objectId", store.nextId());
                review.addProperty("productId", text(entry[2], "productId"));
                review.addProperty("orderId", text(entry[1], "id"));
                review.addProperty("itemId", entry[2].get("id").getAsInt());
                review.addProperty("memberId", memberId);
                review.addProperty("userName", anonymous ? "Anonymous" : nickname(member));
                review.addProperty("anonymous", anonymous);
                review.addProperty("score", comment.get("score").getAsFloat());
                review.addProperty("content", text(comment, "content").trim());
                review.add("pics", comment.has("pics") && comment.get("pics").isJsonArray() ? comment.get("pics") : new JsonArray());
                review.addProperty("customAttrKey", text(comment, "customAttrKey") == null ? "" : text(comment, "customAttrKey"));
                review.addProperty("createdAt", System.currentTimeMillis());
                store.list("comments").add(review);
                entry[1].addProperty("orderStatus", 5);
            }
            return new JsonObject();
        });

        // Photo uploads: the file's bytes are kept (Base64) under its name, which becomes the
        // photo's URL; a GET of that URL serves them.
        server.route("PUT", "qiniu/files/{filename}", req -> {
            JsonObject upload = new JsonObject();
            upload.addProperty("filename", req.path("filename"));
            upload.addProperty("memberId", req.requireMember().get("objectId").getAsString());
            upload.addProperty("data", Base64.getEncoder().encodeToString(req.bytes()));
            store.list("uploads").add(upload);
            JsonObject answer = new JsonObject();
            answer.addProperty("url", "/qiniu/files/" + req.path("filename"));
            return answer;
        });

        server.route("GET", "qiniu/files/{filename}", req ->
                Base64.getDecoder().decode(text(store.require("uploads", "filename", req.path("filename")), "data")));

        server.route("GET", "region/agent/order/client", req -> {
            String memberId = req.requireMember().get("objectId").getAsString();
            String zoneCode = req.query("zoneCode");
            JsonObject agent = null;
            for (JsonObject candidate : store.list("regionAgents")) {
                if (memberId.equals(text(candidate, "memberId")) && text(candidate, "zoneCode").equals(zoneCode)) {
                    agent = candidate;
                }
            }
            if (agent == null) {
                throw new ApiError(403, "not the region agent of zone " + zoneCode);
            }
            JsonObject where = parseWhere(req.query("where"));
            List<JsonObject> orders = new ArrayList<>();
            for (JsonObject order : store.list("orders")) {
                if (zoneCode.equals(text(order, "zoneCode")) && status(order) != DELETED
                        && matches(order, where)) {
                    orders.add(order);
                }
            }
            Store.sort(orders, req.query("order"));
            JsonObject page = Store.page(orders, req.queryInt("skip", 0), req.queryInt("limit", 0));
            JsonArray results = new JsonArray();
            double rate = agent.has("incomeRate") ? agent.get("incomeRate").getAsDouble() : 0;
            for (JsonElement order : page.getAsJsonArray("results")) {
                JsonObject income = new JsonObject();
                income.addProperty("orderId", text(order.getAsJsonObject(), "id"));
                long payPrice = order.getAsJsonObject().has("payPrice") ? order.getAsJsonObject().get("payPrice").getAsLong() : 0;
                income.addProperty("income", Math.round(payPrice * rate));
                JsonObject entry = new JsonObject();
                entry.add("order", present(store, order.getAsJsonObject()));
                entry.add("regionAgentIncomeEntity", income);
                results.add(entry);
            }
            page.add("results", results);
            return page;
        });

        // The parcel-tracking service (ExpressApi): the trace of the shipment with this number.
        server.route("GET", "query", req -> {
            String type = req.query("type");
            String number = req.query("postid");
            for (JsonObject shipment : store.list("shipments")) {
                if (number != null && number.equals(text(shipment, "expressNum"))
                        && (type == null || type.isEmpty() || type.equals(text(shipment, "expressCompanyCode")))) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("message", "ok");
                    answer.addProperty("status", "200");
                    answer.addProperty("com", text(shipment, "expressCompanyCode"));
                    answer.addProperty("nu", number);
                    answer.addProperty("state", shipment.get("state").getAsInt());
                    answer.add("data", shipment.get("traces"));
                    return answer;
                }
            }
            throw new ApiError(404, "no tracking record for " + type + " " + number);
        });
    }

    /** The signed-in member, who must be the one that the path's {memid} names. */
    private static String requireOwner(Req req) {
        String memberId = req.requireMember().get("objectId").getAsString();
        if (!memberId.equals(req.path("memid"))) {
            throw new ApiError(403, "not your orders");
        }
        return memberId;
    }

    private static JsonObject ownOrder(Store store, String memberId, String orderId) {
        for (JsonObject order : store.list("orders")) {
            if (orderId.equals(text(order, "id")) && memberId.equals(text(order, "memberId"))
                    && status(order) != DELETED) {
                return order;
            }
        }
        throw new ApiError(404, "order " + orderId + " not found");
    }

    private static JsonObject findItem(JsonObject order, String itemId) {
        if (!order.has("items")) {
            return null;
        }
        for (JsonElement item : order.getAsJsonArray("items")) {
            if (itemId != null && itemId.equals(text(item.getAsJsonObject(), "id"))) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The member's (not deleted) order holding the item, and the item; null when none does. */
    private static JsonObject[] findOwnItem(Store store, String memberId, String itemId) {
        for (JsonObject order : store.list("orders")) {
            if (memberId.equals(text(order, "memberId")) && status(order) != DELETED) {
                JsonObject item = findItem(order, itemId);
                if (item != null) {
                    return new JsonObject[]{order, item};
                }
            }
        }
        return null;
    }

    private static String nickname(JsonObject member) {
        String nickname = text(member, "nickname");
        return nickname == null || nickname.isEmpty() ? text(member, "name") : nickname;
    }

    private static JsonObject presentPage(Store store, List<JsonObject> orders, int skip, int limit) {
        JsonObject page = Store.page(orders, skip, limit);
        JsonArray results = new JsonArray();
        for (JsonElement order : page.getAsJsonArray("results")) {
            results.add(present(store, order.getAsJsonObject()));
        }
        page.add("results", results);
        return page;
    }

    /**
     * The order as the app reads it: each item knows its order, and the delivery comes from the
     * order's shipments: one shipment gives the order's express number and company; several make
     * it a split order (split type 1) listing each shipment with its items.
     */
    static JsonObject present(Store store, JsonObject stored) {
        JsonObject order = stored.deepCopy();
        String orderId = text(order, "id");
        if (order.has("items")) {
            for (JsonElement item : order.getAsJsonArray("items")) {
                item.getAsJsonObject().addProperty("orderId", orderId);
            }
        }
        List<JsonObject> shipments = new ArrayList<>();
        for (JsonObject shipment : store.list("shipments")) {
            if (orderId != null && orderId.equals(text(shipment, "orderId"))) {
                shipments.add(shipment);
            }
        }
        if (shipments.size() == 1) {
            order.addProperty("orderSplitType", 0);
            order.addProperty("expressNum", text(shipments.get(0), "expressNum"));
            order.addProperty("expressCompanyCode", text(shipments.get(0), "expressCompanyCode"));
        } else if (shipments.size() > 1) {
            order.addProperty("orderSplitType", 1);
            JsonArray splits = new JsonArray();
            for (JsonObject shipment : shipments) {
                JsonObject split = new JsonObject();
                split.addProperty("id", text(shipment, "id"));
                split.addProperty("expressNum", text(shipment, "expressNum"));
                split.addProperty("expressCompanyCode", text(shipment, "expressCompanyCode"));
                JsonArray items = new JsonArray();
                for (JsonElement itemId : shipment.getAsJsonArray("itemIds")) {
                    JsonObject item = findItem(order, itemId.getAsString());
                    if (item != null) {
                        items.add(item);
                    }
                }
                split.add("items", items);
                splits.add(split);
            }
            order.add("memberOrderSplitLogisticsList", splits);
        }
        return order;
    }

    private static JsonObject parseWhere(String where) {
        if (where == null || where.trim().isEmpty()) {
            return new JsonObject();
        }
        return new JsonParser().parse(where).getAsJsonObject();
    }

    /**
     * The where filter the app sends: {"field": value} for equality, {"field": {"$ne": v}} and
     * {"field": {"$in": [..]}}. "status" names the order's orderStatus; a field the order lacks
     * counts as false or 0.
     */
    static boolean matches(JsonObject order, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            String field = condition.getKey().equals("status") ? "orderStatus" : condition.getKey();
            JsonElement test = condition.getValue();
            if (test.isJsonObject()) {
                for (Map.Entry<String, JsonElement> operator : test.getAsJsonObject().entrySet()) {
                    JsonElement value = valueOf(order, field, operator.getValue());
                    if (operator.getKey().equals("$ne") && same(value, operator.getValue())) {
                        return false;
                    }
                    if (operator.getKey().equals("$in")) {
                        boolean found = false;
                        for (JsonElement option : operator.getValue().getAsJsonArray()) {
                            found |= same(value, option);
                        }
                        if (!found) {
                            return false;
                        }
                    }
                }
            } else if (!same(valueOf(order, field, test), test)) {
                return false;
            }
        }
        return true;
    }

    private static JsonElement valueOf(JsonObject order, String field, JsonElement like) {
        if (order.has(field) && !order.get(field).isJsonNull()) {
            return order.get(field);
        }
        JsonElement sample = like.isJsonArray() && like.getAsJsonArray().size() > 0 ? like.getAsJsonArray().get(0) : like;
        if (sample.isJsonPrimitive() && sample.getAsJsonPrimitive().isBoolean()) {
            return new JsonPrimitive(false);
        }
        return new JsonPrimitive(0);
    }

    private static boolean same(JsonElement a, JsonElement b) {
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            JsonPrimitive x = a.getAsJsonPrimitive();
            JsonPrimitive y = b.getAsJsonPrimitive();
            if (x.isNumber() && y.isNumber()) {
                return x.getAsDouble() == y.getAsDouble();
            }
            return x.getAsString().equals(y.getAsString());
        }
        return a.equals(b);
    }

    private static int status(JsonObject order) {
        return order.has("orderStatus") && !order.get("orderStatus").isJsonNull() ? order.get("orderStatus").getAsInt() : 0;
    }

    private static String text(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }
}
