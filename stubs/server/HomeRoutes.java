/*
 * Part of the backend stand-in (see BackendServer): the home endpoints. The home page is the
 * seed's "recommendAreas" (recommendArea key, title, showType, productIds naming catalog
 * products), "homeBanners" (position topBanner / advertising / rollAdvertising, seq, title,
 * imageUrl, link), "quickMenu" (seq, title, icon, categoryId or recommendArea) and the "homePage"
 * object: seq (the order of the home areas) and visualConfig (the blocks of the visual config).
 * The article areas hold the seed's "articles" (recommendArea slot, seq, title, HTML content).
 * Also the member's cart count and unread message count.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class HomeRoutes {
    /** How many products a home area carries on the home page; its full list is paged by key. */
    private static final int HOME_AREA_PRODUCTS = 6;
    /** The product areas that the home page has slots for (HomeArea). */
    private static final String[] HOME_SLOTS = {"home_area_01", "home_area_02", "home_area_03", "home_area_04",
            "home_area_panic", "home_area_group"};

    static void register(BackendServer server) {
        final Store store = server.getStore();
        server.route("GET", "home/recommendArea/getHomeAllRecommendArea", req -> {
            JsonObject home = new JsonObject();
            home.add("seq", homePage(store).getAsJsonArray("seq").deepCopy());
            home.add("topBanner", banners(store, "topBanner"));
            home.add("advertising", banners(store, "advertising"));
            home.add("quickMenu", quickMenu(store));
            for (String slot : HOME_SLOTS) {
                JsonObject area = store.find("recommendAreas", "recommendArea", slot);
                if (area != null) {
                    home.add(slot, productArea(store, area, 0, HOME_AREA_PRODUCTS));
                }
            }
            home.add("home_area_article", articleArea(store, "home_area_article"));
            home.add("home_area_article_item", articleArea(store, "home_area_article_item"));
            return home;
        });
        server.route("GET", "home/recommendArea/getHomeRollAdvertising", req -> banners(store, "rollAdvertising"));
        server.route("GET", "recommendArea/findRecommendAreaAndProductByRecommendArea/client/{recommendArea}", req -> {
            JsonObject area = store.require("recommendAreas", "recommendArea", req.path("recommendArea"));
            return productArea(store, area, req.queryInt("productSkip", 0), req.queryInt("productLimit", 0));
        });
        server.route("GET", "visualManagement", req -> homePage(store).get("visualConfig"));
        server.route("PUT", "home/recommendArea/findRecommendAreaClient", req -> {
            List<JsonObject> answer = new ArrayList<>();
            for (JsonElement element : req.body().getAsJsonArray()) {
                answer.add(blockArea(store, element.getAsJsonObject()));
            }
            return answer;
        });
        server.route("GET", "shopCart/items/client", req -> {
            String memberId = req.requireMember().get("objectId").getAsString();
            int count = 0;
            for (JsonObject line : store.list("cartItems")) {
                if (line.has("memberId") && memberId.equals(line.get("memberId").getAsString())) {
                    count += line.has("count") ? line.get("count").getAsInt() : 1;
                }
            }
            return String.valueOf(count);
        });
        server.route("GET", "offline/message/queryNoReadCount", req -> {
            String memberId = req.requireMember().get("objectId").getAsString();
            int count = 0;
            for (JsonObject message : store.list("messages")) {
                if (memberId.equals(message.get("memberId").getAsString())
                        && !(message.has("read") && message.get("read").getAsBoolean())) {
                    count++;
                }
            }
            return String.valueOf(count);
        });
    }

    private static JsonObject homePage(Store store) {
        JsonElement page = store.setting("homePage");
        if (page == null) {
            throw new ApiError(404, "no home page configured");
        }
        return page.getAsJsonObject();
    }

    /** The banners of one position in seq order. */
    private static JsonArray banners(Store store, String position) {
        return inSeq(store, "homeBanners", "position", position);
    }

    /** The records of a seed list whose field holds this value, in seq order. */
    private static JsonArray inSeq(Store store, String list, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : store.list(list)) {
            if (value.equals(record.get(field).getAsString())) {
                found.add(record);
            }
        }
        Store.sort(found, "seq");
        JsonArray result = new JsonArray();
        for (JsonObject record : found) {
            result.add(record);
        }
        return result;
    }

    private static JsonArray quickMenu(Store store) {
        List<JsonObject> quicks = new ArrayList<>(store.list("quickMenu"));
        Store.sort(quicks, "seq");
        JsonArray result = new JsonArray();
        for (JsonObject quick : quicks) {
            result.add(quick);
        }
        return result;
    }

    /**
     * A recommend area with the page of its catalog products from skip (limit 0: all), in the
     * order of its productIds; ids that the catalog lacks are left out.
     */
    private static JsonObject productArea(Store store, JsonObject area, int skip, int limit) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement id : area.getAsJsonArray("productIds")) {
            JsonObject product = store.find("products", "id", id.getAsString());
            if (product != null) {
                products.add(CategoryRoutes.productView(product));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("recommendArea", area.get("recommendArea").getAsString());
        answer.addProperty("title", area.has("title") ? area.get("title").getAsString() : "");
        answer.addProperty("showType", area.has("showType") ? area.get("showType").getAsInt() : 0);
        answer.add("items", Store.page(products, skip, limit).getAsJsonArray("results"));
        return answer;
    }

    /** An article area: the seed's articles of the slot in seq order. */
    private static JsonObject articleArea(Store store, String slot) {
        JsonObject area = new JsonObject();
        area.addProperty("recommendArea", slot);
        area.add("items", inSeq(store, "articles", "recommendArea", slot));
        return area;
    }

    /**
     * The area of one visual-config block asked for as {type, key, style}, with the block's config
     * and, for product blocks, the config's product style as the show type.
     */
    private static JsonObject blockArea(Store store, JsonObject request) {
        int type = request.has("type") ? request.get("type").getAsInt() : 0;
        int key = request.has("key") ? request.get("key").getAsInt() : 0;
        int style = request.has("style") ? request.get("style").getAsInt() : 0;
        JsonObject config = null;
        for (JsonElement block : homePage(store).getAsJsonObject("visualConfig").getAsJsonArray("blocks")) {
            JsonObject candidate = block.getAsJsonObject();
            if (candidate.get("type").getAsInt() == type && (!candidate.has("key") || candidate.get("key").getAsInt() == key)) {
                config = candidate.has("config") ? candidate.getAsJsonObject("config") : null;
                break;
            }
        }
        JsonObject area;
        String slot = null;
        switch (type) {
            case 1:
                area = new JsonObject();
                area.addProperty("recommendArea", "topBanner");
                area.add("items", banners(store, "topBanner"));
                break;
            case 2:
                area = new JsonObject();
                area.addProperty("recommendArea", "quickMenu");
                area.add("quicks", quickMenu(store));
                break;
            case 4:
                area = new JsonObject();
                String position = style == 1 ? "rollAdvertising" : "advertising";
                area.addProperty("recommendArea", position);
                area.add("items", banners(store, position));
                break;
            case 5:
                slot = "home_area_panic";
                area = null;
                break;
            case 6:
                slot = "home_area_group";
                area = null;
                break;
            case 7:
                slot = "home_area_0" + key;
                area = null;
                break;
            case 3:
            case 8:
                area = articleArea(store, type == 3 ? "home_area_article" : "home_area_article_item");
                break;
            default:
                // unknown blocks: an empty area
                area = new JsonObject();
                area.add("items", new JsonArray());
                break;
        }
        if (slot != null) {
            JsonObject recommendArea = store.find("recommendAreas", "recommendArea", slot);
            if (recommendArea != null) {
                area = productArea(store, recommendArea, 0, HOME_AREA_PRODUCTS);
            } else {
                area = new JsonObject();
                area.addProperty("recommendArea", slot);
                area.add("items", new JsonArray());
            }
            if (config != null && config.has("productStyle") && config.get("productStyle").getAsInt() != 0) {
                area.addProperty("showType", config.get("productStyle").getAsInt());
            }
        }
        area.addProperty("type", type);
        if (config != null) {
            area.add("config", config.deepCopy());
        }
        return area;
    }
}
