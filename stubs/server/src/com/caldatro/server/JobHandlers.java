/*
 * Stands in for the jobs side of the app's backend (part of the replacement server, see ReplacementServer):
 * the worker's jobs by section, job details, opening search with filters and paging, categories, job types
 * and the optional ones the worker picks, and the job feed calls.
 */
package com.caldatro.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import static com.caldatro.server.ReplacementServer.*;

final class JobHandlers {

    private static final String[] SECTIONS = {"actionRequired", "awaitingResponse", "history"};
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        KINDS.put("adverts", "advert");
        KINDS.put("offers", "offer");
        KINDS.put("assignments", "assignment");
        KINDS.put("applications", "application");
    }

    private final ReplacementServer s;

    JobHandlers(ReplacementServer server) {
        this.s = server;
    }

    void register() {
        s.route("api/mobile/jobs", true, this::myJobs);
        s.route("api/mobile/openings", true, this::openings);
        s.route("api/mobile/openings/categories", true, this::categories);
        s.route("api/mobile/jobTypes", true, this::jobTypes);
        s.route("api/mobile/optionalJobTypes", true, this::optionalJobTypes);
        s.routePrefix("api/mobile/", true, this::detail);
        s.route("public/getJobFeed", false, req -> json(200, obj("results", feed(null))));
        s.route("api/getJobFeedAuthenticated", true, req -> json(200, obj("results", feed(req))));
        s.route("api/applyJobFeed", true, this::apply);
        s.route("api/removeJobFromFeed", true, req -> {
            JsonObject opening = opening(jobId(req));
            addId(req.user, "feedRemoved", opening.get("id").getAsLong());
            return json(200, obj("results", true));
        });
        s.route("api/getMyApplications", true, req -> {
            JsonArray list = new JsonArray();
            for (JsonObject mine : s.mine("myJobs", req)) {
                if (str(mine, "job_instance").equals("application")) {
                    list.add(job(mine));
                }
            }
            return json(200, obj("results", list));
        });
        s.route("api/radiusAlert", true, req -> {
            req.user.addProperty("radiusAlert", Integer.parseInt(req.require("radius")));
            return json(200, obj("results", true));
        });
    }

    // region Job objects

    private JsonObject opening(String id) {
        JsonObject opening = s.findBy("openings", "id", id);
        if (opening == null) {
            throw error(404, "No such job: " + id);
        }
        return opening;
    }

    /** The job object the app reads (model/JobModel): the opening's fields, its agency and job type names. */
    private JsonObject job(JsonObject record) {
        JsonObject opening = record.has("opening_id") ? opening(str(record, "opening_id")) : record;
        JsonObject job = new JsonObject();
        for (Map.Entry<String, JsonElement> e : opening.entrySet()) {
            if (!e.getValue().isJsonNull() && !e.getKey().equals("category") && !e.getKey().equals("job_type_id")) {
                job.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        JsonObject agency = s.findBy("agencies", "id", str(opening, "agency_id"));
        job.addProperty("agency_name", str(agency, "name"));
        String type = jobTypeValue(agency, str(opening, "job_type_id"));
        if (!type.isEmpty()) {
            job.addProperty("job_type_value", type);
        }
        job.addProperty("job_instance", record == opening ? "opening" : str(record, "job_instance"));
        job.addProperty("status", str(record, "status"));
        if (record != opening) {
            job.addProperty("id", record.get("id").getAsLong());
            job.addProperty("is_read", record.has("is_read") && record.get("is_read").getAsBoolean());
        }
        return job;
    }

    private static String jobTypeValue(JsonObject agency, String id) {
        if (agency != null && agency.has("jobTypes")) {
            for (JsonElement t : agency.getAsJsonArray("jobTypes")) {
                if (str(t.getAsJsonObject(), "id").equals(id)) {
                    return str(t.getAsJsonObject(), "value");
                }
            }
        }
        return "";
    }

    /** Where a worker's job shows: waiting for the worker, waiting for the agency, or done. */
    static String section(String instance, String status) {
        switch (status) {
            case "":
                return instance.equals("application") ? "awaitingResponse" : "actionRequired";
            case "CWAIT":
            case "UNCONFIRMED":
                return "actionRequired";
            case "APPLIED":
                return "awaitingResponse";
            case "CONFIRMED":
                return instance.equals("assignment") ? "history" : "awaitingResponse";
            default:
                return "history";
        }
    }

    private boolean open(JsonObject opening) {
        String expire = str(opening, "expire_date");
        return expire.isEmpty() || parseUtc(expire) > System.currentTimeMillis();
    }
    // endregion

    // region My jobs and details

    /** Without section: up to 5 of each section plus the counts; with section: one page of it. */
    private Res myJobs(Req req) {
        Map<String, JsonArray> bySection = new HashMap<>();
        for (String section : SECTIONS) {
            bySection.put(section, new JsonArray());
        }
        for (JsonObject mine : s.mine("myJobs", req)) {
            bySection.get(section(str(mine, "job_instance"), str(mine, "status"))).add(job(mine));
        }
        String only = req.p("section");
        if (only != null && !bySection.containsKey(only)) {
            throw error(400, "Unknown section: " + only);
        }
        int offset = Integer.parseInt(req.p("offset", "0")), limit = Integer.parseInt(req.p("limit", "5"));
        JsonObject hits = new JsonObject(), count = new JsonObject();
        for (String section : SECTIONS) {
            if (only == null || only.equals(section)) {
                hits.add(section, page(bySection.get(section), offset, limit));
                count.addProperty(section, bySection.get(section).size());
            }
        }
        return data(obj("hits", hits, "count", count));
    }

    private static JsonArray page(JsonArray all, int offset, int limit) {
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, offset); i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** api/mobile/{adverts|offers|assignments|applications|openings}/{id}; read=true marks it read. */
    private Res detail(Req req) {
        String[] parts = req.path.substring("api/mobile/".length()).split("/");
        if (parts.length != 2 || !parts[1].matches("\\d+")) {
            throw error(404, "No such endpoint: " + req.path);
        }
        if (parts[0].equals("openings")) {
            JsonObject job = job(opening(parts[1]));
            job.addProperty("uses_job_types", usesJobTypes());
            return data(job);
        }
        String kind = KINDS.get(parts[0]);
        for (JsonObject mine : s.mine("myJobs", req)) {
            if (str(mine, "id").equals(parts[1]) && str(mine, "job_instance").equals(kind)) {
                JsonObject job = job(mine);
                if (req.p("agencyid") != null && !req.p("agencyid").equals(str(job, "agency_id"))) {
                    throw error(404, "The job does not belong to agency " + req.p("agencyid"));
                }
                if ("true".equals(req.p("read"))) {
                    mine.addProperty("is_read", true);
                    job.addProperty("is_read", true);
                }
                return data(job);
            }
        }
        throw error(404, "No such job: " + req.path);
    }
    // endregion

    // region Openings search

    /**
     * GET: search (filtering[], categories[], jobtypes[], radius+lat+lng, from, to, startTime, endTime, limit, offset);
     * without jobtypes[], the worker's own job types. POST {"id"}: one opening.
     */
    private Res openings(Req req) {
        if (req.json != null && req.json.isJsonObject() && req.json.getAsJsonObject().has("id")) {
            JsonObject job = job(opening(req.json.getAsJsonObject().get("id").getAsString()));
            job.addProperty("uses_job_types", usesJobTypes());
            return data(job);
        }
        List<String> words = new ArrayList<>(), categories = nonEmpty(req.all("categories[]")), types = nonEmpty(req.all("jobtypes[]"));
        if (types.isEmpty()) {
            types = workerJobTypes(req);
        }
        for (String w : req.all("filtering[]")) {
            for (String word : w.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word.toLowerCase(Locale.ROOT));
                }
            }
        }
        double radius = req.p("radius") == null ? -1 : Double.parseDouble(req.p("radius"));
        boolean near = radius > 0 && req.p("lat") != null && req.p("lng") != null && !req.p("lat").equals("null");
        long from = req.p("from") == null ? Long.MIN_VALUE : parse("yyyy-MM-dd", null, req.p("from"));
        long to = req.p("to") == null ? Long.MAX_VALUE : parse("yyyy-MM-dd", null, req.p("to")) + 86399999L;
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : s.array("openings")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject agency = s.findBy("agencies", "id", str(o, "agency_id"));
            String text = String.join(" ", str(o, "title"), str(o, "job_description"), str(o, "client_name"),
                    str(agency, "name"), str(o, "category"), jobTypeValue(agency, str(o, "job_type_id")),
                    str(o, "limited_address"), str(o, "full_address")).toLowerCase(Locale.ROOT);
            long start = parseUtc(str(o, "start_date")), finish = parseUtc(str(o, "finish_date"));
            boolean match = open(o) && words.stream().allMatch(text::contains)
                    && (categories.isEmpty() || categories.contains(str(o, "category")))
                    && (types.isEmpty() || types.contains(str(o, "job_type_id")))
                    && finish >= from && start <= to
                    && (req.p("startTime") == null && req.p("endTime") == null || clock(finish).compareTo(clock(start)) > 0
                    && clock(start).compareTo(req.p("startTime", "00:00")) >= 0 && clock(finish).compareTo(req.p("endTime", "23:59")) <= 0)
                    && (!near || km(o.get("lat").getAsDouble(), o.get("lng").getAsDouble(),
                    Double.parseDouble(req.p("lat")), Double.parseDouble(req.p("lng"))) <= radius);
            if (match) {
                hits.add(o);
            }
        }
        hits.sort((a, b) -> str(a, "start_date").compareTo(str(b, "start_date")));
        JsonArray all = new JsonArray();
        hits.forEach(o -> all.add(job(o)));
        JsonArray page = page(all, Integer.parseInt(req.p("offset", "0")), Integer.parseInt(req.p("limit", "20")));
        return data(obj("hits", page, "total", all.size(), "uses_job_types", usesJobTypes()));
    }

    private static List<String> nonEmpty(List<String> values) {
        List<String> list = new ArrayList<>();
        for (String v : values) {
            if (!v.trim().isEmpty()) {
                list.add(v.trim());
            }
        }
        return list;
    }

    /** "HH:mm" of the instant in the server's zone (the app sends local dates and times); jobs over midnight fit no time window. */
    private static String clock(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private boolean usesJobTypes() {
        for (JsonElement a : s.array("agencies")) {
            if (a.getAsJsonObject().has("jobTypes") && a.getAsJsonObject().getAsJsonArray("jobTypes").size() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The category names of open openings, sorted, one page; an empty page ends the paging. */
    private Res categories(Req req) {
        TreeSet<String> names = new TreeSet<>();
        for (JsonElement e : s.array("openings")) {
            if (open(e.getAsJsonObject()) && !str(e.getAsJsonObject(), "category").isEmpty()) {
                names.add(str(e.getAsJsonObject(), "category"));
            }
        }
        JsonArray all = new JsonArray();
        names.forEach(all::add);
        return data(obj("hits", page(all, Integer.parseInt(req.p("offset", "0")), Integer.parseInt(req.p("limit", "999")))));
    }
    // endregion

    // region Job types

    /** The agencies of the worker's consents, each with its job types. */
    private List<JsonObject> workerAgencies(Req req) {
        List<JsonObject> agencies = new ArrayList<>();
        for (JsonObject consent : s.mine("consents", req)) {
            JsonObject agency = s.findBy("agencies", "id", str(consent, "agencyId"));
            if (agency != null) {
                agencies.add(agency);
            }
        }
        return agencies;
    }

    private static JsonArray jobTypesOf(JsonObject agency) {
        return agency.has("jobTypes") ? agency.getAsJsonArray("jobTypes") : new JsonArray();
    }

    private static String linkedAs(JsonObject user, long id) {
        return has(user, "coreJobTypes", id) ? "core" : has(user, "optionalJobTypes", id) ? "optional" : null;
    }

    /** Per agency of the worker: its job types, linkedAs "core", "optional" (the worker's pick) or null. */
    private Res jobTypes(Req req) {
        JsonArray list = new JsonArray();
        for (JsonObject agency : workerAgencies(req)) {
            JsonArray types = new JsonArray();
            for (JsonElement t : jobTypesOf(agency)) {
                JsonObject type = t.getAsJsonObject();
                long id = type.get("id").getAsLong();
                types.add(obj("id", id, "value", str(type, "value"), "linkedAs", linkedAs(req.user, id)));
            }
            list.add(obj("agency", str(agency, "id"), "agencyName", str(agency, "name"), "jobTypes", types));
        }
        return data(list);
    }

    /** The ids of the worker's core and optional job types in its agencies, the set the app sends once it holds them. */
    private List<String> workerJobTypes(Req req) {
        List<String> ids = new ArrayList<>();
        for (JsonObject agency : workerAgencies(req)) {
            for (JsonElement t : jobTypesOf(agency)) {
                long id = t.getAsJsonObject().get("id").getAsLong();
                if (linkedAs(req.user, id) != null) {
                    ids.add(String.valueOf(id));
                }
            }
        }
        return ids;
    }

    /** JSON {"jobtypes":[ids]} (or the array as a string): the worker's optional job types from now on. */
    private Res optionalJobTypes(Req req) {
        if (req.json == null || !req.json.isJsonObject() || !req.json.getAsJsonObject().has("jobtypes")) {
            throw error(400, "Expected JSON {\"jobtypes\":[..]}");
        }
        JsonElement value = req.json.getAsJsonObject().get("jobtypes");
        JsonArray ids = value.isJsonArray() ? value.getAsJsonArray() : JsonParser.parseString(value.getAsString()).getAsJsonArray();
        List<Long> known = new ArrayList<>();
        for (JsonObject agency : workerAgencies(req)) {
            jobTypesOf(agency).forEach(t -> known.add(t.getAsJsonObject().get("id").getAsLong()));
        }
        JsonArray picked = new JsonArray();
        for (JsonElement id : ids) {
            long n = id.getAsLong();
            if (!known.contains(n)) {
                throw error(400, "Unknown job type: " + n);
            }
            if (has(req.user, "coreJobTypes", n)) {
                throw error(400, "Job type " + n + " is core and can't be changed");
            }
            picked.add(n);
        }
        req.user.add("optionalJobTypes", picked);
        return data(obj("jobtypes", picked));
    }

    private static boolean has(JsonObject user, String key, long id) {
        if (user.has(key)) {
            for (JsonElement e : user.getAsJsonArray(key)) {
                if (e.getAsLong() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void addId(JsonObject user, String key, long id) {
        if (!user.has(key)) {
            user.add(key, new JsonArray());
        }
        if (!has(user, key, id)) {
            user.getAsJsonArray(key).add(id);
        }
    }
    // endregion

    // region Job feed

    private static String jobId(Req req) {
        String id = req.p("jobID", req.p("jobId", req.p("id")));
        if (id == null) {
            throw error(400, "Missing parameter: jobID");
        }
        return id;
    }

    /** Open openings, less (for a worker) the ones removed from the feed or applied to. */
    private JsonArray feed(Req req) {
        JsonArray list = new JsonArray();
        for (JsonElement e : s.array("openings")) {
            JsonObject o = e.getAsJsonObject();
            long id = o.get("id").getAsLong();
            if (open(o) && (req == null || (!has(req.user, "feedRemoved", id) && applicationFor(req, id) == null))) {
                list.add(job(o));
            }
        }
        return list;
    }

    private JsonObject applicationFor(Req req, long openingId) {
        for (JsonObject mine : s.mine("myJobs", req)) {
            if (str(mine, "job_instance").equals("application") && str(mine, "opening_id").equals(String.valueOf(openingId))) {
                return mine;
            }
        }
        return null;
    }

    private Res apply(Req req) {
        JsonObject opening = opening(jobId(req));
        if (!open(opening)) {
            throw error(400, "This job is no longer open");
        }
        if (applicationFor(req, opening.get("id").getAsLong()) != null) {
            throw error(400, "You have already applied to this job");
        }
        long id = 500;
        for (JsonElement e : s.array("myJobs")) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsLong());
        }
        s.array("myJobs").add(obj("id", id + 1, "username", str(req.user, "username"), "job_instance", "application",
                "opening_id", opening.get("id").getAsLong(), "status", "APPLIED", "is_read", true));
        return json(200, obj("results", obj("id", id + 1)));
    }
    // endregion
}
