/*
 * Stands in for the shift side of the app's backend (part of the replacement server, see ReplacementServer):
 * next action, check-in/out state machine, availability now, assignments with shifts, self-reported
 * shifts and the weekly availability schedule.
 */
package com.caldatro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import static com.caldatro.server.ReplacementServer.*;

final class ShiftHandlers {

    private static final List<String> STATES = Arrays.asList("WORKING", "BREAK", "ONCALL", "TRAVELLING");
    private static final List<String> DAYS =
            Arrays.asList("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday");
    private static final long THREE_HOURS = 3 * 60 * 60 * 1000L;

    private final ReplacementServer s;

    ShiftHandlers(ReplacementServer server) {
        this.s = server;
    }

    void register() {
        s.route("api/myNextAction", true, this::nextAction);
        s.route("api/isAvailableNow", true, req -> json(200, obj("results", req.user.get("availableNow").getAsBoolean())));
        s.route("api/setAvailableNow", true, req -> setAvailableNow(req, true));
        s.route("api/unsetAvailableNow", true, req -> setAvailableNow(req, false));
        s.route("api/CheckIn", true, req -> check(req, true));
        s.route("api/CheckOut", true, req -> check(req, false));
        for (String variant : new String[]{"", "/multiple", "/picture"}) {
            s.route("api/mobile/shifts/checkin" + variant, true, req -> check(req, true));
            s.route("api/mobile/shifts/checkout" + variant, true, req -> check(req, false));
        }
        s.route("api/MyAssignments", true, this::assignments);
        s.route("api/addNewShift", true, this::addNewShift);
        s.route("api/mobile/user/getAvailability", true, this::getAvailability);
        s.route("api/mobile/user/setAvailability", true, this::setAvailability);
    }

    private Res setAvailableNow(Req req, boolean available) {
        req.user.addProperty("availableNow", available);
        return json(200, obj("results", available));
    }

    // region Next action and checks

    /** The shift to act on at time: the one in service (CHECKOUT), else the earliest unfinished CHECKIN. */
    private JsonObject[] currentShift(List<JsonObject> assignments, long time) {
        JsonObject[] best = null;
        for (JsonObject a : assignments) {
            for (JsonElement e : a.getAsJsonArray("shifts")) {
                JsonObject shift = e.getAsJsonObject();
                String action = str(shift, "action");
                if (action.equals("CHECKOUT")) {
                    return new JsonObject[]{a, shift};
                }
                if (action.equals("CHECKIN") && parseUtc(str(shift, "end")) > time
                        && (best == null || str(shift, "start").compareTo(str(best[1], "start")) < 0)) {
                    best = new JsonObject[]{a, shift};
                }
            }
        }
        return best;
    }

    /** A one-element array; without a shift it only carries timeUTC (the server clock). */
    private Res nextAction(Req req) {
        long now = System.currentTimeMillis();
        JsonObject[] current = currentShift(s.mine("assignments", req), now);
        JsonObject item = new JsonObject();
        if (current != null) {
            JsonObject a = current[0], shift = current[1];
            item = obj("ID", str(a, "ID"), "FullStartUTC", str(shift, "start"), "FullEndUTC", str(shift, "end"),
                    "Title", str(a, "Title"), "Description", str(a, "Description"), "Lat", str(a, "Lat"),
                    "Lng", str(a, "Lng"), "Address", str(a, "Address"), "Company", str(a, "Company"),
                    "status", str(shift, "status"), "showClientName", flag(a, "showClientName"),
                    "showPayRate", flag(a, "showPayRate"), "PayRate", str(a, "PayRate"), "Currency", str(a, "Currency"),
                    "billingType", str(a, "billingType"), "action", str(shift, "action"),
                    "lastCheck", str(shift, "lastCheck").isEmpty() ? str(shift, "start") : str(shift, "lastCheck"),
                    "requiredPictureCheckIn", str(a, "requiredPictureCheckIn"),
                    "requiredPictureCheckOut", str(a, "requiredPictureCheckOut"),
                    "timeCaptureEnabled", str(a, "timeCaptureEnabled"));
        }
        item.addProperty("isShowingLocationAlert", req.user.has("isShowingLocationAlert")
                ? req.user.get("isShowingLocationAlert").getAsInt() : 0);
        item.addProperty("timeUTC", utc(now));
        JsonArray list = new JsonArray();
        list.add(item);
        return json(200, list);
    }

