/*
 * Stands in for the account side of the app's backend (part of the replacement server, see
 * ReplacementServer): OAuth tokens, app version check, login settings, T&C and GDPR consents, registration,
 * profile, device registration, profile picture, logout, event logs and messages.
 */
package com.caldatro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static com.caldatro.server.ReplacementServer.*;

final class AccountHandlers {

    private static final List<String> GDPR_KEYS =
            Arrays.asList("agencyConsent", "restrictData", "dataAccessRequest", "dataRemoval");

    private final ReplacementServer s;

    AccountHandlers(ReplacementServer server) {
        this.s = server;
    }

    void register() {
        s.route("oauth/v2/token", false, this::token);
        s.route("api/mobile/public/version", false, this::version);
        s.route("api/mobile/public/registration", false, this::registration);
        s.route("api/loginSet", true, req -> json(200, obj("tnc_accepted", req.user.get("tncAccepted").getAsBoolean(),
                "initial_pic", str(req.user, "profilePic").isEmpty())));
        s.route("api/mobile/gdpr/generalGdpr", true, req -> data(obj("generalConsents",
                obj("caldatroConsent", obj("status", str(req.user, "consentStatus"))))));
        s.route("api/mobile/gdpr/setGeneralGdpr", true, this::setGeneralGdpr);
        s.route("api/mobile/user/acceptTNC", true, req -> {
            req.user.addProperty("tncAccepted", true);
            return data(obj("tnc_accepted", true));
        });
        s.route("api/mobile/gdpr/requests", true, this::gdprRequests);
        s.route("api/mobile/gdpr/setRequest", true, this::setGdprRequest);
        s.route("api/mobile/user/edit", true, this::editUser);
        s.route("api/workers/req", true, req -> json(200, userInfo(req.user)));
        s.route("api/mobile/device", true, this::device);
        s.route("api/getIntercomHash", true, this::intercomHash);
        s.route("api/initialCheck", true, this::initialCheck);
        // Bare base64 JPEG text (the app decodes from "/9j/" to the end); empty when there is none.
        s.route("api/getProfilePic", true, req -> text(str(req.user, "profilePic")));
        s.route("api/logout", true, this::logout);
        s.route("api/mobile/logout", true, this::logout);
        s.route("api/logsEventsReport", true, req -> {
            s.array("logReports").add(obj("username", str(req.user, "username"),
                    "time", utc(System.currentTimeMillis()), "logReport", req.require("logReport")));
            return json(200, obj("results", true));
        });
        s.route("api/myMessages", true, this::messages);
        s.route("api/replyMessage", true, this::reply);
    }

    // region OAuth

    /** Password and refresh_token grants. A denial is exactly {"error":"invalid_grant"}. */
    private Res token(Req req) {
        JsonArray clients = s.settings().has("clientIds") ? s.settings().getAsJsonArray("clientIds") : new JsonArray();
        if (clients.size() > 0 && !clients.toString().contains("\"" + req.p("client_id", "") + "\"")) {
            return json(400, obj("error", "invalid_client", "error_description", "The client credentials are invalid"));
        }
        String grant = req.p("grant_type", "");
        if (grant.equals("password")) {
            for (JsonElement e : s.array("users")) {
                JsonObject user = e.getAsJsonObject();
                if (str(user, "username").equalsIgnoreCase(req.p("username", "").trim())
                        && str(user, "password").equals(req.p("password"))) {
                    return json(200, s.issueTokens(str(user, "username")));
                }
            }
            return json(400, obj("error", "invalid_grant"));
        }
        if (grant.equals("refresh_token")) {
            // A refresh token is used once: its access token dies and a new pair is issued. Within
            // settings.refreshReuseSeconds a second use (another request racing) gets the same new pair.
            long reuse = s.settings().has("refreshReuseSeconds") ? s.settings().get("refreshReuseSeconds").getAsLong() : 60;
            JsonObject t = s.findBy("tokens", "refresh_token", req.p("refresh_token", ""));
            if (t != null && !t.has("replacedBy")) {
                JsonObject reply = s.issueTokens(str(t, "username"));
                t.addProperty("expiresAt", 0);
                t.addProperty("replacedBy", str(reply, "access_token"));
                t.addProperty("refreshedAt", System.currentTimeMillis());
                return json(200, reply);
            }
            if (t != null && System.currentTimeMillis() - t.get("refreshedAt").getAsLong() < reuse * 1000
                    && s.findBy("tokens", "access_token", str(t, "replacedBy")) != null) {
                return json(200, tokenReply(s.findBy("tokens", "access_token", str(t, "replacedBy"))));
            }
            return json(400, obj("error", "invalid_grant"));
        }
        return json(400, obj("error", "unsupported_grant_type", "error_description", "Invalid grant_type parameter or parameter missing"));
    }

