/*
 * Stands in for the timesheet side of the app's backend (part of the replacement server, see
 * ReplacementServer): summary lists, approved pages, one timesheet's shifts and breaks, saving them, the
 * sign summary and the client's signature. Timesheet times are local "yyyy-MM-dd HH:mm:ss", as the app
 * sends and reads them.
 */
package com.caldatro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.caldatro.server.ReplacementServer.*;

final class TimesheetHandlers {

    private static final Pattern SHIFT_KEY = Pattern.compile("^shifts\\[(\\d+)]\\[(shiftID|in|out)]$");
    private static final Pattern BREAK_KEY =
            Pattern.compile("^shifts\\[(\\d+)]\\[statusShifts]\\[(\\d+)]\\[(shiftID|in|out|status)]$");

    private final ReplacementServer s;

    TimesheetHandlers(ReplacementServer server) {
        this.s = server;
    }

    void register() {
        s.route("api/getSummaryTimesheets", true, this::summary);
        s.route("api/getSentTimesheets", true, this::sent);
        s.route("api/getTimesheetProfile", true, req -> {
            JsonObject ts = timesheet(req);
            JsonArray results = new JsonArray();
            results.add(obj("timesheetID", str(ts, "timesheetID"), "shifts", ts.get("shifts")));
            return json(200, obj("results", results));
        });
        s.route("api/updateTimesheet", true, this::update);
        s.route("api/getSignTimesheetSummary", true, this::signSummary);
        s.route("api/signTimesheetRef", true, this::sign);
    }

    /** The user's timesheet named by timesheetRefID and agencyID, or 404. */
    private JsonObject timesheet(Req req) {
        for (JsonObject ts : s.mine("timesheets", req)) {
            if (str(ts, "timesheetID").equals(req.require("timesheetRefID"))
                    && str(ts, "agencyID").equals(req.require("agencyID"))) {
                return ts;
            }
        }
        throw error(404, "No such timesheet: " + req.p("timesheetRefID"));
    }