    private static String flag(JsonObject o, String key) {
        return !o.has(key) || o.get(key).getAsBoolean() ? "1" : "0";
    }

    /**
     * The check state machine: CHECKIN WORKING starts the shift; CHECKIN of BREAK/ONCALL/TRAVELLING while
     * working changes the status; CHECKOUT of that status returns to WORKING; CHECKOUT WORKING ends the work
     * (CHECKIN again before the shift end, NO_ACTION after). Anything else is refused with the
     * "Imposible execute action" description the dashboard tests for.
     */
    private Res check(Req req, boolean checkIn) {
        String status = req.p("status", "WORKING");
        if (!STATES.contains(status)) {
            throw error(400, "Unknown status: " + status);
        }
        long time = req.p("time") != null ? parseLocal(req.p("time")) : System.currentTimeMillis();
        List<JsonObject> assignment = new ArrayList<>();
        for (JsonObject a : s.mine("assignments", req)) {
            if (str(a, "ID").equals(req.require("assignID"))) {
                assignment.add(a);
            }
        }
        if (assignment.isEmpty()) {
            throw error(404, "Unknown assignment: " + req.p("assignID"));
        }
        JsonObject[] current = currentShift(assignment, time);
        if (current == null) {
            throw refused("there is no shift to check");
        }
        JsonObject shift = current[1];
        String action = str(shift, "action"), state = str(shift, "status");
        if (checkIn) {
            if (action.equals("CHECKIN")) {
                if (time < parseUtc(str(shift, "start")) - THREE_HOURS) {
                    throw refused("the shift starts in more than 3 hours");
                }
            } else if (!state.equals("WORKING") || status.equals("WORKING")) {
                throw refused("already checked in");
            }
            shift.addProperty("action", "CHECKOUT");
            shift.addProperty("status", status);
        } else {
            if (!action.equals("CHECKOUT") || !state.equals(status)) {
                throw refused("not checked in as " + status);
            }
            if (status.equals("WORKING")) {
                shift.addProperty("action", time < parseUtc(str(shift, "end")) ? "CHECKIN" : "NO_ACTION");
            } else {
                shift.addProperty("status", "WORKING");
            }
        }
        shift.addProperty("lastCheck", utc(time));
        if (!shift.has("checks")) {
            shift.add("checks", new JsonArray());
        }
        byte[] picture = req.files.get("usercheck");
        shift.getAsJsonArray("checks").add(obj("type", checkIn ? "CHECKIN" : "CHECKOUT", "status", status,
                "time", utc(time), "lat", req.p("lat", "0.0"), "lng", req.p("lng", "0.0"),
                "accuracy", req.p("accuracy", "0.0"),
                "isLocationPermissionsAccepted", req.p("isLocationPermissionsAccepted", "false"),
                "pictureBytes", picture == null ? 0 : picture.length));
        return json(200, obj("results", obj("action", str(shift, "action"), "status", str(shift, "status"))));
    }

    private static ApiError refused(String why) {
        return new ApiError(400, obj("error", "In service", "error_description", "Imposible execute action: " + why));
    }
    // endregion

    // region Assignments

