/*
 * Part of the backend stand-in (see BackendServer): members. POST mems signs a seeded member in
 * by phone and answers the member record with its session token; GET mems/{memberId} answers the
 * record of the signed-in member.
 */
package server;

import com.google.gson.JsonObject;

class AccountRoutes {

    static void register(BackendServer server) {
        final Store store = server.getStore();
        server.route("POST", "mems", req -> {
            String phone = req.bodyObject().has("phone") ? req.bodyObject().get("phone").getAsString() : "";
            JsonObject member = store.find("members", "phone", phone);
            if (member == null) {
                throw new ApiError(400, "no member with phone " + phone);
            }
            JsonObject answer = member.deepCopy();
            answer.addProperty("sessionToken", store.signIn(member));
            return answer;
        });
        server.route("GET", "mems/{memberId}", req -> {
            JsonObject member = req.requireMember();
            if (!member.get("objectId").getAsString().equals(req.path("memberId"))) {
                throw new ApiError(403, "not your record");
            }
            return member;
        });
    }
}