    private List<JsonObject> inState(Req req, String state) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject ts : s.mine("timesheets", req)) {
            if (str(ts, "state").equals(state)) {
                list.add(ts);
            }
        }
        list.sort((a, b) -> str(b, "date").compareTo(str(a, "date")));
        return list;
    }

    private Res summary(Req req) {
        return json(200, obj("results", obj("newTimesheet", items(inState(req, "NEW")),
                "pendingTimesheet", items(inState(req, "PENDING")))));
    }

    /** The approved ("SENT") timesheets, one page (page is 0-based). */
    private Res sent(Req req) {
        int page = Integer.parseInt(req.p("page", "0")), size = Integer.parseInt(req.p("pageSize", "10"));
        List<JsonObject> all = inState(req, "SENT");
        List<JsonObject> slice = all.subList(Math.min(all.size(), page * size), Math.min(all.size(), (page + 1) * size));
        return json(200, obj("results", obj("sentTimesheet", items(slice), "sentTimesheetCount", slice.size())));
    }

    private static JsonArray items(List<JsonObject> timesheets) {
        JsonArray list = new JsonArray();
        for (JsonObject ts : timesheets) {
            double[] hours = hours(ts);
            list.add(obj("timesheetID", str(ts, "timesheetID"), "agencyID", str(ts, "agencyID"),
                    "assignmentName", str(ts, "assignmentName"), "clientName", str(ts, "clientName"),
                    "currency", str(ts, "currency"), "payrate", str(ts, "payrate"), "billingType", str(ts, "billingType"),
                    "workerName", str(ts, "workerName"), "date", str(ts, "date"),
                    "totalHours", round(hours[0]), "totalHoursBreak", round(hours[1]), "totalHoursWorked", round(hours[0] - hours[1]),
                    "editable", str(ts, "editable"), "clientApproved", str(ts, "clientApproved"),
                    "approveBySignature", str(ts, "approveBySignature")));
        }
        return list;
    }

    /** {total, break} hours over the timesheet's shifts and their breaks. */
    private static double[] hours(JsonObject ts) {
        double total = 0, breaks = 0;
        for (JsonElement e : ts.getAsJsonArray("shifts")) {
            JsonObject shift = e.getAsJsonObject();
            total += span(shift);
            for (JsonElement b : shift.getAsJsonArray("statusShifts")) {
                breaks += span(b.getAsJsonObject());
            }
        }
        return new double[]{total, breaks};
    }

    private static double span(JsonObject o) {
        return (parseLocal(str(o, "checkOut")) - parseLocal(str(o, "checkIn"))) / 3600000.0;
    }

    private static String round(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Replaces the shifts and breaks with the ones sent (shifts[i][shiftID|in|out],
     * shifts[i][statusShifts][j][shiftID|in|out|status]); ids starting with '-' are new and get numbers.
     */
    private Res update(Req req) {
        JsonObject ts = timesheet(req);
        if (!str(ts, "editable").equals("1")) {
            return updateResult(false, "This timesheet can no longer be edited");
        }
        Map<Integer, JsonObject> shifts = new TreeMap<>();
        Map<Integer, Map<Integer, JsonObject>> breaks = new TreeMap<>();
        for (Map.Entry<String, List<String>> param : req.params.entrySet()) {
            Matcher m = SHIFT_KEY.matcher(param.getKey());
            Matcher b = BREAK_KEY.matcher(param.getKey());
            if (m.matches()) {
                shifts.computeIfAbsent(Integer.valueOf(m.group(1)), k -> new JsonObject())
                        .addProperty(m.group(2), param.getValue().get(0));
            } else if (b.matches()) {
                breaks.computeIfAbsent(Integer.valueOf(b.group(1)), k -> new TreeMap<>())
                        .computeIfAbsent(Integer.valueOf(b.group(2)), k -> new JsonObject())
                        .addProperty(b.group(3), param.getValue().get(0));
            }
        }
        long nextId = 0;
        for (JsonElement e : ts.getAsJsonArray("shifts")) {
            nextId = Math.max(nextId, Long.parseLong(str(e.getAsJsonObject(), "shiftID")));
            for (JsonElement b : e.getAsJsonObject().getAsJsonArray("statusShifts")) {
                nextId = Math.max(nextId, Long.parseLong(str(b.getAsJsonObject(), "shiftID")));
            }
        }
        JsonArray saved = new JsonArray();
        for (Map.Entry<Integer, JsonObject> entry : shifts.entrySet()) {
            JsonObject sent = entry.getValue();
            long in = parseLocal(str(sent, "in")), out = parseLocal(str(sent, "out"));
            if (out <= in) {
                return updateResult(false, "A shift must end after it starts");
            }
            String id = str(sent, "shiftID");
            JsonObject shift = obj("shiftID", id.isEmpty() || id.startsWith("-") ? String.valueOf(++nextId) : id,
                    "checkIn", local(in), "checkOut", local(out), "statusShifts", new JsonArray());
            for (JsonObject br : breaks.getOrDefault(entry.getKey(), new TreeMap<>()).values()) {
                long bin = parseLocal(str(br, "in")), bout = parseLocal(str(br, "out"));
                if (bout <= bin || bin < in || bout > out) {
                    return updateResult(false, "A break must lie inside its shift");
                }
                String bid = str(br, "shiftID");
                shift.getAsJsonArray("statusShifts").add(obj("shiftID",
                        bid.isEmpty() || bid.startsWith("-") ? String.valueOf(++nextId) : bid,
                        "checkIn", local(bin), "checkOut", local(bout), "status", str(br, "status").isEmpty() ? "BREAK" : str(br, "status")));
            }
            saved.add(shift);
        }
        ts.add("shifts", saved);
        return updateResult(true, "");
    }

    private static Res updateResult(boolean result, String errorData) {
        return json(200, obj("results", obj("result", result, "errorData", errorData)));
    }

    private Res signSummary(Req req) {
        JsonObject ts = timesheet(req);
        JsonArray summary = new JsonArray();
        for (JsonElement e : ts.getAsJsonArray("shifts")) {
            JsonObject shift = e.getAsJsonObject();
            double worked = span(shift);
            for (JsonElement b : shift.getAsJsonArray("statusShifts")) {
                worked -= span(b.getAsJsonObject());
            }
            summary.add(obj("checkin", str(shift, "checkIn"), "checkout", str(shift, "checkOut"),
                    "hours", Math.round(worked * 100) / 100.0));
        }
        return json(200, obj("results", obj("shiftSummary", summary, "timesheetRefID", str(ts, "timesheetID"),
                "agencyID", str(ts, "agencyID"), "approverList", ts.has("approvers") ? ts.get("approvers") : new JsonArray())));
    }

    /** The client's signature (multipart part "signature") approves the timesheet: it moves to pending. */
    private Res sign(Req req) {
        JsonObject ts = timesheet(req);
        byte[] signature = req.files.get("signature");
        if (signature == null || signature.length < 3 || (signature[0] & 0xff) != 0xff || (signature[1] & 0xff) != 0xd8) {
            throw error(400, "A JPEG signature is required in part signature");
        }
        if (str(ts, "clientApproved").equals("1")) {
            throw error(400, "This timesheet is already signed");
        }
        JsonObject approver = null;
        for (JsonElement e : ts.has("approvers") ? ts.getAsJsonArray("approvers") : new JsonArray()) {
            if (str(e.getAsJsonObject(), "approverID").equals(req.require("approverID"))) {
                approver = e.getAsJsonObject();
            }
        }
        if (approver == null) {
            throw error(400, "Unknown approver: " + req.p("approverID"));
        }
        ts.addProperty("clientApproved", "1");
        ts.addProperty("editable", "0");
        ts.addProperty("state", "PENDING");
        ts.add("signature", obj("approverID", str(approver, "approverID"), "approverType", req.p("approverType", ""),
                "bytes", signature.length, "time", utc(System.currentTimeMillis())));
        return json(200, obj("results", true));
    }
}
