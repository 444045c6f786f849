/*
 * Part of the backend stand-in (see BackendServer): the cart endpoints, computed from the member's
 * lines in "cartItems" (CartProductItem fields plus "memberId"). The catalog's "products" fill in
 * what the product itself says (title, icon, unit, minimum and step, stock, limits, presell, points
 * price). A line belongs to an offer: a bundle of "packages" (type 5) when the line was added as
 * one, else the first running cart promotion of "promotions" that lists its product (those with a
 * specialOfferType: 3 full reduction with conditionAmount and reduceAmount in cents, 4 discount with
 * conditionCount and discount in percent; firstBuy marks a first-order offer; giftProductIds the
 * gifts it gives), else none. The cart answers one block per offer and a normal block; the totals
 * of a block are computed from the lines as stored.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CartRoutes {
    static final int TYPE_NORMAL = 0, TYPE_FULL_REDUCTION = 3, TYPE_DISCOUNT = 4, TYPE_PACKAGE = 5;

    static void register(BackendServer server) {
        final Store store = server.getStore();

        server.route("GET", "shopCart/client", req -> blocks(store, memberId(req)));

        server.route("POST", "shopCart/calculationAll/client", req -> {
            String memberId = memberId(req);
            JsonArray answer = new JsonArray();
            for (JsonElement entry : array(req.body())) {
                answer.add(blockResult(store, memberId, entry.getAsJsonObject()));
            }
            return answer;
        });

        server.route("PUT", "shopCart/checkedAll/{checked}/client", req -> {
            boolean checked = Boolean.parseBoolean(req.path("checked"));
            for (JsonObject line : lines(store, memberId(req))) {
                if (!bool(line, "isGift")) {
                    setChecked(store, line, checked && !presell(store, line));
                }
            }
            return ok();
        });
        server.route("PUT", "shopCart/checked/client", req -> {
            JsonObject body = req.bodyObject();
            JsonObject line = ownLine(store, memberId(req), text(body, "shopCartId"));
            checkable(store, line, bool(body, "checked"));
            setChecked(store, line, bool(body, "checked"));
            return ok();
        });
        server.route("PUT", "shopCart/batchChecked/client", req -> {
            JsonObject body = req.bodyObject();
            List<JsonObject> lines = ownLines(store, memberId(req), body.getAsJsonArray("shopCartIds"));
            for (JsonObject line : lines) {
                checkable(store, line, bool(body, "checked"));
            }
            for (JsonObject line : lines) {
                setChecked(store, line, bool(body, "checked"));
            }
            return ok();
        });

        // counts: one line by a number of units more or less, several lines to one count, or the
        // counts the app corrected to each line's minimum and step
        server.route("PUT", "shopCart/{objectId}/{number}/{addOrSubtract}/client", req -> {
            JsonObject line = ownLine(store, memberId(req), req.path("objectId"));
            int number = Integer.parseInt(req.path("number"));
            boolean add = "add".equals(req.path("addOrSubtract"));
            if (!add && !"subtract".equals(req.path("addOrSubtract"))) {
                throw new ApiError(400, "add or subtract, not " + req.path("addOrSubtract"));
            }
            int count = line.get("count").getAsInt() + (add ? number : -number);
            checkCount(store, line, count, add);
            setCount(line, count);
            return ok();
        });
        server.route("PUT", "shopCart/batch/client", req -> {
            JsonObject body = req.bodyObject();
            List<JsonObject> lines = ownLines(store, memberId(req), body.getAsJsonArray("shopCartIds"));
            int count = body.has("number") ? body.get("number").getAsInt() : 0;
            for (JsonObject line : lines) {
                checkCount(store, line, count, count > line.get("count").getAsInt());
            }
            for (JsonObject line : lines) {
                setCount(line, count);
            }
            return ok();
        });
        server.route("PUT", "shopCart/synchronizedShopCart/client", req -> {
            String memberId = memberId(req);
            List<JsonObject> lines = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            for (JsonElement element : array(req.body())) {
                JsonObject change = element.getAsJsonObject();
                JsonObject line = ownLine(store, memberId, text(change, "shopCartId"));
                int count = change.get("number").getAsInt();
                // the stock is judged at checkout, so a count above it is kept here
                checkCount(store, line, count, false);
                lines.add(line);
                counts.add(count);
            }
            for (int i = 0; i < lines.size(); i++) {
                setCount(lines.get(i), counts.get(i));
            }
            return ok();
        });

        server.route("POST", "shopCart/delete/client", req -> {
            String memberId = memberId(req);
            List<JsonObject> lines = ownLines(store, memberId, array(req.body()));
            store.list("cartItems").removeAll(lines);
            // a gift goes with the last product of its promotion
            Iterator<JsonObject> iterator = store.list("cartItems").iterator();
            while (iterator.hasNext()) {
                JsonObject gift = iterator.next();
                if (memberId.equals(text(gift, "memberId")) && bool(gift, "isGift")
                        && !hasOfferLines(store, memberId, text(gift, "specialOfferId"))) {
                    iterator.remove();
                }
            }
            return ok();
        });

        // add to cart: a product already in the cart (same attribute, same bundle) gets the count added
        server.route("POST", "shopCart/add/client", req -> {
            String memberId = memberId(req);
            JsonArray posted = array(req.body());
            if (posted.size() == 0) {
                throw new ApiError(400, "no products given");
            }
            for (JsonElement element : posted) {
                JsonObject post = element.getAsJsonObject();
                JsonObject product = store.require("products", "id", text(post, "productId"));
                String packageId = store.find("packages", "id", String.valueOf(text(post, "specialOfferId"))) != null
                        ? text(post, "specialOfferId") : "";
                String attrKey = text(post, "customAttrKey") == null ? "" : text(post, "customAttrKey");
                int count = Math.max(1, intOf(post, "count", 1));
                JsonObject line = null;
                for (JsonObject candidate : lines(store, memberId)) {
                    if (!bool(candidate, "isGift") && text(product, "id").equals(text(candidate, "productId"))
                            && attrKey.equals(text(candidate, "customAttrKey")) && packageId.equals(text(candidate, "specialOfferId"))) {
                        line = candidate;
                    }
                }
                if (line != null) {
                    setCount(line, line.get("count").getAsInt() + count);
                    continue;
                }
                line = newLine(store, memberId, product, post);
                line.addProperty("count", count);
                line.addProperty("customAttrKey", attrKey);
                line.addProperty("specialOfferId", packageId);
                line.addProperty("specialOfferType", packageId.isEmpty() ? TYPE_NORMAL : TYPE_PACKAGE);
                line.addProperty("isMasterProduct", !packageId.isEmpty() && bool(post, "isMasterProduct"));
                line.addProperty("isGift", false);
                line.addProperty("checked", !presell(store, line));
                store.list("cartItems").add(line);
            }
            return cartCount(store, memberId);
        });
        // a promotion's gift: one a promotion, in place of the one chosen before
        server.route("POST", "shopCart/addGift/client", req -> {
            String memberId = memberId(req);
            for (JsonElement element : array(req.body())) {
                JsonObject post = element.getAsJsonObject();
                JsonObject product = store.require("products", "id", text(post, "productId"));
                JsonObject promotion = store.require("promotions", "id", String.valueOf(text(post, "specialOfferId")));
                if (!running(promotion) || !contains(promotion.getAsJsonArray("giftProductIds"), text(product, "id"))) {
                    throw new ApiError(400, product.get("title").getAsString() + " is not a gift of " + text(promotion, "name"));
                }
                Iterator<JsonObject> iterator = store.list("cartItems").iterator();
                while (iterator.hasNext()) {
                    JsonObject gift = iterator.next();
                    if (memberId.equals(text(gift, "memberId")) && bool(gift, "isGift")
                            && text(promotion, "id").equals(text(gift, "specialOfferId"))) {
                        iterator.remove();
                    }
                }
                JsonObject line = newLine(store, memberId, product, post);
                line.addProperty("price", 0);
                line.addProperty("count", 1);
                line.addProperty("customAttrKey", "");
                line.addProperty("specialOfferId", text(promotion, "id"));
                line.addProperty("specialOfferType", promotion.get("specialOfferType").getAsInt());
                line.addProperty("isGift", true);
                line.addProperty("giftId", intOf(post, "giftId", 0));
                line.addProperty("checked", false);
                store.list("cartItems").add(line);
            }
            return cartCount(store, memberId);
        });
    }

    // ---- the cart's blocks

    /** The member's cart: a block per offer in the order of their lines, the normal block last. */
    static JsonArray blocks(Store store, String memberId) {
        Map<String, JsonObject> blocks = new LinkedHashMap<>();
        JsonObject normal = null;
        for (JsonObject line : lines(store, memberId)) {
            if (bool(line, "isGift")) {
                continue;
            }
            JsonObject offer = offer(store, line);
            JsonObject block;
            if (offer == null) {
                if (normal == null) {
                    normal = newBlock(store, null);
                }
                block = normal;
            } else {
                block = blocks.get(text(offer, "id"));
                if (block == null) {
                    block = newBlock(store, offer);
                    blocks.put(text(offer, "id"), block);
                }
            }
            block.getAsJsonArray("products").add(view(store, line));
        }
        for (JsonObject gift : lines(store, memberId)) {
            JsonObject block = bool(gift, "isGift") ? blocks.get(text(gift, "specialOfferId")) : null;
            if (block != null) {
                block.getAsJsonArray("gifts").add(view(store, gift));
            }
        }
        JsonArray answer = new JsonArray();
        for (JsonObject block : blocks.values()) {
            answer.add(block);
        }
        if (normal != null) {
            answer.add(normal);
        }
        return answer;
    }

    private static JsonObject newBlock(Store store, JsonObject offer) {
        JsonObject block = new JsonObject();
        block.add("products", new JsonArray());
        block.add("gifts", new JsonArray());
        block.addProperty("specialOfferId", offer == null ? "" : text(offer, "id"));
        block.addProperty("specialOfferType", offerType(store, offer));
        block.addProperty("firstBuy", offer != null && bool(offer, "firstBuy"));
        long packagePrice = 0;
        if (offerType(store, offer) == TYPE_PACKAGE) {
            for (JsonElement item : offer.getAsJsonArray("items")) {
                packagePrice += item.getAsJsonObject().get("packagePrice").getAsLong();
            }
        }
        block.addProperty("totalActivityPackagePrice", packagePrice);
        JsonArray items = new JsonArray();
        if (offer != null) {
            items.add(promotionView(offer));
        }
        block.add("specialOfferItems", items);
        return block;
    }

    /** The line's offer: its bundle, else the first running cart promotion of its product; or null. */
    static JsonObject offer(Store store, JsonObject line) {
        JsonObject pack = store.find("packages", "id", String.valueOf(text(line, "specialOfferId")));
        if (pack != null) {
            return pack;
        }
        if (bool(line, "isGift")) {
            JsonObject promotion = store.find("promotions", "id", String.valueOf(text(line, "specialOfferId")));
            return promotion != null && promotion.has("specialOfferType") && running(promotion) ? promotion : null;
        }
        for (JsonObject promotion : store.list("promotions")) {
            if (promotion.has("specialOfferType") && running(promotion)
                    && contains(promotion.getAsJsonArray("productIds"), text(line, "productId"))) {
                return promotion;
            }
        }
        return null;
    }

    private static int offerType(Store store, JsonObject offer) {
        if (offer == null) {
            return TYPE_NORMAL;
        }
        return store.find("packages", "id", text(offer, "id")) == offer ? TYPE_PACKAGE : offer.get("specialOfferType").getAsInt();
    }

    /** An offer in the Promotion shape (a bundle has no type of its own: 3, as the product lists give bundles). */
    private static JsonObject promotionView(JsonObject offer) {
        JsonObject promotion = new JsonObject();
        promotion.addProperty("id", text(offer, "id"));
        promotion.addProperty("name", offer.has("name") ? text(offer, "name") : text(offer, "title"));
        promotion.addProperty("type", offer.has("type") ? offer.get("type").getAsInt() : 3);
        promotion.addProperty("description", offer.has("description") ? text(offer, "description") : "");
        return promotion;
    }

    /**
     * A line as the app reads it (CartProductItem): the stored line without its member, with what
     * its product says now and its offer. A product no longer in the catalog or sold out, and a
     * gift of a promotion that ended, are not valid.
     */
    static JsonObject view(Store store, JsonObject line) {
        JsonObject view = line.deepCopy();
        view.remove("memberId");
        JsonObject product = store.find("products", "id", text(line, "productId"));
        JsonObject offer = offer(store, line);
        view.addProperty("specialOfferId", offer == null ? "" : text(offer, "id"));
        view.addProperty("specialOfferType", offerType(store, offer));
        if (product == null) {
            view.addProperty("valid", false);
            view.addProperty("stock", 0);
            return view;
        }
        view.addProperty("title", text(product, "title"));
        view.addProperty("productIcon", text(product, "coverIcon"));
        view.addProperty("unit", product.has("unit") ? text(product, "unit") : "");
        view.addProperty("minBuyNumber", intOf(product, "minBuyNumber", 1));
        view.addProperty("addNumber", intOf(product, "addNumber", 1));
        view.addProperty("stock", stock(product));
        view.addProperty("isLimitBuy", bool(product, "isLimitBuy"));
        view.addProperty("limitBuyNumber", intOf(product, "limitBuyNumber", 0));
        view.addProperty("serialNumber", text(product, "serialNumber"));
        view.addProperty("integralShopFlag", bool(product, "integralShopFlag"));
        view.addProperty("integralShopAmount", intOf(product, "integralShopAmount", 0));
        view.addProperty("integralShopPrice", intOf(product, "integralShopPrice", 0));
        if (!view.has("freightId") || view.get("freightId").isJsonNull()) {
            view.addProperty("freightId", text(product, "freightId"));
        }
        if (!bool(line, "isGift")) {
            view.addProperty("price", unitPrice(store, line, product, offer));
        }
        if (product.has("presell") && product.get("presell").isJsonObject()) {
            JsonObject presell = product.getAsJsonObject("presell");
            view.addProperty("presellType", intOf(presell, "presellType", 0));
            view.addProperty("presellPrice", longOf(presell, "presellPrice"));
            view.addProperty("presellStartAt", longOf(presell, "presellStartAt"));
            view.addProperty("presellEndAt", longOf(presell, "presellEndAt"));
        }
        if (offer != null && offerType(store, offer) == TYPE_DISCOUNT) {
            view.addProperty("conditionsAmount", intOf(offer, "conditionCount", 0));
        }
        view.addProperty("checked", bool(line, "checked") && !presell(store, line));
        view.addProperty("valid", stock(product) != 0 && (!bool(line, "isGift") || offer != null));
        return view;
    }

    /** A bundle line costs its bundle price; another line what it was added at, else the catalog price. */
    private static long unitPrice(Store store, JsonObject line, JsonObject product, JsonObject offer) {
        if (offer != null && offerType(store, offer) == TYPE_PACKAGE) {
            for (JsonElement element : offer.getAsJsonArray("items")) {
                if (text(product, "id").equals(text(element.getAsJsonObject(), "productId"))) {
                    return element.getAsJsonObject().get("packagePrice").getAsLong();
                }
            }
        }
        long price = longOf(line, "price");
        return price > 0 ? price : longOf(product, "price");
    }

    /** -1 for a product whose stock is not kept. */
    private static int stock(JsonObject product) {
        return intOf(product, "stockControl", 1) == 0 ? -1 : intOf(product, "stock", 0);
    }

    // ---- totals

    /**
     * The totals of one block's checked lines (a CalcCartData: specialOfferId, specialOfferType,
     * products): points items cost their cash part and their points; a full reduction takes its
     * reduceAmount off once the lines reach conditionAmount; a discount its percent once they are
     * conditionCount units; the promotion is listed in specialOfferItems when it applies.
     */
    static JsonObject blockResult(Store store, String memberId, JsonObject entry) {
        long total = 0;
        long original = 0;
        int points = 0;
        int units = 0;
        JsonObject offer = null;
        String offerId = text(entry, "specialOfferId");
        if (offerId != null && !offerId.isEmpty()) {
            offer = store.find("packages", "id", offerId);
            if (offer == null) {
                offer = store.find("promotions", "id", offerId);
            }
        }
        if (entry.has("products") && entry.get("products").isJsonArray()) {
            for (JsonElement element : entry.getAsJsonArray("products")) {
                JsonObject line = ownLine(store, memberId, text(element.getAsJsonObject(), "objectId"));
                JsonObject view = view(store, line);
                if (bool(line, "isGift") || presell(store, line)) {
                    continue;
                }
                int count = view.get("count").getAsInt();
                JsonObject product = store.find("products", "id", text(line, "productId"));
                if (bool(view, "integralShopFlag")) {
                    total += (long) intOf(view, "integralShopPrice", 0) * count;
                    original += (long) intOf(view, "integralShopPrice", 0) * count;
                    points += intOf(view, "integralShopAmount", 0) * count;
                } else {
                    total += longOf(view, "price") * count;
                    original += (product == null ? longOf(view, "price") : longOf(product, "price")) * count;
                }
                units += count;
            }
        }
        boolean applied = false;
        if (offer != null && offer.has("specialOfferType") && running(offer) && store.find("packages", "id", offerId) == null) {
            int type = offer.get("specialOfferType").getAsInt();
            if (type == TYPE_FULL_REDUCTION && units > 0 && total >= longOf(offer, "conditionAmount")) {
                total = Math.max(0, total - longOf(offer, "reduceAmount"));
                applied = true;
            } else if (type == TYPE_DISCOUNT && units > 0 && units >= intOf(offer, "conditionCount", 1)) {
                total = total * intOf(offer, "discount", 100) / 100;
                applied = true;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("totalAmount", total);
        result.addProperty("originalTotalAmount", original);
        result.addProperty("totalIntegralAmount", points);
        result.addProperty("specialOfferId", offerId == null ? "" : offerId);
        JsonArray items = new JsonArray();
        if (applied) {
            items.add(promotionView(offer));
        }
        result.add("specialOfferItems", items);
        return result;
    }

    // ---- lines of the member

    private static String memberId(Req req) {
        return req.requireMember().get("objectId").getAsString();
    }

    static List<JsonObject> lines(Store store, String memberId) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject line : store.list("cartItems")) {
            if (memberId.equals(text(line, "memberId"))) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static JsonObject ownLine(Store store, String memberId, String objectId) {
        JsonObject line = objectId == null ? null : store.find("cartItems", "objectId", objectId);
        if (line == null || !memberId.equals(text(line, "memberId"))) {
            throw new ApiError(404, "cart line " + objectId + " not found");
        }
        return line;
    }

    private static List<JsonObject> ownLines(Store store, String memberId, JsonArray ids) {
        if (ids == null || ids.size() == 0) {
            throw new ApiError(400, "no cart lines given");
        }
        List<JsonObject> lines = new ArrayList<>();
        for (JsonElement id : ids) {
            lines.add(ownLine(store, memberId, id.getAsString()));
        }
        return lines;
    }

    private static boolean hasOfferLines(Store store, String memberId, String offerId) {
        for (JsonObject line : lines(store, memberId)) {
            JsonObject offer = bool(line, "isGift") ? null : offer(store, line);
            if (offer != null && text(offer, "id").equals(offerId)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject newLine(Store store, String memberId, JsonObject product, JsonObject post) {
        JsonObject line = new JsonObject();
        String now = String.valueOf(System.currentTimeMillis());
        line.addProperty("objectId", store.nextId());
        line.addProperty("memberId", memberId);
        line.addProperty("productId", Integer.parseInt(text(product, "id")));
        line.addProperty("price", longOf(post, "price"));
        line.addProperty("attrText", text(post, "attrText") == null ? "" : text(post, "attrText"));
        line.addProperty("freightId", text(post, "freightId") == null ? text(product, "freightId") : text(post, "freightId"));
        line.addProperty("giftId", 0);
        line.addProperty("createdAt", now);
        line.addProperty("updatedAt", now);
        return line;
    }

    /** A presell line while its product's presell runs (type 1 before its start, type 2 before its end). */
    static boolean presell(Store store, JsonObject line) {
        JsonObject product = store.find("products", "id", text(line, "productId"));
        if (product == null || !product.has("presell") || !product.get("presell").isJsonObject()) {
            return false;
        }
        JsonObject presell = product.getAsJsonObject("presell");
        long now = System.currentTimeMillis();
        int type = intOf(presell, "presellType", 0);
        return type == 1 && now < longOf(presell, "presellStartAt") || type == 2 && now < longOf(presell, "presellEndAt");
    }

    private static void checkable(Store store, JsonObject line, boolean checked) {
        if (checked && presell(store, line)) {
            throw new ApiError(400, "a presell item is ordered from its product page");
        }
        if (bool(line, "isGift")) {
            throw new ApiError(400, "a gift comes with its promotion");
        }
    }

    private static void setChecked(Store store, JsonObject line, boolean checked) {
        line.addProperty("checked", checked);
        line.addProperty("updatedAt", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * A count a line may have: at least its minimum, its minimum plus whole steps (a bundle line
     * any count from 1) and, when withStock, no more than the stock.
     */
    static void checkCount(Store store, JsonObject line, int count, boolean withStock) {
        JsonObject view = view(store, line);
        boolean bundle = view.get("specialOfferType").getAsInt() == TYPE_PACKAGE;
        int min = bundle ? 1 : Math.max(1, intOf(view, "minBuyNumber", 1));
        int step = bundle ? 1 : Math.max(1, intOf(view, "addNumber", 1));
        if (bool(line, "isGift")) {
            throw new ApiError(400, "a gift comes one at a time");
        }
        if (count < min) {
            throw new ApiError(400, "buy at least " + min);
        }
        if ((count - min) % step != 0) {
            throw new ApiError(400, "buy " + min + " and then " + step + " at a time");
        }
        int stock = intOf(view, "stock", 0);
        if (withStock && stock != -1 && count > stock) {
            throw new ApiError(400, "only " + stock + " left");
        }
    }

    private static void setCount(JsonObject line, int count) {
        line.addProperty("count", count);
        line.addProperty("updatedAt", String.valueOf(System.currentTimeMillis()));
    }

    /** The member's units in the cart after a change, as the cart badge counts them. */
    private static JsonObject cartCount(Store store, String memberId) {
        int count = 0;
        for (JsonObject line : lines(store, memberId)) {
            count += intOf(line, "count", 1);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", count);
        return answer;
    }

    // ---- small helpers

    /** A promotion without beginAt / endAt runs all the time. */
    private static boolean running(JsonObject promotion) {
        long now = System.currentTimeMillis();
        return (!promotion.has("beginAt") || promotion.get("beginAt").getAsLong() <= now)
                && (!promotion.has("endAt") || now < promotion.get("endAt").getAsLong());
    }

    private static JsonObject ok() {
        return new JsonObject();
    }

    private static JsonArray array(JsonElement element) {
        if (!element.isJsonArray()) {
            throw new ApiError(400, "a list is expected");
        }
        return element.getAsJsonArray();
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

    private static boolean bool(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() && object.get(field).getAsBoolean();
    }

    private static int intOf(JsonObject object, String field, int defaultValue) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsInt() : defaultValue;
    }

    private static long longOf(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsLong() : 0;
    }
}