    private Res logout(Req req) {
        s.array("tokens").remove(s.findBy("tokens", "access_token", req.token));
        return data(obj("logout", true));
    }
    // endregion

    /** valid:false when the app-version header ("Android:2.8.11") is below settings.minAppVersion. */
    private Res version(Req req) {
        String header = req.headers.getFirst("app-version");
        String version = header == null ? "0" : header.substring(header.indexOf(':') + 1);
        String minimum = str(s.settings(), "minAppVersion");
        return data(obj("valid", compareVersions(version, minimum.isEmpty() ? "0" : minimum) >= 0,
                "minVersion", minimum));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** New worker account; errors come back as {"code":"WRONG_PARAMETERS","more_info":[...]}. */
    private Res registration(Req req) {
        List<String> problems = new ArrayList<>();
        for (String key : new String[]{"firstName", "lastName", "email", "phone", "username", "password", "agencyID"}) {
            if (req.p(key, "").trim().isEmpty()) {
                problems.add(key + " is required");
            }
        }
        if (!req.p("email", "").contains("@")) {
            problems.add("email is not valid");
        }
        if (s.findBy("users", "username", req.p("username", "").trim()) != null) {
            problems.add("username is already taken");
        }
        if (!req.p("agencyID", "").isEmpty() && s.findBy("agencies", "id", req.p("agencyID")) == null) {
            problems.add("agencyID is unknown");
        }
        if (!problems.isEmpty()) {
            JsonArray info = new JsonArray();
            problems.forEach(info::add);
            return json(400, obj("code", "WRONG_PARAMETERS", "more_info", info));
        }
        JsonObject user = obj("username", req.p("username").trim(), "password", req.p("password"),
                "firstName", req.p("firstName"), "middleName", req.p("middleName", ""), "lastName", req.p("lastName"),
                "email", req.p("email"), "phone", req.p("phone"), "address", "", "locale", "en_GB",
                "consentStatus", "PENDING", "tncAccepted", false, "profilePic", "", "availableNow", false,
                "sectorId", req.p("sectorID", ""), "coreJobTypes", new JsonArray(), "optionalJobTypes", new JsonArray());
        s.array("users").add(user);
        s.array("consents").add(obj("username", str(user, "username"), "agencyId", Long.parseLong(req.p("agencyID")),
                "gdprAgree", true, "requests", new JsonObject()));
        return json(200, obj("code", "SUCCESS", "message", "Registration completed"));
    }

    private Res setGeneralGdpr(Req req) {
        String status = req.require("status");
        if (!status.equals("ACCEPTED") && !status.equals("DECLINED")) {
            throw error(400, "status must be ACCEPTED or DECLINED");
        }
        req.user.addProperty("consentStatus", status);
        return data(obj("status", status));
    }

    private Res gdprRequests(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject consent : s.mine("consents", req)) {
            JsonObject agency = s.findBy("agencies", "id", str(consent, "agencyId"));
            list.add(obj("agency", obj("name", str(agency, "name"), "id", consent.get("agencyId").getAsLong(),
                    "gdprAgree", consent.get("gdprAgree").getAsBoolean()), "requests", consent.getAsJsonObject("requests")));
        }
        return json(200, obj("data", obj("gdprRequest", list)));
    }

    /** Body {"agency_id":n,"request":{key:bool}}; answers every request of that agency under "gpdrRequests". */
    private Res setGdprRequest(Req req) {
        if (req.json == null || !req.json.isJsonObject() || !req.json.getAsJsonObject().has("agency_id")
                || !req.json.getAsJsonObject().has("request")) {
            throw error(400, "Expected JSON {\"agency_id\":..,\"request\":{..}}");
        }
        JsonObject body = req.json.getAsJsonObject();
        JsonObject consent = null;
        for (JsonObject c : s.mine("consents", req)) {
            if (str(c, "agencyId").equals(body.get("agency_id").getAsString())) {
                consent = c;
            }
        }
        if (consent == null) {
            throw error(404, "No consent for agency " + body.get("agency_id").getAsString());
        }
        JsonObject requests = consent.getAsJsonObject("requests");
        for (String key : body.getAsJsonObject("request").keySet()) {
            if (!GDPR_KEYS.contains(key)) {
                throw error(400, "Unknown request: " + key);
            }
        }
        for (String key : body.getAsJsonObject("request").keySet()) {
            boolean value = body.getAsJsonObject("request").get(key).getAsBoolean();
            String last = requests.has(key) ? str(requests.getAsJsonObject(key), "lastRequest") : "";
            requests.add(key, obj("value", value, "lastRequest", value ? utc(System.currentTimeMillis()) : last));
        }
        JsonArray answer = new JsonArray();
        for (String key : requests.keySet()) {
            answer.add(obj(key, requests.get(key)));
        }
        return json(200, obj("data", obj("gpdrRequests", answer)));
    }

