/*
 * Part of the backend stand-in (see BackendServer): the business endpoints. The seed's
 * "chainStores" (id, title, address, latitude, longitude), the "businessHomepage" object (title,
 * categoryIds of the catalog, links to app screens), "voucherCategories" (id, name, seq) and their
 * "voucherCenter" vouchers (categoryId, title, price, conditionPrice, voucherSort, createdAt, total,
 * receivedCount), the members' received "memberVouchers", "waimaiShops" (id, title, closed) with
 * their "waimaiCategories" (shopId, name, seq) and "waimaiProducts" (categoryId, seq, product
 * fields), the knowledge "chapters" (productId, seq, free, chapter fields) of knowledge products in
 * "products", the members' "knowledgeBought" (memberId, productId, orderId, billNum, createdAt;
 * one more for each course of an order when it is paid),
 * and the gold packages "integralProducts" (chargeType, BuyBalance fields).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class BusinessRoutes {
    private static final double EARTH_RADIUS_M = 6371000;

    static void register(BackendServer server) {
        final Store store = server.getStore();

        // stores nearest first from the point, a keyword keeps those whose name or address has it
        server.route("GET", "chainStores/nearby/client", req -> {
            if (req.query("latitude") == null || req.query("longitude") == null) {
                throw new ApiError(400, "location required");
            }
            double latitude = Double.parseDouble(req.query("latitude"));
            double longitude = Double.parseDouble(req.query("longitude"));
            String keyword = req.query("keyword") == null ? "" : req.query("keyword").trim().toLowerCase(Locale.ROOT);
            List<JsonObject> stores = new ArrayList<>();
            for (JsonObject shop : store.list("chainStores")) {
                String text = (shop.get("title").getAsString() + " " + shop.get("address").getAsString()).toLowerCase(Locale.ROOT);
                if (!keyword.isEmpty() && !text.contains(keyword)) {
                    continue;
                }
                JsonObject view = shop.deepCopy();
                view.addProperty("distance", Math.round(distance(latitude, longitude,
                        shop.get("latitude").getAsDouble(), shop.get("longitude").getAsDouble())));
                stores.add(view);
            }
            Store.sort(stores, "distance,id");
            return Store.page(stores, req.queryInt("skip", 0), req.queryInt("limit", 15));
        });

        server.route("GET", "business/homepage/client", req -> homepage(store));

        server.route("GET", "voucherCenter/{categoryId}/vouchers/client", req -> {
            store.require("voucherCategories", "id", req.path("categoryId"));
            JsonObject member = req.member();
            List<JsonObject> vouchers = new ArrayList<>();
            for (JsonObject voucher : vouchersOf(store, req.path("categoryId"))) {
                JsonObject view = voucher.deepCopy();
                view.addProperty("received", member != null && received(store, member, voucher));
                view.addProperty("soldOut", voucher.get("receivedCount").getAsInt() >= voucher.get("total").getAsInt());
                vouchers.add(view);
            }
            Store.sort(vouchers, req.query("order") == null ? "voucherSort" : req.query("order"));
            return Store.page(vouchers, req.queryInt("skip", 0), req.queryInt("limit", 20));
        });

        // the member receives one voucher of the voucher centre, once, while any are left
        server.route("POST", "voucher/getVoucher", req -> {
            JsonObject member = req.requireMember();
            JsonElement voucherId = req.bodyObject().get("voucherId");
            if (voucherId == null || voucherId.isJsonNull()) {
                throw new ApiError(400, "voucherId required");
            }
            JsonObject voucher = store.require("voucherCenter", "id", voucherId.getAsString());
            if (received(store, member, voucher)) {
                throw new ApiError(400, "You have already received this voucher");
            }
            int receivedCount = voucher.get("receivedCount").getAsInt();
            if (receivedCount >= voucher.get("total").getAsInt()) {
                throw new ApiError(400, "This voucher is all gone");
            }
            voucher.addProperty("receivedCount", receivedCount + 1);
            JsonObject memberVoucher = new JsonObject();
            memberVoucher.addProperty("id", Integer.parseInt(store.nextId()));
            memberVoucher.addProperty("memberId", member.get("objectId").getAsString());
            memberVoucher.addProperty("voucherId", voucher.get("id").getAsString());
            memberVoucher.addProperty("voucherName", voucher.get("title").getAsString());
            memberVoucher.addProperty("title", voucher.get("title").getAsString());
            memberVoucher.addProperty("voucherFaceValue", voucher.get("price").getAsLong());
            memberVoucher.addProperty("price", voucher.get("conditionPrice").getAsLong());
            memberVoucher.addProperty("status", 0);
            memberVoucher.addProperty("createdAt", System.currentTimeMillis());
            store.list("memberVouchers").add(memberVoucher);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", memberVoucher.get("id").getAsInt());
            return answer;
        });

        // a takeaway shop's menu: its categories in order, each with its dishes in order
        server.route("GET", "waimai/shops/{shopId}/categories/client", req -> {
            store.require("waimaiShops", "id", req.path("shopId"));
            List<JsonObject> categories = new ArrayList<>();
            for (JsonObject category : store.list("waimaiCategories")) {
                if (category.get("shopId").getAsString().equals(req.path("shopId"))) {
                    categories.add(category);
                }
            }
            Store.sort(categories, "seq");
            List<JsonObject> results = new ArrayList<>();
            for (JsonObject category : categories) {
                List<JsonObject> dishes = new ArrayList<>();
                for (JsonObject dish : store.list("waimaiProducts")) {
                    if (dish.get("categoryId").getAsString().equals(category.get("id").getAsString())) {
                        dishes.add(CategoryRoutes.productView(dish));
                    }
                }
                Store.sort(dishes, "seq");
                JsonObject view = category.deepCopy();
                view.add("products", array(dishes));
                results.add(view);
            }
            return Store.page(results, 0, 0);
        });

        // one chapter; reading it counts once; a bought course's chapters or a free one only
        server.route("GET", "knowledge/chapters/{chapterId}/client", req -> {
            JsonObject chapter = store.require("chapters", "id", req.path("chapterId"));
            boolean free = chapter.has("free") && chapter.get("free").getAsBoolean();
            if (!free) {
                JsonObject member = req.requireMember();
                if (bought(store, member, chapter.get("productId").getAsString()) == null) {
                    throw new ApiError(403, "Buy this course to open its chapters");
                }
            }
            chapter.addProperty("watchNum", chapter.get("watchNum").getAsInt() + 1);
            return chapter;
        });

        // the member's bought knowledge products, newest first
        server.route("GET", "knowledge/bought/client", req -> {
            JsonObject member = req.requireMember();
            List<JsonObject> records = new ArrayList<>();
            for (JsonObject record : store.list("knowledgeBought")) {
                if (record.get("memberId").getAsString().equals(member.get("objectId").getAsString())) {
                    records.add(record);
                }
            }
            Store.sort(records, "-createdAt");
            JsonObject page = Store.page(records, req.queryInt("skip", 0), req.queryInt("limit", 10));
            JsonArray results = new JsonArray();
            for (JsonElement element : page.getAsJsonArray("results")) {
                JsonObject record = element.getAsJsonObject();
                JsonObject product = store.require("products", "id", record.get("productId").getAsString());
                JsonObject view = new JsonObject();
                view.addProperty("orderId", record.get("orderId").getAsString());
                view.addProperty("billNum", record.get("billNum").getAsString());
                view.addProperty("productId", product.get("id").getAsInt());
                view.addProperty("title", product.get("title").getAsString());
                view.addProperty("coverIcon", product.get("coverIcon").getAsString());
                results.add(view);
            }
            page.add("results", results);
            return page;
        });

        // the gold packages of a charge type, cheapest first
        server.route("GET", "integralProduct", req -> {
            List<JsonObject> packages = new ArrayList<>();
            for (JsonObject item : store.list("integralProducts")) {
                if (req.query("chargeType") == null || item.get("chargeType").getAsString().equals(req.query("chargeType"))) {
                    packages.add(item);
                }
            }
            Store.sort(packages, "price");
            return Store.page(packages, 0, 0);
        });
    }

    /** Great-circle metres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }

    /**
     * The business tab's page: the configured catalog categories (flag: has children), the voucher
     * centre's categories, the takeaway shops (flag: closed), then the configured links.
     */
    private static JsonObject homepage(Store store) {
        JsonObject config = store.setting("businessHomepage").getAsJsonObject();
        JsonArray entries = new JsonArray();
        for (JsonElement id : config.getAsJsonArray("categoryIds")) {
            JsonObject category = store.require("categories", "id", id.getAsString());
            int children = 0;
            for (JsonObject other : store.list("categories")) {
                if (other.get("parent").getAsString().equals(id.getAsString()) && !other.get("hide").getAsBoolean()) {
                    children++;
                }
            }
            entries.add(entry("category", id.getAsString(), category.get("name").getAsString(),
                    children > 0 ? children + " sub-categories" : "Products", children > 0));
        }
        List<JsonObject> voucherCategories = new ArrayList<>(store.list("voucherCategories"));
        Store.sort(voucherCategories, "seq");
        for (JsonObject category : voucherCategories) {
            String id = category.get("id").getAsString();
            entries.add(entry("voucher_center", id, category.get("name").getAsString(),
                    vouchersOf(store, id).size() + " vouchers", false));
        }
        for (JsonObject shop : store.list("waimaiShops")) {
            boolean closed = shop.get("closed").getAsBoolean();
            entries.add(entry("waimai", shop.get("id").getAsString(), shop.get("title").getAsString(),
                    closed ? "Closed" : "Open", closed));
        }
        for (JsonElement link : config.getAsJsonArray("links")) {
            entries.add(link.deepCopy());
        }
        JsonObject page = new JsonObject();
        page.add("title", config.get("title"));
        page.add("entries", entries);
        return page;
    }

    private static JsonObject entry(String type, String id, String title, String subtitle, boolean flag) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.addProperty("id", id);
        entry.addProperty("title", title);
        entry.addProperty("subtitle", subtitle);
        entry.addProperty("flag", flag);
        return entry;
    }

    private static List<JsonObject> vouchersOf(Store store, String categoryId) {
        List<JsonObject> vouchers = new ArrayList<>();
        for (JsonObject voucher : store.list("voucherCenter")) {
            if (voucher.get("categoryId").getAsString().equals(categoryId)) {
                vouchers.add(voucher);
            }
        }
        return vouchers;
    }

    private static boolean received(Store store, JsonObject member, JsonObject voucher) {
        for (JsonObject memberVoucher : store.list("memberVouchers")) {
            if (memberVoucher.get("memberId").getAsString().equals(member.get("objectId").getAsString())
                    && memberVoucher.get("voucherId").getAsString().equals(voucher.get("id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A paid order: a purchase of each of its items that is a knowledge course (a product that
     * chapters belong to), bought when the order was paid.
     */
    static void addBought(Store store, JsonObject order) {
        for (JsonElement element : order.getAsJsonArray("items")) {
            String productId = element.getAsJsonObject().get("productId").getAsString();
            if (store.find("chapters", "productId", productId) != null) {
                JsonObject record = new JsonObject();
                record.addProperty("memberId", order.get("memberId").getAsString());
                record.addProperty("productId", productId);
                record.addProperty("orderId", order.get("id").getAsString());
                record.addProperty("billNum", order.get("billNum").getAsString());
                record.addProperty("createdAt", order.get("payTime").getAsLong());
                store.list("knowledgeBought").add(record);
            }
        }
    }

    /** The member's purchase of a knowledge product, or null. */
    private static JsonObject bought(Store store, JsonObject member, String productId) {
        for (JsonObject record : store.list("knowledgeBought")) {
            if (record.get("memberId").getAsString().equals(member.get("objectId").getAsString())
                    && record.get("productId").getAsString().equals(productId)) {
                return record;
            }
        }
        return null;
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        return array;
    }
}
