/*
 * Stand-in for the app's server: the data part of the SO API (under /SO/api/, after SoApi has
 * checked the session), working on the tenant's data (Tenant). Served, as Network builds them:
 *   GET    Objects/<c>[/]?$filter=..&$select=..       [objects]
 *   GET    Objects/<c>/<key>                          object, or the text null when there is none
 *   POST   Objects/<c>                                creates (no Key) or updates (Key, a status only as its flow allows)
 *   DELETE Objects/<c>/<key>  (or the Key in the body) 204, no body
 *   GET    ObjectsEX/<c>[/]?$filter=..&$select=..&$LastRefreshTime=..   {ListOfObject, ServerLastRefreshTime}
 *   GET    ObjectsFromLC/<c>/?$LastRefreshTime=..&$select=..
 *              {ListOfObject, ListOfDeleteKey, ReturnAllData, ServerLastRefreshTime}: the objects of the
 *              engineer's list changed since then, the keys deleted (or gone from the list) since then;
 *              ReturnAllData when that time is before the server started, which remembers deletions
 *              only from then on: the list is then whole and the app replaces its copy with it
 *   GET    Schema/Collection/<c>/properties[?$filter=PropertyName eq '..' or ..]   [property descriptors]
 *   GET    Services/AllowedStatusFlowTransitions?collectionName=..&propertyName=..
 *              [{StatusTransitionType, SourceStatus, TargetStatuses}] from the status collection's
 *              NextStatuses / CanCreate / DefaultCreate
 *   POST   Services/Integration/ServiceOptimization/ExecuteMultipleOperations
 *              {Operations:[{Action, Object}], OneTransaction, ContinueOnError}
 *              -> {Operations:[{Action, Object:{ObjectReference:{@objectType, Key, Revision}}} or {Action, Error:{ErrorDescription}}]}
 *   POST   services/CenterLog?[Channel=METRIC]        logs or metrics: kept, printed; answers how many came
 *   POST   Services/ScheduleClient/Task/ScheduleUpdate, Services/ScheduleClient/Resource/ScheduleIdle
 *              kept and printed; answers {Received, ...}
 *   GET    Services/TimeZones?getServerTimeZone=..    {TimeZones:[{Name, GMTOffset, Description}]}
 *   POST   MobileApps/SubmitTimesheetApp/SubmitTimeSheet  {User, EngineerKey, StartDate, FinishDate, Submit,
 *              Activities:[{Key, StartDate}]}: the engineer's Timesheet_SO of those days submitted (created when
 *              there is none) or unsubmitted -> {ReturnCode: Success / UnsubmitSuccess / Failure, ResultMessage}
 * Refusals: 400 with {"ExceptionMessage", "InternalCode"} (the app reads the message of any error
 * status but 401, 403 and 404).
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DataApi {

    private final Tenant tenant;
    /** What the app sent to CenterLog, the METRIC channel and the schedule services, in order. */
    final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> metrics = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> scheduleRequests = new CopyOnWriteArrayList<>();

    DataApi(Tenant tenant) {
        this.tenant = tenant;
    }

    /** Answers the call if it is one of the data calls; false otherwise. */
    boolean handle(Call c, Directory.User u, String api) throws IOException {
        String[] p = api.replaceAll("/+$", "").split("/");
        String first = p[0].toLowerCase();
        try {
            switch (first) {
                case "objects":
                    if (p.length < 2) return false;
                    objects(c, p);
                    return true;
                case "objectsex":
                    if (p.length != 2 || !c.method.equals("GET")) return false;
                    objectsEx(c, p[1]);
                    return true;
                case "objectsfromlc":
                    if (p.length != 2 || !c.method.equals("GET")) return false;
                    objectsFromLc(c, u, p[1]);
                    return true;
                case "schema":
                    if (p.length != 4 || !p[1].equalsIgnoreCase("Collection") || !p[3].equalsIgnoreCase("properties")) return false;
                    schema(c, p[2]);
                    return true;
                case "services":
                    return services(c, u, api.replaceAll("/+$", "").substring(p[0].length() + 1));
                case "mobileapps":
                    if (!c.method.equals("POST") || !api.replaceAll("/+$", "").equalsIgnoreCase("MobileApps/SubmitTimesheetApp/SubmitTimeSheet")) return false;
                    submitTimeSheet(c, u);
                    return true;
                default:
                    return false;
            }
        } catch (Tenant.DataException e) {
            error(c, e.code, e.getMessage());
            return true;
        } catch (IllegalArgumentException | ClassCastException e) {
            error(c, Tenant.BAD_REQUEST, e.getMessage());
            return true;
        }
    }

    // ---- Objects ----

    private void objects(Call c, String[] p) throws IOException {
        String name = p[1];
        Integer key = p.length > 2 ? Integer.valueOf(p[2]) : null;
        Params q = new Params(c);
        switch (c.method) {
            case "GET":
                if (key != null) {
                    Map<String, Object> o = tenant.get(name, key);
                    if (o == null) {
                        c.note(name + " " + key + " does not exist").json(200, "null");
                    } else {
                        c.note(name + " " + key).json(200, Json.write(select(c, name, o, q.select())));
                    }
                } else {
                    List<Map<String, Object>> found = find(name, q.filter(), Long.MIN_VALUE);
                    c.note(found.size() + " " + name).json(200, Json.write(select(c, name, found, q.select())));
                }
                break;
            case "POST": {
                Map<String, Object> sent = Json.parseObject(c.body());
                Map<String, Object> o;
                if (sent.get("Key") instanceof Number && ((Number) sent.get("Key")).intValue() > 0) {
                    o = tenant.update(name, sent, true);
                    Server.log("  updated " + name + " " + o.get("Key") + " to revision " + o.get("Revision") + ": " + properties(sent));
                } else {
                    o = tenant.create(name, sent);
                    Server.log("  created " + name + " " + o.get("Key") + ": " + properties(sent));
                }
                c.note(name + " " + o.get("Key") + " revision " + o.get("Revision")).json(200, Json.write(o));
                break;
            }
            case "DELETE": {
                if (key == null) {
                    String body = c.body();
                    Map<String, Object> sent = body.isBlank() ? Map.of() : Json.parseObject(body);
                    key = tenant.keyOfSent(tenant.collection(name), sent);
                }
                tenant.delete(name, key);
                Server.log("  deleted " + name + " " + key);
                c.note(name + " " + key + " deleted").send(204, null, null);
                break;
            }
            default:
                error(c, Tenant.BAD_REQUEST, c.method + " is not served on Objects");
        }
    }

    private void objectsEx(Call c, String name) throws IOException {
        Params q = new Params(c);
        long now = tenant.now();
        long since = q.since();
        List<Map<String, Object>> found = find(name, q.filter(), since);
        c.note(found.size() + " " + name + (q.has("$lastrefreshtime") ? " changed since " + q.get("$lastrefreshtime") : ""));
        c.json(200, Json.write(Json.map("ListOfObject", select(c, name, found, q.select()),
                "ServerLastRefreshTime", Tenant.STAMP.format(Instant.ofEpochMilli(now)))));
    }

    private void objectsFromLc(Call c, Directory.User u, String name) throws IOException {
        Params q = new Params(c);
        if (!q.has("$lastrefreshtime")) throw new Tenant.DataException(Tenant.BAD_REQUEST, "$LastRefreshTime is required");
        long now = tenant.now();
        long since = q.since();
        Map<String, Object> engineer = tenant.engineer(u.principal);
        boolean all = since < tenant.loaded;
        List<Map<String, Object>> list = new ArrayList<>();
        Set<Integer> gone = new LinkedHashSet<>();
        synchronized (tenant) {
            Tenant.Collection col = tenant.collection(name);
            for (Tenant.Record r : col.objects.values()) {
                if (!all && r.modified < since) continue;
                if (tenant.inList(name, r.values, engineer)) list.add(tenant.get(name, ((Number) r.values.get("Key")).intValue()));
                else if (!all) gone.add(((Number) r.values.get("Key")).intValue());
            }
            if (!all) gone.addAll(tenant.deletedSince(name, since));
        }
        c.note(list.size() + " " + name + (all ? ", all data" : ", " + gone.size() + " deleted or left the list")
                + (engineer == null ? ", no engineer for " + u.principal : ""));
        c.json(200, Json.write(Json.map("ListOfObject", select(c, name, list, q.select()),
                "ListOfDeleteKey", new ArrayList<Object>(gone), "ReturnAllData", all,
                "ServerLastRefreshTime", Tenant.STAMP.format(Instant.ofEpochMilli(now)))));
    }

    private void schema(Call c, String name) throws IOException {
        Params q = new Params(c);
        List<Map<String, Object>> out = new ArrayList<>();
        Filter f = q.filter();
        if (f != null)
            for (String prop : f.properties)
                if (!List.of("CollectionName", "PropertyName", "PropertyType").contains(prop))
                    throw new Tenant.DataException(Tenant.UNKNOWN_PROPERTY, "A schema filter reads CollectionName, PropertyName and PropertyType, not " + prop);
        List<String> unknown = new ArrayList<>();
        for (Map<String, Object> d : tenant.schema(name))
            if (f == null || f.test(d, Map::get)) out.add(d);
        if (f != null) {   // names asked for that the collection lacks, for the log
            Matcher m = Pattern.compile("PropertyName eq '([^']*)'").matcher(f.text);
            while (m.find()) if (!tenant.collection(name).schema.containsKey(m.group(1))) unknown.add(m.group(1));
        }
        c.note(out.size() + " properties of " + name + (unknown.isEmpty() ? "" : ", not in the schema: " + unknown));
        c.json(200, Json.write(out));
    }

    /** The served objects of the collection that pass the filter and changed at or after the time. */
    private List<Map<String, Object>> find(String name, Filter f, long since) {
        Tenant.Collection col = tenant.collection(name);
        if (f != null) for (String prop : f.properties) col.prop(prop);
        return tenant.find(name, r -> r.modified >= since && (f == null || f.test(r.values, (values, path) -> tenant.read(col, values, path))));
    }

    /** Keeps @objectType, Key and the $select-ed properties; properties not in the schema are noted. */
    private Object select(Call c, String name, Object objects, List<String> props) {
        if (props == null) return objects;
        Tenant.Collection col = tenant.collection(name);
        List<String> unknown = new ArrayList<>();
        for (String prop : props) if (!col.schema.containsKey(prop)) unknown.add(prop);
        if (!unknown.isEmpty()) c.note("$select names what " + name + " lacks: " + unknown);
        if (objects instanceof Map) return selectOne(Tenant.map(objects), props);
        List<Object> out = new ArrayList<>();
        for (Object o : (List<?>) objects) out.add(selectOne(Tenant.map(o), props));
        return out;
    }

    private static Map<String, Object> selectOne(Map<String, Object> o, List<String> props) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("@objectType", o.get("@objectType"));
        out.put("Key", o.get("Key"));
        for (String prop : props) if (o.containsKey(prop)) out.put(prop, o.get(prop));
        return out;
    }

    // ---- Services ----

    private boolean services(Call c, Directory.User u, String service) throws IOException {
        switch (c.method + " " + service.toLowerCase()) {
            case "GET allowedstatusflowtransitions":
            case "POST allowedstatusflowtransitions":
                statusFlow(c);
                return true;
            case "POST integration/serviceoptimization/executemultipleoperations":
                multipleOperations(c, u);
                return true;
            case "POST centerlog":
                centerLog(c, u);
                return true;
            case "POST scheduleclient/task/scheduleupdate":
                schedule(c, u, "Task", "schedule update");
                return true;
            case "POST scheduleclient/resource/scheduleidle":
                schedule(c, u, "Engineer", "schedule idle resource");
                return true;
            case "GET timezones":
                timeZones(c);
                return true;
            default:
                return false;
        }
    }

    /** The transitions of a status property, read from its status collection's objects. */
    private void statusFlow(Call c) throws IOException {
        Map<String, String> q = new LinkedHashMap<>(c.query);
        if (c.method.equals("POST")) q.putAll(c.form());
        String name = q.get("collectionName"), property = q.get("propertyName");
        if (name == null || property == null) throw new Tenant.DataException(Tenant.BAD_REQUEST, "collectionName and propertyName are required");
        Tenant.Prop prop = tenant.collection(name).prop(property);
        if (!prop.type.equals("Key")) throw new Tenant.DataException(Tenant.BAD_VALUE, name + "." + property + " is not a status (key) property");
        List<Map<String, Object>> statuses = tenant.find(prop.relationTo, r -> true);
        Map<String, Map<String, Object>> byName = new LinkedHashMap<>();
        for (Map<String, Object> s : statuses) byName.put(String.valueOf(s.get("Name")), Json.map("Key", s.get("Key"), "Name", s.get("Name")));
        List<Object> out = new ArrayList<>();
        List<Object> canCreate = new ArrayList<>(), defaultCreate = new ArrayList<>();
        for (Map<String, Object> s : statuses) {
            Map<String, Object> self = byName.get(String.valueOf(s.get("Name")));
            if (Boolean.TRUE.equals(s.get("CanCreate"))) canCreate.add(self);
            if (Boolean.TRUE.equals(s.get("DefaultCreate"))) defaultCreate.add(self);
            if (!(s.get("NextStatuses") instanceof String)) continue;
            List<Object> targets = new ArrayList<>();
            for (String next : ((String) s.get("NextStatuses")).split(",")) {
                Map<String, Object> t = byName.get(next.trim());
                if (t == null && !next.isBlank()) throw new Tenant.DataException(Tenant.BAD_VALUE, prop.relationTo + " " + s.get("Name") + " names an unknown next status " + next.trim());
                if (t != null) targets.add(t);
            }
            out.add(Json.map("StatusTransitionType", "AllowStatusChange", "SourceStatus", self, "TargetStatuses", targets));
        }
        if (!canCreate.isEmpty()) out.add(Json.map("StatusTransitionType", "AllowCreate", "SourceStatus", null, "TargetStatuses", canCreate));
        if (!defaultCreate.isEmpty()) out.add(Json.map("StatusTransitionType", "DefaultCreate", "SourceStatus", null, "TargetStatuses", defaultCreate));
        c.note(out.size() + " transition entries for " + name + "." + property + " (" + prop.relationTo + ")").json(200, Json.write(out));
    }

    private void multipleOperations(Call c, Directory.User u) throws IOException {
        Map<String, Object> request = Json.parseObject(c.body());
        List<Object> ops = Tenant.list(request.get("Operations"));
        boolean oneTransaction = Boolean.TRUE.equals(request.get("OneTransaction"));
        boolean continueOnError = !Boolean.FALSE.equals(request.get("ContinueOnError"));
        List<Object> results = new ArrayList<>();
        int failed = 0;
        synchronized (tenant) {
            Object snapshot = oneTransaction ? tenant.snapshot() : null;
            for (Object o : ops) {
                Map<String, Object> op = Tenant.map(o);
                String action = String.valueOf(op.get("Action"));
                if (failed > 0 && !continueOnError) {
                    results.add(failure(action, "Not run: an earlier operation failed"));
                    continue;
                }
                try {
                    results.add(operation(action, Tenant.map(op.get("Object"))));
                } catch (Tenant.DataException | IllegalArgumentException | ClassCastException e) {
                    failed++;
                    results.add(failure(action, e.getMessage()));
                    Server.log("  " + action + " failed: " + e.getMessage());
                }
            }
            if (oneTransaction && failed > 0) {
                tenant.restore(snapshot);
                for (int i = 0; i < results.size(); i++)
                    if (!Tenant.map(results.get(i)).containsKey("Error"))
                        results.set(i, failure(String.valueOf(Tenant.map(results.get(i)).get("Action")), "Rolled back: another operation of the transaction failed"));
                Server.log("  transaction rolled back");
            }
        }
        c.note(ops.size() + " operations, " + failed + " failed").json(200, Json.write(Json.map("Operations", results)));
    }

    private Map<String, Object> operation(String action, Map<String, Object> object) {
        String type = (String) object.get("@objectType");
        if (type == null) throw new Tenant.DataException(Tenant.BAD_REQUEST, action + ": the object has no @objectType");
        Map<String, Object> o;
        switch (action) {
            case "Create":
                o = tenant.create(type, object);
                Server.log("  created " + type + " " + o.get("Key") + ": " + properties(object));
                break;
            case "Update":
                o = tenant.update(type, object, false);
                Server.log("  updated " + type + " " + o.get("Key") + " to revision " + o.get("Revision") + ": " + properties(object));
                break;
            case "Delete":
                int key = tenant.keyOfSent(tenant.collection(type), object);
                tenant.delete(type, key);
                Server.log("  deleted " + type + " " + key);
                return Json.map("Action", action);
            default:
                throw new Tenant.DataException(Tenant.BAD_REQUEST, "Unknown action " + action);
        }
        return Json.map("Action", action, "Object", Json.map("ObjectReference",
                Json.map("@objectType", type, "Key", o.get("Key"), "Revision", o.get("Revision"))));
    }

    private static Map<String, Object> failure(String action, String message) {
        return Json.map("Action", action, "Error", Json.map("ErrorDescription", message));
    }

    /** Logs (or, on the METRIC channel, metrics) from the app: kept and printed, one line each. */
    private void centerLog(Call c, Directory.User u) throws IOException {
        boolean metric = "METRIC".equalsIgnoreCase(c.query.get("Channel"));
        Object body = Json.parse(c.body());
        if (!(body instanceof List)) throw new Tenant.DataException(Tenant.BAD_REQUEST, "CenterLog takes a JSON array");
        for (Object o : (List<?>) body) {
            Map<String, Object> entry = new LinkedHashMap<>(Tenant.map(o));
            entry.put("User", u.name);
            (metric ? metrics : logs).add(entry);
            if (metric)
                Server.log("  metric from " + u.name + ": " + entry.get("Feature") + " / " + entry.get("Context") + " / "
                        + entry.get("Operation") + ", duration " + entry.get("Duration")
                        + (entry.get("Message") != null ? ", " + entry.get("Message") : ""));
            else
                Server.log("  log from " + u.name + ": " + entry.get("Message"));
        }
        int n = ((List<?>) body).size();
        c.note(n + (metric ? " metrics" : " logs")).text(200, String.valueOf(n));
    }

    /** A schedule request for an object that exists: kept and printed; the stand-in does no scheduling. */
    private void schedule(Call c, Directory.User u, String collection, String what) throws IOException {
        Map<String, Object> request = Json.parseObject(c.body());
        Map<String, Object> target = Tenant.map(request.get(collection));
        int key = tenant.keyOfSent(tenant.collection(collection), target);
        Map<String, Object> entry = new LinkedHashMap<>(request);
        entry.put("User", u.name);
        entry.put("Service", what);
        scheduleRequests.add(entry);
        Server.log("  " + what + " requested by " + u.name + " for " + collection + " " + key + ": " + Json.write(request));
        c.note(what + " for " + collection + " " + key)
                .json(200, Json.write(Json.map("Received", true, collection + "Key", (long) key, "Service", what)));
    }

    private void timeZones(Call c) throws IOException {
        List<Object> zones = new ArrayList<>();
        Object server = null;
        for (Object o : tenant.timeZones) {
            Map<String, Object> z = new LinkedHashMap<>(Tenant.map(o));
            if (z.get("Id") instanceof String && !z.containsKey("GMTOffset")) {
                ZoneOffset offset = ZoneId.of((String) z.get("Id")).getRules().getOffset(Instant.now());
                z.put("GMTOffset", offset.getId().equals("Z") ? "+00:00" : offset.getId());
            }
            if (tenant.zone.getId().equals(z.get("Id"))) server = z;
            zones.add(z);
        }
        Map<String, Object> out = Json.map("TimeZones", zones);
        if ("true".equalsIgnoreCase(c.query.get("getServerTimeZone"))) out.put("ServerTimeZone", server);
        c.note(zones.size() + " time zones").json(200, Json.write(out));
    }

    // ---- Time sheets ----

    /**
     * Submit (Submit true) or unsubmit of the engineer's time sheet whose days are StartDate to
     * FinishDate (yyyy-MM-dd): a submit gives it the status Submitted and the activities sent, and
     * creates it when those days have none; an unsubmit gives it back the status Open. Refused with
     * a message (ReturnCode Failure) when the sheet is already Submitted or Approved (submit), is not
     * Submitted (unsubmit), or an activity sent is not one of the engineer's.
     */
    private void submitTimeSheet(Call c, Directory.User u) throws IOException {
        Map<String, Object> request = Json.parseObject(c.body());
        boolean submit = Boolean.TRUE.equals(request.get("Submit"));
        String from = String.valueOf(request.get("StartDate")), to = String.valueOf(request.get("FinishDate"));
        String refusal = null, done = null;
        synchronized (tenant) {
            Map<String, Object> engineer = tenant.engineer(u.principal);
            Tenant.Collection sheets = tenant.collection("Timesheet_SO");
            Map<String, Object> sheet = null;
            for (Tenant.Record r : sheets.objects.values())
                if (tenant.inList(sheets.name, r.values, engineer) && day(r.values.get("StartTime_SO")).equals(from)
                        && day(r.values.get("FinishTime_SO")).equals(to)) sheet = r.values;
            Object status = sheet == null ? null : tenant.read(sheets, sheet, "Status_SO/Name");
            List<Object> activities = new ArrayList<>();
            for (Object a : Tenant.list(request.get("Activities"))) {
                Object key = Tenant.map(a).get("Key");
                Tenant.Record r = key instanceof Number ? tenant.collection("Activity_SO").objects.get(((Number) key).intValue()) : null;
                if (r == null || !tenant.inList("Activity_SO", r.values, engineer)) refusal = "Activity " + key + " is not one of your activities";
                activities.add(key);
            }
            if (engineer == null || !(request.get("EngineerKey") instanceof Number)
                    || ((Number) request.get("EngineerKey")).longValue() != ((Number) engineer.get("Key")).longValue()) {
                refusal = "The time sheet is not yours";
            } else if (submit && ("Submitted".equals(status) || "Approved".equals(status))) {
                refusal = "The time sheet of " + from + " is already " + status.toString().toLowerCase();
            } else if (!submit && !"Submitted".equals(status)) {
                refusal = sheet == null ? "There is no time sheet of " + from : "The time sheet of " + from + " is " + status.toString().toLowerCase() + ", not submitted";
            }
            if (refusal == null) {
                Map<String, Object> changes = Json.map("Status_SO", statusKey(sheets, submit ? "Submitted" : "Open"));
                if (submit) changes.put("Activities_SO", activities);
                if (sheet == null) {
                    changes.put("Engineer_SO", engineer.get("Key"));
                    changes.put("StartTime_SO", from + "T00:00:00");
                    changes.put("FinishTime_SO", to + "T23:59:59");
                    sheet = tenant.create(sheets.name, changes);
                } else {
                    changes.put("Key", sheet.get("Key"));
                    sheet = tenant.update(sheets.name, changes, false);
                }
                done = "Timesheet_SO " + sheet.get("Key") + " of " + from + (to.equals(from) ? "" : " to " + to)
                        + (submit ? " submitted by " + u.name + " with activities " + activities : " unsubmitted by " + u.name);
                Server.log("  " + done);
            }
        }
        String code = refusal != null ? "Failure" : submit ? "Success" : "UnsubmitSuccess";
        c.note(refusal != null ? "refused: " + refusal : done)
                .json(200, Json.write(Json.map("ReturnCode", code, "ResultMessage", refusal != null ? refusal : "")));
    }

    /** The key of the time-sheet status with that name. */
    private Object statusKey(Tenant.Collection sheets, String name) {
        for (Map<String, Object> s : tenant.find(sheets.prop("Status_SO").relationTo, r -> name.equals(r.values.get("Name")))) return s.get("Key");
        throw new Tenant.DataException(Tenant.BAD_VALUE, "No time-sheet status " + name);
    }

    /** The day (yyyy-MM-dd) of a stored date, or "". */
    private static String day(Object date) {
        return date instanceof String && ((String) date).length() >= 10 ? ((String) date).substring(0, 10) : "";
    }

    // ---- helpers ----

    static void error(Call c, int code, String message) throws IOException {
        c.note("refused: " + message).json(400, Json.write(Json.map("ExceptionMessage", message, "InternalCode", (long) code)));
    }

    /** The properties sent, without the ones the server keeps itself, for the log. */
    private static String properties(Map<String, Object> sent) {
        Map<String, Object> m = new LinkedHashMap<>(sent);
        m.remove("@objectType");
        m.remove("Key");
        return Json.write(m);
    }

    /** The query's $ parameters, read without regard to case; "$Select=a, b" sent whole (its "=" encoded) is read too. */
    private final class Params {
        private final Map<String, String> q = new LinkedHashMap<>();

        Params(Call c) {
            for (Map.Entry<String, String> e : c.query.entrySet()) {
                String k = e.getKey(), v = e.getValue();
                int eq = k.indexOf('=');
                if (eq > 0 && v.isEmpty()) {
                    v = k.substring(eq + 1);
                    k = k.substring(0, eq);
                }
                q.put(k.toLowerCase(), v);
            }
        }

        boolean has(String k) {
            return q.containsKey(k);
        }

        String get(String k) {
            return q.get(k);
        }

        Filter filter() {
            String f = q.get("$filter");
            return f == null || f.isBlank() ? null : Filter.parse(f);
        }

        List<String> select() {
            String s = q.get("$select");
            if (s == null || s.isBlank()) return null;
            List<String> props = new ArrayList<>();
            for (String p : s.split(",")) if (!p.isBlank()) props.add(p.trim());
            return props;
        }

        /** $LastRefreshTime as epoch milliseconds (no zone given: UTC); the start of time when absent. */
        long since() {
            String t = q.get("$lastrefreshtime");
            if (t == null || t.isBlank()) return Long.MIN_VALUE;
            try {
                if (t.endsWith("Z") || t.matches(".*[+-]\\d\\d:\\d\\d$")) return OffsetDateTime.parse(t).toInstant().toEpochMilli();
                return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e) {
                throw new Tenant.DataException(Tenant.BAD_VALUE, "$LastRefreshTime is not a time: " + t);
            }
        }
    }
}