    private Res editUser(Req req) {
        if (req.p("email") != null && !req.p("email").contains("@")) {
            throw error(400, "email is not valid");
        }
        for (String key : new String[]{"firstName", "middleName", "lastName", "email", "phone"}) {
            if (req.p(key) != null) {
                req.user.addProperty(key, req.p(key).equals("null") ? "" : req.p(key));
            }
        }
        return json(200, userInfo(req.user));
    }

    /** The profile as api/workers/req answers it; empty name parts are the text "null". */
    static JsonObject userInfo(JsonObject user) {
        String first = str(user, "firstName"), middle = str(user, "middleName"), last = str(user, "lastName");
        return obj("name", (first + " " + last).trim(), "firstName", first.isEmpty() ? "null" : first,
                "middleName", middle.isEmpty() ? "null" : middle, "lastName", last.isEmpty() ? "null" : last,
                "address", str(user, "address"), "phone", str(user, "phone"),
                "usernumber", obj("email", str(user, "email"), "locale", str(user, "locale")));
    }

    private Res device(Req req) {
        String token = req.require("token");
        JsonObject device = null;
        for (JsonObject d : s.mine("devices", req)) {
            if (str(d, "token").equals(token)) {
                device = d;
            }
        }
        if (device == null) {
            device = obj("username", str(req.user, "username"), "token", token);
            s.array("devices").add(device);
        }
        device.addProperty("device", req.require("device"));
        device.addProperty("package", req.p("package", ""));
        device.addProperty("environment", req.p("environment", ""));
        device.addProperty("registeredAt", utc(System.currentTimeMillis()));
        return json(200, obj("results", obj("registered", true)));
    }

    /** HMAC-SHA256 of the lower-cased username with settings.intercomSecret, as hex. */
    private Res intercomHash(Req req) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(str(s.settings(), "intercomSecret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(str(req.user, "username").toLowerCase().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return json(200, obj("results", obj("hash_android", hex.toString())));
    }

    /** The selfie taken after the first login (multipart part "usercheck") becomes the profile picture. */
    private Res initialCheck(Req req) {
        byte[] picture = req.files.get("usercheck");
        if (picture == null || picture.length < 3 || (picture[0] & 0xff) != 0xff || (picture[1] & 0xff) != 0xd8) {
            throw error(400, "A JPEG picture is required in part usercheck");
        }
        req.user.addProperty("profilePic", Base64.getEncoder().encodeToString(picture));
        return json(200, obj("results", true));
    }

    /** The user's inbox as a top-level array, newest first. */
    private Res messages(Req req) {
        List<JsonObject> inbox = new ArrayList<>();
        for (JsonElement e : s.array("messages")) {
            if (str(e.getAsJsonObject(), "to").equals(str(req.user, "username"))) {
                inbox.add(e.getAsJsonObject());
            }
        }
        inbox.sort((a, b) -> str(b, "time").compareTo(str(a, "time")));
        JsonArray list = new JsonArray();
        for (JsonObject m : inbox) {
            list.add(obj("id", str(m, "id"), "type", str(m, "type"), "message", str(m, "message"),
                    "senderName", str(m, "senderName"), "senderID", str(m, "senderID"), "agency", str(m, "agency"),
                    "time", str(m, "time"), "read", m.has("read") && m.get("read").getAsBoolean()));
        }
        return json(200, list);
    }

    /** A reply to one of the user's messages is added to the messages, addressed to its sender. */
    private Res reply(Req req) {
        JsonObject original = s.findBy("messages", "id", req.require("replyID"));
        if (original == null || !str(original, "to").equals(str(req.user, "username"))) {
            throw error(404, "No such message: " + req.p("replyID"));
        }
        String subtype = req.require("subtype");
        String text = req.require("message");
        if (subtype.equals("YESNO") && !req.p("option", "").matches("(?i)yes|no")) {
            throw error(400, "option must be YES or NO");
        }
        String id = "m" + (s.array("messages").size() + 1);
        while (s.findBy("messages", "id", id) != null) {
            id = id + "1";
        }
        s.array("messages").add(obj("id", id, "to", req.p("to", str(original, "senderID")),
                "senderID", str(req.user, "username"),
                "senderName", (str(req.user, "firstName") + " " + str(req.user, "lastName")).trim(),
                "agency", req.p("agency", str(original, "agency")), "type", subtype, "message", text,
                "option", req.p("option", ""), "replyTo", str(original, "id"),
                "time", utc(System.currentTimeMillis()), "read", false));
        original.addProperty("answered", true);
        return json(200, obj("results", obj("id", id)));
    }
}