    /**
     * With from_date/to_date (UTC 'Z'): one item per shift starting in the range. Without: one item per
     * assignment (its next unfinished shift, else its last one), for the assignment picker.
     */
    private Res assignments(Req req) {
        long from = req.p("from_date") == null ? Long.MIN_VALUE : parseIso(req.p("from_date"));
        long to = req.p("to_date") == null ? Long.MAX_VALUE : parseIso(req.p("to_date"));
        boolean ranged = req.p("from_date") != null || req.p("to_date") != null;
        long now = System.currentTimeMillis();
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject a : s.mine("assignments", req)) {
            List<JsonObject> shifts = new ArrayList<>();
            a.getAsJsonArray("shifts").forEach(e -> shifts.add(e.getAsJsonObject()));
            shifts.sort(Comparator.comparing(x -> str(x, "start")));
            JsonObject pick = null;
            for (JsonObject shift : shifts) {
                long start = parseUtc(str(shift, "start"));
                if (ranged && start >= from && start <= to) {
                    items.add(item(a, shift));
                } else if (!ranged && (pick == null || parseUtc(str(pick, "end")) < now)) {
                    pick = shift;
                }
            }
            if (pick != null) {
                items.add(item(a, pick));
            }
        }
        items.sort(Comparator.comparing(x -> str(x, "FullStartUTC")));
        JsonArray list = new JsonArray();
        items.forEach(list::add);
        return json(200, list);
    }

    private static JsonObject item(JsonObject a, JsonObject shift) {
        return obj("ID", str(a, "ID"), "FullStartUTC", str(shift, "start"), "FullEndUTC", str(shift, "end"),
                "Title", str(a, "Title"), "Description", str(a, "Description"), "Lat", str(a, "Lat"),
                "Lng", str(a, "Lng"), "Address", str(a, "Address"), "Company", str(a, "Company"),
                "status", str(shift, "status"), "PayRate", str(a, "PayRate"), "Currency", str(a, "Currency"),
                "requiredPictureCheckIn", str(a, "requiredPictureCheckIn"),
                "requiredPictureCheckOut", str(a, "requiredPictureCheckOut"),
                "show_pay_rate", !a.has("showPayRate") || a.get("showPayRate").getAsBoolean(),
                "show_client_name", !a.has("showClientName") || a.get("showClientName").getAsBoolean(),
                "show_location", !a.has("showLocation") || a.get("showLocation").getAsBoolean(),
                "billingType", str(a, "billingType"));
    }

    /**
     * Adds worker-reported shifts (local times in the given zone) to an assignment (assignID), or to a new
     * one (jobTitle, agName, agEmail). Answers {"code":200|400,"message":..}.
     */
    private Res addNewShift(Req req) {
        ZoneId zone;
        JsonArray shifts;
        try {
            zone = ZoneId.of(req.require("timezone"));
            shifts = JsonParser.parseString(req.require("shifts")).getAsJsonArray();
        } catch (Exception e) {
            return json(200, obj("code", 400, "message", "timezone and shifts are required"));
        }
        String zoneId = java.util.TimeZone.getTimeZone(zone).getID();
        List<long[]> times = new ArrayList<>();
        for (JsonElement e : shifts) {
            JsonObject shift = e.getAsJsonObject();
            long start = parse(SPACED, zoneId, str(shift, "start")), end = parse(SPACED, zoneId, str(shift, "end"));
            if (end <= start) {
                return json(200, obj("code", 400, "message", "A shift must end after it starts"));
            }
            for (JsonObject a : s.mine("assignments", req)) {
                for (JsonElement old : a.getAsJsonArray("shifts")) {
                    if (parseUtc(str(old.getAsJsonObject(), "start")) < end && parseUtc(str(old.getAsJsonObject(), "end")) > start) {
                        return json(200, obj("code", 400, "message", "The shift overlaps another shift"));
                    }
                }
            }
            times.add(new long[]{start, end});
        }
        if (times.isEmpty()) {
            return json(200, obj("code", 400, "message", "No shifts given"));
        }
        JsonObject assignment = null;
        if (req.p("assignID") != null) {
            for (JsonObject a : s.mine("assignments", req)) {
                if (str(a, "ID").equals(req.p("assignID"))) {
                    assignment = a;
                }
            }
            if (assignment == null) {
                return json(200, obj("code", 400, "message", "Unknown assignment: " + req.p("assignID")));
            }
        } else {
            if (req.p("jobTitle", "").isEmpty() || req.p("agName", "").isEmpty()) {
                return json(200, obj("code", 400, "message", "jobTitle and agName are required"));
            }
            long id = 7000;
            for (JsonElement e : s.array("assignments")) {
                id = Math.max(id, e.getAsJsonObject().get("ID").getAsLong());
            }
            assignment = obj("ID", String.valueOf(id + 1), "username", str(req.user, "username"),
                    "Title", req.p("jobTitle"), "Description", "", "Lat", "0", "Lng", "0", "Address", "",
                    "Company", req.p("agName"), "agencyEmail", req.p("agEmail", ""), "PayRate", "0", "Currency", "",
                    "billingType", "HOURLY", "requiredPictureCheckIn", "0", "requiredPictureCheckOut", "0",
                    "timeCaptureEnabled", "1", "selfReported", true, "shifts", new JsonArray());
            s.array("assignments").add(assignment);
        }
        JsonArray list = assignment.getAsJsonArray("shifts");
        for (long[] t : times) {
            list.add(obj("id", str(assignment, "ID") + "-" + (list.size() + 1), "start", utc(t[0]), "end", utc(t[1]),
                    "action", "CHECKIN", "status", "WORKING", "lastCheck", "", "checks", new JsonArray()));
        }
        return json(200, obj("code", 200, "message", times.size() + " shift(s) added"));
    }
    // endregion

    // region Availability

    private JsonObject availability(Req req) {
        List<JsonObject> mine = s.mine("availability", req);
        if (!mine.isEmpty()) {
            return mine.get(0);
        }
        JsonObject record = obj("username", str(req.user, "username"), "exceptions", new JsonArray());
        s.array("availability").add(record);
        return record;
    }

    /** The stored pattern and the exceptions overlapping start..end (UTC 'Z'); GET or POST. */
    private Res getAvailability(Req req) {
        JsonObject record = availability(req);
        long from = req.p("start") == null ? Long.MIN_VALUE : parseIso(req.p("start"));
        long to = req.p("end") == null ? Long.MAX_VALUE : parseIso(req.p("end"));
        JsonObject results = new JsonObject();
        for (String key : new String[]{"timezone", "sourceDate", "repeatPattern"}) {
            if (record.has(key)) {
                results.add(key, record.get(key));
            }
        }
        JsonArray exceptions = new JsonArray();
        for (JsonElement e : record.getAsJsonArray("exceptions")) {
            JsonObject x = e.getAsJsonObject();
            if (parseIso(str(x, "start")) <= to && parseIso(str(x, "end")) >= from) {
                exceptions.add(x);
            }
        }
        results.add("exceptions", exceptions);
        return data(results);
    }

    /** Raw JSON body; stores the pattern and replaces the exceptions inside startDate..endDate. */
    private Res setAvailability(Req req) {
        if (req.json == null || !req.json.isJsonObject()) {
            throw error(400, "A JSON body is required");
        }
        JsonObject body = req.json.getAsJsonObject();
        long from = parseIso(str(body, "startDate")), to = parseIso(str(body, "endDate"));
        if (body.has("repeatPattern")) {
            for (String day : body.getAsJsonObject("repeatPattern").keySet()) {
                if (!DAYS.contains(day)) {
                    throw error(400, "Unknown day: " + day);
                }
                for (JsonElement range : body.getAsJsonObject("repeatPattern").getAsJsonArray(day)) {
                    for (String key : new String[]{"start", "end"}) {
                        parse("HH:mm:ss", "UTC", str(range.getAsJsonObject(), key));
                    }
                }
            }
        }
        JsonArray incoming = body.has("exceptions") ? body.getAsJsonArray("exceptions") : new JsonArray();
        for (JsonElement e : incoming) {
            JsonObject x = e.getAsJsonObject();
            if (parseIso(str(x, "end")) < parseIso(str(x, "start")) || !x.has("available")) {
                throw error(400, "Bad exception: " + x);
            }
        }
        JsonObject record = availability(req);
        for (String key : new String[]{"timezone", "sourceDate", "repeatPattern"}) {
            if (body.has(key)) {
                record.add(key, body.get(key));
            }
        }
        for (Iterator<JsonElement> it = record.getAsJsonArray("exceptions").iterator(); it.hasNext(); ) {
            JsonObject x = it.next().getAsJsonObject();
            if (parseIso(str(x, "start")) <= to && parseIso(str(x, "end")) >= from) {
                it.remove();
            }
        }
        record.getAsJsonArray("exceptions").addAll(incoming);
        return getAvailability(req);
    }
    // endregion
}
