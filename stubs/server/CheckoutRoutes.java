/*
 * Part of the backend stand-in (see BackendServer): the checkout endpoints. A member's addresses
 * ("addresses", kept in step with the member's "addressIds") and the districts they lie in
 * ("districts"); freight templates ("freightTemplates"); the pricing of order groups
 * (orders/calc_fee) from the catalog's products, the member's level prices, the cart's offers
 * ("promotions", "packages"), vouchers
 * ("memberVouchers", scoped by search's "voucherProductRanges"), points and balance (the member
 * record, "integralSetting") and prepay card ("prepayCards"); the vouchers usable for an order;
 * exchange codes ("exchangeCodes"); the invoice setting ("invoiceSettings"); pickup points
 * ("deliveryPoints") by distance and keyword; order submission into "orders" (one order per call,
 * priced here, spending the member's voucher, points, balance and card, clearing the ordered
 * "cartItems" lines), group orders ("groups", "groupRules"); the presell deposit order, its
 * agreement ("presellLaw") and its final payment; the cashier ("cashiers") and the pay provider's
 * paid notice; product order fields ("productCustomFields"); the sweepstake check ("sweepstakes").
 * Errors that the app reads as JSON ({"errorCode", "errorMessage"}) carry that JSON as message.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class CheckoutRoutes {
    static final String PANIC_BUY_ERROR = "42034";
    /** Order states: 1 unpaid, 2 paid (to ship), 8 paid and waiting for the group, 18 deposit paid. */
    static final int UNPAID = 1;
    static final int TO_SHIP = 2;
    static final int WAIT_GROUP = 8;
    static final int DEPOSIT_PAID = 18;
    private static final double NEAR_KM = 50;
    private static final double SAME_PLACE_KM = 0.3;

    static void register(BackendServer server) {
        final Store store = server.getStore();

        // ---- addresses
        server.route("GET", "mems/{memberId}/addresses", req -> {
            String memberId = requireOwner(req, "memberId");
            List<JsonObject> own = new ArrayList<>();
            for (JsonObject address : store.list("addresses")) {
                if (memberId.equals(text(address, "memberId"))) {
                    own.add(presentAddress(address));
                }
            }
            Store.sort(own, req.query("order") == null ? "-createdAt" : req.query("order"));
            return Store.page(own, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
        server.route("GET", "mems/{id}/addresses/{addrId}", req ->
                presentAddress(ownAddress(store, requireOwner(req, "id"), req.path("addrId"))));
        server.route("POST", "mems/{memberId}/addresses", req -> {
            String memberId = requireOwner(req, "memberId");
            JsonObject address = new JsonObject();
            address.addProperty("id", store.nextId());
            address.addProperty("memberId", memberId);
            address.addProperty("createdAt", System.currentTimeMillis());
            fillAddress(store, address, req.bodyObject());
            store.list("addresses").add(address);
            JsonArray ids = memberAddressIds(req.requireMember());
            ids.add(text(address, "id"));
            JsonObject answer = new JsonObject();
            answer.addProperty("id", text(address, "id"));
            return answer;
        });
        server.route("PUT", "mems/{memberId}/addresses/{addressId}", req -> {
            JsonObject address = ownAddress(store, requireOwner(req, "memberId"), req.path("addressId"));
            fillAddress(store, address, req.bodyObject());
            JsonObject answer = new JsonObject();
            answer.addProperty("id", text(address, "id"));
            return answer;
        });
        server.route("DELETE", "mems/{memberId}/addresses/{addressId}", req -> {
            JsonObject address = ownAddress(store, requireOwner(req, "memberId"), req.path("addressId"));
            store.list("addresses").remove(address);
            JsonArray ids = memberAddressIds(req.requireMember());
            for (Iterator<JsonElement> it = ids.iterator(); it.hasNext(); ) {
                if (it.next().getAsString().equals(req.path("addressId"))) {
                    it.remove();
                }
            }
            return new JsonObject();
        });
        // the member's saved address at this place, else an address of the district it lies in
        server.route("POST", "mems/checkMatchLocation", req -> {
            JsonObject body = req.bodyObject();
            double lat = number(body, "latitude");
            double lng = number(body, "longitude");
            JsonObject member = req.member();
            if (member != null) {
                for (JsonObject address : store.list("addresses")) {
                    if (text(member, "objectId").equals(text(address, "memberId"))
                            && km(lat, lng, number(address, "latitude"), number(address, "longitude")) <= SAME_PLACE_KM) {
                        return presentAddress(address);
                    }
                }
            }
            JsonObject nearest = null;
            for (JsonObject district : store.list("districts")) {
                double distance = km(lat, lng, number(district, "latitude"), number(district, "longitude"));
                if (distance <= NEAR_KM && (nearest == null || distance < km(lat, lng, number(nearest, "latitude"), number(nearest, "longitude")))) {
                    nearest = district;
                }
            }
            JsonObject located = new JsonObject();
            if (nearest != null) {
                located.addProperty("zoneCode", nearest.get("id").getAsInt());
                located.addProperty("zoneAddress", text(nearest, "name"));
                located.addProperty("detailAddress", text(nearest, "name"));
                located.addProperty("detailAddressWithOutDoor", text(nearest, "name"));
                located.addProperty("latitude", lat);
                located.addProperty("longitude", lng);
            }
            return located;
        });
        // a district with its child districts; 0 is the top, holding every district
        server.route("GET", "tool/district/{id}", req -> {
            JsonObject answer = new JsonObject();
            JsonArray children = new JsonArray();
            if ("0".equals(req.path("id"))) {
                answer.addProperty("id", 0);
                answer.addProperty("name", "");
                for (JsonObject district : store.list("districts")) {
                    JsonObject child = new JsonObject();
                    child.add("id", district.get("id"));
                    child.add("name", district.get("name"));
                    children.add(child);
                }
            } else {
                JsonObject district = store.require("districts", "id", req.path("id"));
                answer.add("id", district.get("id"));
                answer.add("name", district.get("name"));
            }
            answer.add("children", children);
            return answer;
        });

        // ---- freight, fees, vouchers, invoice, pickup points
        server.route("GET", "freight/template/{objectId}", req ->
                store.require("freightTemplates", "objectId", req.path("objectId")));
        server.route("POST", "orders/calc_fee/{memId}", req -> {
            JsonObject member = store.find("members", "objectId", requireOwner(req, "memId"));
            JsonArray groups = req.body().isJsonArray() ? req.body().getAsJsonArray() : new JsonArray();
            return new Pricing(store, member).price(groups);
        });
        server.route("POST", "voucher/findMemberVoucherForPayNew", req -> {
            JsonObject member = req.requireMember();
            JsonObject body = req.bodyObject();
            JsonArray items = body.has("items") && body.get("items").isJsonArray() ? body.getAsJsonArray("items") : new JsonArray();
            Pricing pricing = new Pricing(store, member);
            JsonObject group = new JsonObject();
            group.add("items", items);
            long[] amounts = pricing.itemAmounts(group);
            List<JsonObject> usable = new ArrayList<>();
            for (JsonObject voucher : pricing.usableVouchers(items, amounts)) {
                usable.add(presentVoucher(voucher));
            }
            Store.sort(usable, body.has("order") ? body.get("order").getAsString() : "-createdAt");
            JsonObject page = Store.page(usable, intOf(body, "skip"), intOf(body, "limit"));
            page.addProperty("batchUse", batchUse(store));
            return page;
        });
        server.route("POST", "exchangeCode/exchange", req -> {
            JsonObject member = req.requireMember();
            String code = text(req.bodyObject(), "code");
            JsonObject entry = code == null ? null : store.find("exchangeCodes", "code", code.trim());
            if (entry == null) {
                throw jsonError(400, "41001", "This code does not exist");
            }
            if (entry.has("used") && entry.get("used").getAsBoolean()) {
                throw jsonError(400, "41002", "This code has already been used");
            }
            entry.addProperty("used", true);
            long now = System.currentTimeMillis();
            JsonObject voucher = new JsonObject();
            String id = store.nextId();
            voucher.addProperty("id", Integer.parseInt(id));
            voucher.addProperty("voucherId", id);
            voucher.addProperty("memberId", text(member, "objectId"));
            voucher.addProperty("voucherName", text(entry, "voucherName"));
            voucher.addProperty("title", text(entry, "voucherName"));
            voucher.add("voucherFaceValue", entry.get("voucherFaceValue"));
            voucher.addProperty("price", longOf(entry, "price"));
            voucher.addProperty("voucherSort", longOf(entry, "price") > 0 ? 1 : 0);
            voucher.addProperty("manJianMoney", longOf(entry, "price"));
            voucher.addProperty("status", 0);
            voucher.addProperty("createdAt", now);
            JsonArray times = new JsonArray();
            JsonObject time = new JsonObject();
            time.addProperty("begin", now);
            time.addProperty("end", now + longOf(entry, "validDays") * 24L * 3600 * 1000);
            times.add(time);
            voucher.add("voucherEffectiveTimes", times);
            store.list("memberVouchers").add(voucher);
            return presentVoucher(voucher);
        });
        server.route("GET", "settings/invoice", req -> store.setting("invoiceSettings"));
        server.route("GET", "deliveryPoint/client", req -> {
            JsonObject where = parseWhere(req.query("where"));
            double[] from = null;
            String addressId = req.query("addressId");
            JsonObject member = req.member();
            if (addressId != null && member != null) {
                JsonObject address = ownAddress(store, text(member, "objectId"), addressId);
                from = new double[]{number(address, "latitude"), number(address, "longitude")};
            } else if (where.has("location")) {
                JsonArray point = where.getAsJsonObject("location").getAsJsonArray("$nearSphere");
                from = new double[]{point.get(1).getAsDouble(), point.get(0).getAsDouble()};
            }
            String keyword = where.has("name") ? where.getAsJsonObject("name").get("$regex").getAsString().toLowerCase(Locale.ROOT) : null;
            List<JsonObject> points = new ArrayList<>();
            for (JsonObject point : store.list("deliveryPoints")) {
                JsonObject view = point.deepCopy();
                if (keyword != null && !(text(point, "name") + " " + text(point, "address")).toLowerCase(Locale.ROOT).contains(keyword)) {
                    continue;
                }
                if (from != null) {
                    double distance = km(from[0], from[1], number(point, "latitude"), number(point, "longitude"));
                    if (distance > NEAR_KM) {
                        continue;
                    }
                    view.addProperty("distance", Math.round(distance * 10) / 10.0);
                }
                points.add(view);
            }
            Store.sort(points, "distance");
            return Store.page(points, req.queryInt("skip", 0), req.queryInt("limit", 0));
        });
        server.route("GET", "deliveryPoint/client/{objectId}", req ->
                store.require("deliveryPoints", "objectId", req.path("objectId")));
        // the order fields that products ask for: {"productIds": [..]}
        server.route("POST", "order/custom/querByProductIds/client", req -> {
            Set<String> ids = new HashSet<>();
            JsonObject body = req.bodyObject();
            if (body.has("productIds")) {
                for (JsonElement id : body.getAsJsonArray("productIds")) {
                    ids.add(id.getAsString());
                }
            }
            JsonArray answer = new JsonArray();
            for (JsonObject entry : store.list("productCustomFields")) {
                if (ids.contains(text(entry, "productId"))) {
                    answer.add(entry);
                }
            }
            return answer;
        });

        // ---- orders
        server.route("POST", "mems/{memid}/orders", req -> createOrder(store, req, false));
        server.route("POST", "mems/{memid}/groupOrders", req -> createOrder(store, req, true));
        server.route("GET", "product/marketing/presell/getLaw", req -> store.setting("presellLaw"));
        // re-prices a presell order whose deposit is paid for its final payment
        server.route("POST", "mems/{memid}/payFinalPayment", req -> {
            String memberId = requireOwner(req, "memid");
            JsonObject member = store.find("members", "objectId", memberId);
            JsonObject body = req.bodyObject();
            JsonObject order = ownOrder(store, memberId, text(body, "id"));
            if (intOf(order, "presellType") != 2 || intOf(order, "orderStatus") != DEPOSIT_PAID) {
                throw new ApiError(400, "This order has no balance to pay now");
            }
            // the window of the presell the order was made under, as its item keeps it
            JsonObject item = order.getAsJsonArray("items").get(0).getAsJsonObject();
            JsonObject presell = item.has("presell") && item.get("presell").isJsonObject() ? item.getAsJsonObject("presell")
                    : store.require("products", "id", text(item, "productId")).getAsJsonObject("presell");
            checkWindow(presell, "finalPaymentStartAt", "finalPaymentEndAt", "The balance payment");
            refund(store, member, order);
            JsonObject group = groupOf(order, body);
            group.addProperty("voucherId", text(body, "voucherId") == null ? "" : text(body, "voucherId"));
            Pricing pricing = new Pricing(store, member);
            JsonObject fee = pricing.price(single(group)).getAsJsonArray("itemsResult").get(0).getAsJsonObject();
            pricing.spend(order, fee, text(group, "voucherId"));
            order.addProperty("discountFee", longOf(fee, "levelDiscountFee"));
            order.addProperty("payPrice", longOf(fee, "realPrice"));
            if (longOf(fee, "realPrice") == 0) {
                order.addProperty("orderStatus", TO_SHIP);
                order.addProperty("payTime", System.currentTimeMillis());
                BusinessRoutes.addBought(store, order);
            }
            return OrderRoutes.present(store, order);
        });

        // ---- the cashier and the pay provider's notice
        server.route("POST", "cashier", req -> {
            JsonObject member = req.requireMember();
            String memberId = text(member, "objectId");
            JsonObject body = req.bodyObject();
            int payType = intOf(body, "payType");
            long amount = 0;
            JsonArray orderIds = new JsonArray();
            if (payType == 10) {
                amount = longOf(store.require("integralProducts", "objectId", String.valueOf(text(body, "objectId"))), "price");
            } else {
                String ids = text(body, "orderId");
                if (ids == null || ids.isEmpty()) {
                    throw new ApiError(400, "no order to pay");
                }
                for (String id : ids.split(",")) {
                    JsonObject order = ownOrder(store, memberId, id.trim());
                    amount += payable(order, payType);
                    orderIds.add(id.trim());
                }
            }
            if (amount <= 0) {
                throw new ApiError(400, "nothing to pay");
            }
            JsonObject cashier = new JsonObject();
            cashier.addProperty("cashierId", "C" + store.nextId());
            cashier.addProperty("memberId", memberId);
            cashier.addProperty("payType", payType);
            cashier.add("orderIds", orderIds);
            cashier.addProperty("objectId", text(body, "objectId"));
            cashier.addProperty("billNum", text(body, "billNum"));
            cashier.addProperty("amount", amount);
            cashier.addProperty("subject", text(body, "subject"));
            cashier.addProperty("paid", false);
            store.list("cashiers").add(cashier);
            JsonObject answer = cashier.deepCopy();
            answer.remove("memberId");
            return answer;
        });
        server.route("POST", "cashier/{cashierId}/notify", req -> {
            JsonObject cashier = store.require("cashiers", "cashierId", req.path("cashierId"));
            if (!cashier.get("paid").getAsBoolean()) {
                markPaid(store, cashier);
                cashier.addProperty("paid", true);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("paid", true);
            return answer;
        });

        // ---- sweepstake chance for paid orders: the first sweepstake whose minimum they reach
        server.route("POST", "sweepstakes/getOpportunity/client", req -> {
            String memberId = text(req.requireMember(), "objectId");
            JsonObject body = req.bodyObject();
            long paid = 0;
            if (body.has("orderIds")) {
                for (JsonElement id : body.getAsJsonArray("orderIds")) {
                    for (JsonObject order : store.list("orders")) {
                        if (id.getAsString().equals(text(order, "id")) && memberId.equals(text(order, "memberId"))) {
                            int status = intOf(order, "orderStatus");
                            paid += status == DEPOSIT_PAID ? longOf(order, "depositPrice")
                                    : Arrays.asList(2, 3, 4, 5, 8).contains(status) ? longOf(order, "payPrice") : 0;
                        }
                    }
                }
            }
            JsonObject prize = new JsonObject();
            prize.addProperty("id", 0);
            for (JsonObject sweepstake : store.list("sweepstakes")) {
                if (paid > 0 && paid >= longOf(sweepstake, "minPayTotal")) {
                    prize.add("id", sweepstake.get("id"));
                    break;
                }
            }
            return prize;
        });
    }

    // ---------------------------------------------------------------- orders

    /**
     * One order of the member from the posted Order: priced here from the store (the amounts the
     * app sends are not trusted), spending the voucher, points, balance and prepay card it asks
     * for, and clearing its lines from the member's cart.
     */
    private static JsonObject createOrder(Store store, Req req, boolean groupBuy) {
        String memberId = requireOwner(req, "memid");
        JsonObject member = store.find("members", "objectId", memberId);
        JsonObject body = req.bodyObject();
        JsonArray postedItems = body.has("items") && body.get("items").isJsonArray() ? body.getAsJsonArray("items") : new JsonArray();
        if (postedItems.size() == 0) {
            throw new ApiError(400, "The order has no items");
        }
        long now = System.currentTimeMillis();
        boolean needPost = false;
        boolean deposit = false;
        JsonObject firstProduct = null;
        for (JsonElement element : postedItems) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = store.require("products", "id", text(item, "productId"));
            firstProduct = firstProduct == null ? product : firstProduct;
            needPost |= bool(product, "needPost");
            int count = intOf(item, "count");
            if (count <= 0) {
                throw new ApiError(400, "Invalid count of " + text(product, "title"));
            }
            if (intOf(product, "stockControl") == 1 && intOf(product, "stock") < count && !bool(item, "gift")) {
                throw new ApiError(400, text(product, "title") + " is out of stock");
            }
            if (intOf(item, "presellType") == 2) {
                JsonObject presell = product.getAsJsonObject("presell");
                if (presell == null || intOf(presell, "presellType") != 2) {
                    throw new ApiError(400, text(product, "title") + " is not sold with a deposit");
                }
                checkWindow(presell, "presellStartAt", "presellEndAt", "The deposit");
                deposit = true;
            }
        }
        int express = intOf(body, "express");
        JsonObject order = new JsonObject();
        String id = store.nextId();
        order.addProperty("id", id);
        order.addProperty("memberId", memberId);
        order.addProperty("billNum", "B" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now)) + id);
        order.addProperty("createdAt", now);
        order.addProperty("express", express);
        int payMethod = intOf(body, "payMethod") == 1 && !deposit ? 1 : 4;
        order.addProperty("payMethod", payMethod);
        for (String field : new String[]{"remarks", "receiptType", "receiptContent", "receiptHeading", "receiptNumber"}) {
            order.addProperty(field, text(body, field) == null ? "" : text(body, field));
        }
        if (body.has("customFields") && body.get("customFields").isJsonObject()) {
            order.add("customFields", body.get("customFields"));
        }
        order.addProperty("integralShopFlag", bool(body, "integralShopFlag"));

        // receiver: the member's address for posted goods, or the pickup point
        if (express == 5) {
            JsonObject point = text(body, "deliveryPointId") == null ? null
                    : store.find("deliveryPoints", "objectId", text(body, "deliveryPointId"));
            if (point == null) {
                throw new ApiError(400, "Please choose a pickup point");
            }
            JsonObject distInfo = new JsonObject();
            distInfo.addProperty("deliveryPointId", text(point, "objectId"));
            distInfo.addProperty("deliveryPointName", text(point, "name"));
            distInfo.addProperty("deliveryPointAddress", text(point, "address"));
            distInfo.add("deliveryPointLatitude", point.get("latitude"));
            distInfo.add("deliveryPointLongitude", point.get("longitude"));
            distInfo.addProperty("expressAlias", modeAlias(store, firstProduct, 0, 5));
            order.add("distInfo", distInfo);
            order.addProperty("deliveryPointId", text(point, "objectId"));
        }
        int addressId = intOf(body, "receiverAddressId");
        if (needPost && (express != 5 || addressId > 0)) {
            if (addressId <= 0) {
                throw new ApiError(400, "Please choose a delivery address");
            }
            JsonObject address = ownAddress(store, memberId, String.valueOf(addressId));
            int zone = intOf(address, "zoneCode");
            if (express != 5 && !delivers(store, firstProduct, zone, express)) {
                throw new ApiError(400, "This address is outside the delivery area");
            }
            order.addProperty("receiverAddressId", addressId);
            order.addProperty("zoneCode", zone);
            order.addProperty("name", text(address, "name"));
            order.addProperty("tel", text(address, "tel"));
            order.addProperty("street", text(address, "detailAddress"));
        } else {
            order.addProperty("name", text(member, "name"));
            order.addProperty("tel", text(member, "phone"));
        }

        // the payer's identity, kept on the member when it has none yet
        String identity = text(body, "payerIdentity");
        if (identity != null && !identity.isEmpty()) {
            if (!validIdentity(identity)) {
                throw new ApiError(400, "The ID number is not valid");
            }
            order.addProperty("payerRealname", text(body, "payerRealname"));
            order.addProperty("payerIdentity", identity);
            if (text(member, "identity") == null || text(member, "identity").isEmpty()) {
                member.addProperty("realname", text(body, "payerRealname"));
                member.addProperty("identity", identity);
            }
        }

        // items as the store knows them
        JsonArray items = new JsonArray();
        for (JsonElement element : postedItems) {
            JsonObject posted = element.getAsJsonObject();
            JsonObject product = store.require("products", "id", text(posted, "productId"));
            JsonObject item = new JsonObject();
            item.addProperty("id", Integer.parseInt(store.nextId()));
            item.addProperty("orderId", id);
            item.addProperty("productId", intOf(posted, "productId"));
            item.addProperty("title", text(product, "title"));
            item.addProperty("coverIcon", text(product, "coverIcon"));
            item.addProperty("count", intOf(posted, "count"));
            for (String field : new String[]{"customAttrKey", "customAttrInfo", "categories", "productCustom", "specialOfferId"}) {
                item.addProperty(field, text(posted, field) == null ? "" : text(posted, field));
            }
            for (String field : new String[]{"panic", "gift", "isMasterProduct"}) {
                item.addProperty(field, bool(posted, field));
            }
            item.addProperty("presellType", intOf(posted, "presellType"));
            item.addProperty("groupId", intOf(posted, "groupId"));
            item.addProperty("serialNumber", text(product, "serialNumber"));
            item.addProperty("remark", "");
            if (product.has("presell") && product.get("presell").isJsonObject() && intOf(posted, "presellType") > 0) {
                item.add("presell", product.get("presell"));
            }
            items.add(item);
        }
        if (groupBuy) {
            joinGroup(store, memberId, items);
        }
        order.add("items", items);

        JsonObject group = groupOf(order, body);
        Pricing pricing = new Pricing(store, member);
        JsonObject priced = pricing.price(single(group));
        JsonObject fee = priced.getAsJsonArray("itemsResult").get(0).getAsJsonObject();
        JsonArray unitPrices = priced.getAsJsonArray("unitPrices");
        for (int i = 0; i < items.size(); i++) {
            items.get(i).getAsJsonObject().add("price", unitPrices.get(i));
        }
        long freight = longOf(fee, "freightFee");
        long goods = longOf(fee, "goods");
        order.addProperty("freightFee", freight);
        order.addProperty("total", goods + freight);
        order.addProperty("memberDiscountFee", longOf(fee, "memberDiscountFee"));
        order.addProperty("discountFee", longOf(fee, "levelDiscountFee"));
        if (deposit) {
            // the deposit now; the balance, priced again when it is paid, later
            JsonObject item = items.get(0).getAsJsonObject();
            JsonObject presell = store.require("products", "id", text(item, "productId")).getAsJsonObject("presell");
            int count = intOf(item, "count");
            long price = presellPrice(store.require("products", "id", text(item, "productId")), presell);
            item.addProperty("price", price);
            order.addProperty("total", price * count + freight);
            order.addProperty("presellType", 2);
            order.addProperty("depositPrice", longOf(presell, "depositPrice") * count);
            order.addProperty("depositDeductionPrice", deduction(presell) * count);
            order.addProperty("finalPaymentPrice", longOf(fee, "realPrice"));
            order.addProperty("payPrice", price * count + freight);
            order.addProperty("depositPayTime", 0);
            order.addProperty("orderStatus", UNPAID);
        } else {
            order.addProperty("presellType", intOf(body, "presellType"));
            pricing.spend(order, fee, text(group, "voucherId"));
            order.addProperty("payPrice", longOf(fee, "realPrice"));
            boolean paid = longOf(fee, "realPrice") == 0;
            order.addProperty("orderStatus", payMethod == 1 || paid ? TO_SHIP : UNPAID);
            if (paid) {
                order.addProperty("payTime", now);
                BusinessRoutes.addBought(store, order);
            }
        }
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = store.require("products", "id", text(item, "productId"));
            if (intOf(product, "stockControl") == 1 && !bool(item, "gift")) {
                product.addProperty("stock", intOf(product, "stock") - intOf(item, "count"));
            }
            for (Iterator<JsonObject> it = store.list("cartItems").iterator(); it.hasNext(); ) {
                JsonObject line = it.next();
                if (memberId.equals(text(line, "memberId")) && text(item, "productId").equals(text(line, "productId"))
                        && blank(text(item, "customAttrKey")).equals(blank(text(line, "customAttrKey")))) {
                    it.remove();
                }
            }
        }
        store.list("orders").add(order);
        return OrderRoutes.present(store, order);
    }

    /** The fee request of an order: its items, delivery, zone and what it spends. */
    private static JsonObject groupOf(JsonObject order, JsonObject body) {
        JsonObject group = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonElement element : order.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject line = new JsonObject();
            for (String field : new String[]{"productId", "count", "customAttrKey", "panic", "groupId", "gift", "presellType", "specialOfferId"}) {
                if (item.has(field)) {
                    line.add(field, item.get(field));
                }
            }
            items.add(line);
        }
        group.add("items", items);
        group.addProperty("express", intOf(order, "express"));
        group.addProperty("zoneCode", intOf(order, "zoneCode"));
        group.addProperty("voucherId", text(body, "voucherId") == null ? "" : text(body, "voucherId"));
        group.addProperty("integralSwitch", longOf(body, "integral") > 0);
        group.addProperty("balanceSwitch", longOf(body, "balanceFee") > 0);
        group.addProperty("prepayCardSwitch", longOf(body, "prepayCardConsumeFee") > 0);
        return group;
    }

    /** A group-buy order opens a group of its product, or joins the open one its items name. */
    private static void joinGroup(Store store, String memberId, JsonArray items) {
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            String productId = text(item, "productId");
            JsonObject group = null;
            for (JsonObject candidate : store.list("groups")) {
                if (productId.equals(text(candidate, "productId")) && intOf(candidate, "status") == 0
                        && text(candidate, "id").equals(text(item, "groupId"))) {
                    group = candidate;
                }
            }
            if (group == null) {
                group = new JsonObject();
                group.addProperty("id", Integer.parseInt(store.nextId()));
                group.addProperty("productId", productId);
                group.addProperty("leaderId", memberId);
                group.add("memberIds", new JsonArray());
                group.addProperty("createdAt", System.currentTimeMillis());
                group.addProperty("endAt", System.currentTimeMillis() + 24L * 3600 * 1000);
                group.addProperty("status", 0);
                store.list("groups").add(group);
            }
            group.getAsJsonArray("memberIds").add(memberId);
            item.add("groupId", group.get("id"));
        }
    }

    private static long payable(JsonObject order, int payType) {
        int status = intOf(order, "orderStatus");
        if (payType == 21) {
            if (intOf(order, "presellType") != 2 || status != UNPAID || longOf(order, "depositPayTime") > 0) {
                throw new ApiError(400, "The deposit of order " + text(order, "billNum") + " can't be paid now");
            }
            return longOf(order, "depositPrice");
        }
        boolean balance = status == DEPOSIT_PAID && longOf(order, "depositPayTime") > 0;
        if ((status != UNPAID || intOf(order, "presellType") == 2) && !balance) {
            throw new ApiError(400, "Order " + text(order, "billNum") + " has nothing to pay");
        }
        return longOf(order, "payPrice");
    }

    private static void markPaid(Store store, JsonObject cashier) {
        long now = System.currentTimeMillis();
        int payType = intOf(cashier, "payType");
        JsonObject member = store.find("members", "objectId", text(cashier, "memberId"));
        if (payType == 10) {
            // a gold package: its integral added to the balance, as the top-up screen adds it
            JsonObject item = store.require("integralProducts", "objectId", text(cashier, "objectId"));
            member.addProperty("balance", longOf(member, "balance") + longOf(item, "integral"));
            return;
        }
        for (JsonElement id : cashier.getAsJsonArray("orderIds")) {
            JsonObject order = ownOrder(store, text(member, "objectId"), id.getAsString());
            if (payType == 21) {
                order.addProperty("depositPayTime", now);
                order.addProperty("orderStatus", DEPOSIT_PAID);
                order.addProperty("payPrice", longOf(order, "finalPaymentPrice"));
                continue;
            }
            order.addProperty("payTime", now);
            order.addProperty("orderStatus", TO_SHIP);
            BusinessRoutes.addBought(store, order);
            JsonObject first = order.getAsJsonArray("items").get(0).getAsJsonObject();
            if (intOf(first, "groupId") > 0) {
                JsonObject group = store.find("groups", "id", text(first, "groupId"));
                JsonObject rule = store.find("groupRules", "productId", text(first, "productId"));
                int needed = rule == null ? 1 : intOf(rule, "groupCount");
                if (group != null && group.getAsJsonArray("memberIds").size() < needed) {
                    order.addProperty("orderStatus", WAIT_GROUP);
                } else if (group != null) {
                    group.addProperty("status", 1);
                    for (JsonObject other : store.list("orders")) {
                        if (intOf(other, "orderStatus") == WAIT_GROUP && other.has("items")
                                && text(group, "id").equals(text(other.getAsJsonArray("items").get(0).getAsJsonObject(), "groupId"))) {
                            other.addProperty("orderStatus", TO_SHIP);
                        }
                    }
                }
            }
        }
    }

    /** Gives back what an earlier final-payment pricing of the order spent. */
    private static void refund(Store store, JsonObject member, JsonObject order) {
        member.addProperty("integral", longOf(member, "integral") + longOf(order, "integral"));
        member.addProperty("balance", longOf(member, "balance") + longOf(order, "balanceFee"));
        JsonObject card = prepayCard(store, text(member, "objectId"));
        if (card != null) {
            card.addProperty("balance", longOf(card, "balance") + longOf(order, "prepayCardConsumeFee"));
        }
        String voucherIds = text(order, "voucherId");
        if (voucherIds != null) {
            for (String voucherId : voucherIds.split(",")) {
                for (JsonObject voucher : store.list("memberVouchers")) {
                    if (voucherId.equals(text(voucher, "voucherId")) && text(member, "objectId").equals(text(voucher, "memberId"))) {
                        voucher.addProperty("status", 0);
                    }
                }
            }
        }
        for (String field : new String[]{"integral", "integralActualFee", "balanceFee", "prepayCardConsumeFee", "voucherFee"}) {
            order.addProperty(field, 0);
        }
        order.addProperty("voucherId", "");
    }

    private static void checkWindow(JsonObject presell, String startField, String endField, String what) {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        if (now < longOf(presell, startField)) {
            throw new ApiError(400, what + " opens on " + format.format(new Date(longOf(presell, startField))));
        }
        if (longOf(presell, endField) > 0 && now > longOf(presell, endField)) {
            throw new ApiError(400, what + " closed on " + format.format(new Date(longOf(presell, endField))));
        }
    }

    // ---------------------------------------------------------------- pricing

    /**
     * Prices order groups for one member. Per group: the goods at today's price (flash-sale,
     * presell, group or normal price; a deposit presell at its balance), less the member's level
     * prices, the cart's offers of the lines and the vouchers chosen; plus the freight of the delivery mode at the zone; then, as
     * asked, points (at integralForOneYuan points a yuan, on the products that permit them up to
     * their scale), the prepay card and the balance. Points, balance and card are shared by the
     * groups in order.
     */
    static class Pricing {
        final Store store;
        final JsonObject member;
        final long now = System.currentTimeMillis();
        long pointsLeft;
        long balanceLeft;
        long prepayLeft;
        final Set<String> vouchersTaken = new HashSet<>();
        final int rate;

        Pricing(Store store, JsonObject member) {
            this.store = store;
            this.member = member;
            pointsLeft = longOf(member, "integral");
            balanceLeft = longOf(member, "balance");
            JsonObject card = prepayCard(store, text(member, "objectId"));
            prepayLeft = card == null ? 0 : longOf(card, "balance");
            JsonElement setting = store.setting("integralSetting");
            rate = setting == null ? 100 : intOf(setting.getAsJsonObject(), "integralForOneYuan");
        }

        JsonObject price(JsonArray groups) {
            JsonArray results = new JsonArray();
            JsonArray unitPrices = new JsonArray();
            long totalPrice = 0;
            long totalReal = 0;
            long totalGoods = 0;
            long totalLevel = 0;
            for (JsonElement element : groups) {
                JsonObject group = element.getAsJsonObject();
                JsonArray items = group.has("items") ? group.getAsJsonArray("items") : new JsonArray();
                long[] amounts = itemAmounts(group);
                long goods = 0;
                long memberDiscount = 0;
                long permitted = 0;
                boolean prepayable = false;
                boolean balanceHidden = false;
                boolean posted = false;
                JsonObject firstProduct = null;
                for (int i = 0; i < items.size(); i++) {
                    JsonObject item = items.get(i).getAsJsonObject();
                    JsonObject product = store.require("products", "id", text(item, "productId"));
                    firstProduct = firstProduct == null ? product : firstProduct;
                    int count = intOf(item, "count");
                    long unit = count == 0 ? 0 : amounts[i] / count;
                    unitPrices.add(unit);
                    goods += amounts[i];
                    memberDiscount += levelDiscount(product, item, unit) * count;
                    if (bool(product, "integralExchangePermit")) {
                        permitted += amounts[i] * intOf(product, "integralExchangeScale") / 100;
                    }
                    prepayable |= bool(product, "supportPrepayCard");
                    balanceHidden |= bool(product, "hideBalancePay");
                    posted |= bool(product, "needPost");
                }
                JsonObject result = new JsonObject();
                long[] offers = offerFees(items, amounts);
                // vouchers
                List<JsonObject> usable = usableVouchers(items, amounts);
                long voucherFee = 0;
                String chosen = text(group, "voucherId");
                if (chosen != null && !chosen.isEmpty()) {
                    long left = goods - memberDiscount - offers[0] - offers[1];
                    for (String voucherId : chosen.split(",")) {
                        for (JsonObject voucher : usable) {
                            if (voucherId.equals(text(voucher, "voucherId")) && !vouchersTaken.contains(voucherId)
                                    && (voucherFee == 0 || batchUse(store))) {
                                long value = Math.min(longOf(voucher, "voucherFaceValue"), left - voucherFee);
                                voucherFee += Math.max(0, value);
                                vouchersTaken.add(voucherId);
                            }
                        }
                    }
                }
                long afterDiscount = Math.max(0, goods - memberDiscount - offers[0] - offers[1] - voucherFee);
                long freight = posted ? freight(firstProduct, group, afterDiscount) : 0;
                long due = afterDiscount + freight;
                // points
                long maxPoints = Math.min(pointsLeft, Math.min(permitted, due) * rate / 100);
                long points = bool(group, "integralSwitch") ? maxPoints : 0;
                pointsLeft -= points;
                due -= points * 100 / Math.max(1, rate);
                // prepay card and balance
                long availablePrepay = prepayable ? Math.min(prepayLeft, due) : 0;
                long prepay = bool(group, "prepayCardSwitch") ? availablePrepay : 0;
                prepayLeft -= prepay;
                due -= prepay;
                long balance = bool(group, "balanceSwitch") && !balanceHidden ? Math.min(balanceLeft, due) : 0;
                balanceLeft -= balance;
                due -= balance;

                result.addProperty("goods", goods);
                result.addProperty("freightFee", freight);
                result.addProperty("memberDiscountFee", memberDiscount);
                result.addProperty("levelDiscountFee", 0);
                result.addProperty("specialOfferFee", offers[0]);
                result.addProperty("activityPackageFee", offers[1]);
                result.addProperty("integralShopAmount", 0);
                result.addProperty("availableVoucherCount", usable.size());
                result.addProperty("maxVoucherFee", voucherFee);
                result.addProperty("availableIntegral", maxPoints);
                result.addProperty("maxIntegral", points);
                result.addProperty("availablePrepay", availablePrepay);
                result.addProperty("maxPrepay", prepay);
                result.addProperty("maxBalance", balance);
                result.addProperty("totalPriceWithLevel", goods - memberDiscount);
                result.addProperty("realPrice", due);
                results.add(result);
                totalPrice += goods + freight;
                totalReal += due;
                totalGoods += goods - offers[0] - offers[1];
                totalLevel += goods - memberDiscount;
            }
            JsonObject fee = new JsonObject();
            fee.add("itemsResult", results);
            fee.addProperty("totalPrice", totalPrice);
            fee.addProperty("totalRealPrice", totalReal);
            fee.addProperty("totalIntegral", longOf(member, "integral"));
            fee.addProperty("integralForOneYuan", rate);
            fee.addProperty("totalPriceWithSpecialOffer", totalGoods);
            fee.addProperty("totalPriceWithLevel", totalLevel);
            fee.add("unitPrices", unitPrices);
            return fee;
        }

        /** What each line of the group costs today (unit price × count). */
        long[] itemAmounts(JsonObject group) {
            JsonArray items = group.has("items") ? group.getAsJsonArray("items") : new JsonArray();
            long[] amounts = new long[items.size()];
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                JsonObject product = store.require("products", "id", text(item, "productId"));
                amounts[i] = unitPrice(product, item) * intOf(item, "count");
            }
            return amounts;
        }

        private long unitPrice(JsonObject product, JsonObject item) {
            if (bool(item, "gift")) {
                return 0;
            }
            JsonObject presell = product.has("presell") && product.get("presell").isJsonObject() ? product.getAsJsonObject("presell") : null;
            if (presell != null && intOf(presell, "presellType") == 2 && intOf(item, "presellType") == 2) {
                return presellPrice(product, presell) - deduction(presell);
            }
            if (presell != null && intOf(presell, "presellType") == 1
                    && now >= longOf(presell, "presellStartAt") && now <= longOf(presell, "presellEndAt")) {
                return presellPrice(product, presell);
            }
            if (bool(item, "panic")) {
                int limit = intOf(product, "singleUserLimitCount");
                if (!bool(product, "panicSwitch") || now < longOf(product, "panicBegin") || now > longOf(product, "panicEnd")
                        || intOf(product, "panicCount") < intOf(item, "count") || (limit > 0 && intOf(item, "count") > limit)) {
                    throw jsonError(400, PANIC_BUY_ERROR, text(product, "title") + " is no longer on flash sale");
                }
                return longOf(product, "panicPrice");
            }
            if (intOf(item, "groupId") > 0 && longOf(product, "groupPrice") > 0) {
                return longOf(product, "groupPrice");
            }
            return longOf(product, "price");
        }

        /**
         * What the cart's offers of the lines take off, as the cart counts them: {promotions,
         * bundles}. A bundle line costs its bundle price; a full reduction takes reduceAmount off
         * once its lines reach conditionAmount; a discount its percent once they are conditionCount
         * units.
         */
        long[] offerFees(JsonArray items, long[] amounts) {
            long[] fees = new long[2];
            LinkedHashMap<String, long[]> byPromotion = new LinkedHashMap<>();
            for (int i = 0; i < items.size(); i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                String offerId = text(item, "specialOfferId");
                int count = intOf(item, "count");
                if (offerId == null || offerId.isEmpty() || bool(item, "gift") || count == 0) {
                    continue;
                }
                JsonObject pack = store.find("packages", "id", offerId);
                if (pack != null) {
                    for (JsonElement entry : pack.getAsJsonArray("items")) {
                        if (text(item, "productId").equals(text(entry.getAsJsonObject(), "productId"))) {
                            fees[1] += Math.max(0, amounts[i] - longOf(entry.getAsJsonObject(), "packagePrice") * count);
                        }
                    }
                } else {
                    if (!byPromotion.containsKey(offerId)) {
                        byPromotion.put(offerId, new long[2]);
                    }
                    byPromotion.get(offerId)[0] += amounts[i];
                    byPromotion.get(offerId)[1] += count;
                }
            }
            for (String offerId : byPromotion.keySet()) {
                JsonObject promotion = store.find("promotions", "id", offerId);
                long amount = byPromotion.get(offerId)[0];
                if (promotion == null || !promotion.has("specialOfferType")
                        || (promotion.has("endAt") && now > longOf(promotion, "endAt"))) {
                    continue;
                }
                int type = intOf(promotion, "specialOfferType");
                if (type == CartRoutes.TYPE_FULL_REDUCTION && amount >= longOf(promotion, "conditionAmount")) {
                    fees[0] += Math.min(amount, longOf(promotion, "reduceAmount"));
                } else if (type == CartRoutes.TYPE_DISCOUNT && byPromotion.get(offerId)[1] >= Math.max(1, intOf(promotion, "conditionCount"))) {
                    fees[0] += amount - amount * intOf(promotion, "discount") / 100;
                }
            }
            return fees;
        }

        /**
         * Per unit: the price less the member level's price, from the level's percent of the price
         * (the member prices that the detail screen shows, DetailRoutes.product).
         */
        private long levelDiscount(JsonObject product, JsonObject item, long unit) {
            JsonElement level = member == null ? null : member.get("level");
            if (level == null || !level.isJsonObject() || bool(item, "panic") || bool(item, "gift")
                    || intOf(item, "presellType") > 0 || intOf(item, "groupId") > 0) {
                return 0;
            }
            JsonElement percent = DetailRoutes.product(store, text(product, "id")).getAsJsonObject("memberPriceMap")
                    .get(text(level.getAsJsonObject(), "id"));
            return percent == null || percent.getAsLong() <= 0 ? 0 : unit - unit * percent.getAsLong() / 100;
        }

        /** The freight of the group's delivery mode at its zone; free from the mode's freeFrom amount. */
        private long freight(JsonObject product, JsonObject group, long goods) {
            int express = intOf(group, "express");
            if (express == 5 || express == -1) {
                return 0;
            }
            JsonObject mode = mode(store, product, intOf(group, "zoneCode"), express);
            if (mode == null) {
                return 0;
            }
            long freeFrom = longOf(mode, "freeFrom");
            return freeFrom > 0 && goods >= freeFrom ? 0 : longOf(mode, "fee");
        }

        /** The member's unused vouchers, valid now, whose scope and minimum these lines meet. */
        List<JsonObject> usableVouchers(JsonArray items, long[] amounts) {
            List<JsonObject> usable = new ArrayList<>();
            if (member == null) {
                return usable;
            }
            for (JsonObject voucher : store.list("memberVouchers")) {
                if (!text(member, "objectId").equals(text(voucher, "memberId")) || intOf(voucher, "status") != 0 || !valid(voucher)) {
                    continue;
                }
                JsonObject range = store.find("voucherProductRanges", "voucherId", text(voucher, "voucherId"));
                long scoped = 0;
                for (int i = 0; i < items.size(); i++) {
                    JsonObject product = store.require("products", "id", text(items.get(i).getAsJsonObject(), "productId"));
                    if (range == null || covers(range, product)) {
                        scoped += amounts[i];
                    }
                }
                long minimum = Math.max(longOf(voucher, "price"), longOf(voucher, "manJianMoney"));
                if (scoped > 0 && scoped >= minimum) {
                    usable.add(voucher);
                }
            }
            return usable;
        }

        private boolean valid(JsonObject voucher) {
            if (!voucher.has("voucherEffectiveTimes") || voucher.getAsJsonArray("voucherEffectiveTimes").size() == 0) {
                return true;
            }
            for (JsonElement time : voucher.getAsJsonArray("voucherEffectiveTimes")) {
                if (now >= longOf(time.getAsJsonObject(), "begin") && now <= longOf(time.getAsJsonObject(), "end")) {
                    return true;
                }
            }
            return false;
        }

        /** Spends on the order what its pricing took: voucher, points, prepay card, balance. */
        void spend(JsonObject order, JsonObject fee, String voucherIds) {
            long points = longOf(fee, "maxIntegral");
            order.addProperty("integral", points);
            order.addProperty("integralActualFee", points * 100 / Math.max(1, rate));
            order.addProperty("balanceFee", longOf(fee, "maxBalance"));
            order.addProperty("prepayCardConsumeFee", longOf(fee, "maxPrepay"));
            order.addProperty("voucherFee", longOf(fee, "maxVoucherFee"));
            order.addProperty("memberDiscountFee", longOf(fee, "memberDiscountFee"));
            order.addProperty("specialOfferFee", longOf(fee, "specialOfferFee"));
            order.addProperty("activityPackageFee", longOf(fee, "activityPackageFee"));
            member.addProperty("integral", longOf(member, "integral") - points);
            member.addProperty("balance", longOf(member, "balance") - longOf(fee, "maxBalance"));
            JsonObject card = prepayCard(store, text(member, "objectId"));
            if (card != null) {
                card.addProperty("balance", longOf(card, "balance") - longOf(fee, "maxPrepay"));
            }
            List<String> used = new ArrayList<>();
            if (longOf(fee, "maxVoucherFee") > 0 && voucherIds != null) {
                for (String voucherId : voucherIds.split(",")) {
                    if (vouchersTaken.contains(voucherId)) {
                        for (JsonObject voucher : store.list("memberVouchers")) {
                            if (voucherId.equals(text(voucher, "voucherId")) && text(member, "objectId").equals(text(voucher, "memberId"))) {
                                voucher.addProperty("status", 1);
                                voucher.addProperty("usingTime", now);
                                used.add(voucherId);
                            }
                        }
                    }
                }
            }
            order.addProperty("voucherId", String.join(",", used));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JsonArray single(JsonObject group) {
        JsonArray groups = new JsonArray();
        groups.add(group);
        return groups;
    }

    /** The delivery mode of the product's freight template for the zone and express, or null. */
    private static JsonObject mode(Store store, JsonObject product, int zone, int express) {
        JsonObject template = product == null || text(product, "freightId") == null ? null
                : store.find("freightTemplates", "objectId", text(product, "freightId"));
        if (template == null) {
            return null;
        }
        JsonArray modes = null;
        if (bool(template, "regionSupport")) {
            JsonObject regions = template.getAsJsonObject("regionModes");
            modes = regions != null && regions.has(String.valueOf(zone)) ? regions.getAsJsonArray(String.valueOf(zone)) : null;
        } else if (template.has("freightModes")) {
            modes = template.getAsJsonArray("freightModes");
        }
        if (modes != null) {
            for (JsonElement mode : modes) {
                if (intOf(mode.getAsJsonObject(), "express") == express) {
                    return mode.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Whether the product's template delivers to the zone in this mode (a product without one always is). */
    private static boolean delivers(Store store, JsonObject product, int zone, int express) {
        JsonObject template = text(product, "freightId") == null ? null
                : store.find("freightTemplates", "objectId", text(product, "freightId"));
        return template == null || mode(store, product, zone, express) != null
                || (!bool(template, "regionSupport") && !template.has("freightModes"));
    }

    private static String modeAlias(Store store, JsonObject product, int zone, int express) {
        JsonObject template = product == null || text(product, "freightId") == null ? null
                : store.find("freightTemplates", "objectId", text(product, "freightId"));
        if (template != null && template.has("regionModes")) {
            for (java.util.Map.Entry<String, JsonElement> region : template.getAsJsonObject("regionModes").entrySet()) {
                for (JsonElement mode : region.getValue().getAsJsonArray()) {
                    if (intOf(mode.getAsJsonObject(), "express") == express) {
                        return text(mode.getAsJsonObject(), "alias");
                    }
                }
            }
        }
        JsonObject mode = mode(store, product, zone, express);
        return mode == null ? "" : text(mode, "alias");
    }

    private static boolean covers(JsonObject range, JsonObject product) {
        if (range.has("productIds")) {
            for (JsonElement id : range.getAsJsonArray("productIds")) {
                if (id.getAsString().equals(text(product, "id"))) {
                    return true;
                }
            }
        }
        if (range.has("categoryIds") && product.has("categoryIds")) {
            for (JsonElement category : range.getAsJsonArray("categoryIds")) {
                for (JsonElement own : product.getAsJsonArray("categoryIds")) {
                    if (category.getAsString().equals(own.getAsString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean batchUse(Store store) {
        JsonElement setting = store.setting("voucherSetting");
        return setting != null && bool(setting.getAsJsonObject(), "batchUse");
    }

    private static long presellPrice(JsonObject product, JsonObject presell) {
        return longOf(presell, "presellPrice") > 0 ? longOf(presell, "presellPrice") : longOf(product, "price");
    }

    /** What the deposit takes off the price: the deduction when set, else the deposit. */
    private static long deduction(JsonObject presell) {
        return longOf(presell, "depositDeductionPrice") > 0 ? longOf(presell, "depositDeductionPrice") : longOf(presell, "depositPrice");
    }

    private static JsonObject prepayCard(Store store, String memberId) {
        return memberId == null ? null : store.find("prepayCards", "memberId", memberId);
    }

    private static JsonObject presentVoucher(JsonObject voucher) {
        JsonObject view = voucher.deepCopy();
        view.remove("memberId");
        return view;
    }

    private static JsonObject presentAddress(JsonObject address) {
        JsonObject view = address.deepCopy();
        view.remove("memberId");
        return view;
    }

    private static JsonObject ownAddress(Store store, String memberId, String addressId) {
        for (JsonObject address : store.list("addresses")) {
            if (addressId != null && addressId.equals(text(address, "id")) && memberId.equals(text(address, "memberId"))) {
                return address;
            }
        }
        throw new ApiError(404, "address " + addressId + " not found");
    }

    /** Takes the editable fields of a posted address; the zone's name and the full texts are the server's. */
    private static void fillAddress(Store store, JsonObject address, JsonObject body) {
        for (String field : new String[]{"name", "tel", "street", "streetNum", "building"}) {
            address.addProperty(field, text(body, field) == null ? "" : text(body, field).trim());
        }
        if (text(address, "name").isEmpty() || text(address, "tel").isEmpty() || text(address, "street").isEmpty()) {
            throw new ApiError(400, "Receiver, phone and street are required");
        }
        JsonObject district = store.find("districts", "id", String.valueOf(intOf(body, "zoneCode")));
        if (district == null) {
            throw new ApiError(400, "Please choose the district");
        }
        address.addProperty("zoneCode", district.get("id").getAsInt());
        address.addProperty("zoneAddress", text(district, "name"));
        double lat = number(body, "latitude");
        double lng = number(body, "longitude");
        address.addProperty("latitude", lat != 0 ? lat : number(district, "latitude"));
        address.addProperty("longitude", lng != 0 ? lng : number(district, "longitude"));
        String withoutDoor = join(text(district, "name"), text(address, "street"));
        address.addProperty("detailAddressWithOutDoor", withoutDoor);
        address.addProperty("detailAddress", join(withoutDoor, text(address, "streetNum"), text(address, "building")));
    }

    private static JsonArray memberAddressIds(JsonObject member) {
        if (!member.has("addressIds") || !member.get("addressIds").isJsonArray()) {
            member.add("addressIds", new JsonArray());
        }
        return member.getAsJsonArray("addressIds");
    }

    private static JsonObject ownOrder(Store store, String memberId, String orderId) {
        for (JsonObject order : store.list("orders")) {
            if (orderId != null && orderId.equals(text(order, "id")) && memberId.equals(text(order, "memberId"))
                    && intOf(order, "orderStatus") != OrderRoutes.DELETED) {
                return order;
            }
        }
        throw new ApiError(404, "order " + orderId + " not found");
    }

    /** The signed-in member, who must be the one that the path parameter names. */
    private static String requireOwner(Req req, String pathName) {
        String memberId = text(req.requireMember(), "objectId");
        if (!memberId.equals(req.path(pathName))) {
            throw new ApiError(403, "not your record");
        }
        return memberId;
    }

    /** An 18-character resident ID: a birth date at 6..13 and the ISO 7064 MOD 11-2 check character. */
    static boolean validIdentity(String number) {
        String id = number.trim().toUpperCase(Locale.ROOT);
        if (!id.matches("\\d{17}[0-9X]")) {
            return id.matches("\\d{15}");
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private static ApiError jsonError(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        error.addProperty("errorMessage", message);
        return new ApiError(status, error.toString());
    }

    private static JsonObject parseWhere(String where) {
        return where == null || where.trim().isEmpty() ? new JsonObject()
                : new com.google.gson.JsonParser().parse(where).getAsJsonObject();
    }

    /** Kilometres between two points (great circle). */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }

    private static String blank(String value) {
        return value == null ? "" : value;
    }

    static String text(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    static long longOf(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull()
                && object.get(field).isJsonPrimitive() && object.get(field).getAsJsonPrimitive().isNumber()
                ? object.get(field).getAsLong() : 0;
    }

    static int intOf(JsonObject object, String field) {
        if (object == null || !object.has(field) || object.get(field).isJsonNull() || !object.get(field).isJsonPrimitive()) {
            return 0;
        }
        try {
            return object.get(field).getAsInt();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double number(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsDouble() : 0;
    }

    private static boolean bool(JsonObject object, String field) {
        return object != null && object.has(field) && !object.get(field).isJsonNull()
                && object.get(field).isJsonPrimitive() && object.get(field).getAsBoolean();
    }
}
