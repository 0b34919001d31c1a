/*
 * Stand-in for the app's server: the tenant's data, loaded from tenant.json (see README.md for
 * its format) and kept in memory while the server runs. Each collection has a schema, an optional
 * rule for which objects belong to an engineer's list ("lc"), its objects and the keys deleted
 * from it with their times. Every object carries Key, Revision and Stamp (its modification time,
 * set by the server's clock), so the SO API can answer "what changed since". Keys of new objects
 * come from one counter above every key of the file. All methods are synchronized: requests and
 * the office's changes (Server.setProperty and the like) come on several threads.
 */
package com.soldenix.clickmobile.stubs.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Tenant {

    /** A refused request: its message and code go to the app as {"ExceptionMessage", "InternalCode"}. */
    static final class DataException extends RuntimeException {
        final int code;

        DataException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final int UNKNOWN_COLLECTION = 1;
    static final int UNKNOWN_OBJECT = 2;
    static final int UNKNOWN_PROPERTY = 3;
    static final int BAD_VALUE = 4;
    static final int CHANGED_BY_ANOTHER = 5;
    static final int BAD_REQUEST = 6;
    static final int STATUS_TRANSITION = 7;

    /** The date format of the SO API (the app's DateFormat_SO), in the engineer's time zone. */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Modification times and ServerLastRefreshTime: UTC with milliseconds. */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern DATE_VALUE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?");
    /** A date in the data file relative to the day the server starts: "+0d 09:00", "-1d 23:59:59". */
    private static final Pattern DAY_OFFSET = Pattern.compile("([+-]\\d+)d (\\d\\d):(\\d\\d)(?::(\\d\\d))?");

    /** One property of a collection's schema. */
    static final class Prop {
        final String name;
        final String type;          // String Long Double Boolean Date Duration Key MultiValue
        final int length;           // String: 0 = unlimited
        final String relationTo;    // Key, MultiValue: the collection pointed at
        final String identifier;    // Key, MultiValue: that collection's display property

        /** From the file's notation: "String:64", "Long", "Key:Customer.Name", "MultiValue:Asset.Name". */
        Prop(String name, String notation) {
            this.name = name;
            String[] p = notation.split(":", 2);
            type = p[0];
            String arg = p.length > 1 ? p[1] : "";
            switch (type) {
                case "String":
                    length = arg.isEmpty() ? 0 : Integer.parseInt(arg);
                    relationTo = identifier = null;
                    break;
                case "Key":
                case "MultiValue":
                    if (arg.isEmpty()) throw new IllegalArgumentException(name + ": " + type + " needs Collection[.Property]");
                    length = 0;
                    relationTo = arg.contains(".") ? arg.substring(0, arg.indexOf('.')) : arg;
                    identifier = arg.contains(".") ? arg.substring(arg.indexOf('.') + 1) : "Name";
                    break;
                case "Long": case "Double": case "Boolean": case "Date": case "Duration":
                    length = 0;
                    relationTo = identifier = null;
                    break;
                default:
                    throw new IllegalArgumentException(name + ": unknown type " + notation);
            }
        }

        /** The property as Schema/Collection/<c>/properties describes it (what DAOSchema reads). */
        Map<String, Object> descriptor(String collection) {
            Map<String, Object> d = Json.map("CollectionName", collection, "PropertyName", name, "PropertyType", type);
            if (type.equals("String")) d.put("StringTypeInfo", Json.map("Length", (long) length));
            Map<String, Object> key = Json.map("RelationTo", relationTo, "StringIdentifier", identifier);
            if (type.equals("Key")) d.put("KeyTypeInfo", key);
            if (type.equals("MultiValue")) d.put("MultiValueTypeInfo", Json.map("ValueType", "TYPE_KEY", "KeyTypeInfo", key));
            return d;
        }
    }

    /** An object and the time it was last written. */
    static final class Record {
        final Map<String, Object> values;
        long modified;

        Record(Map<String, Object> values, long modified) {
            this.values = values;
            this.modified = modified;
        }
    }

    static final class Collection {
        final String name;
        final Map<String, Prop> schema = new LinkedHashMap<>();
        /** Which objects are in an engineer's list: property (a key) = engineer's property ("Key" = the engineer). */
        String lcProperty, lcEngineerProperty;
        TreeMap<Integer, Record> objects = new TreeMap<>();
        /** Deleted key -> deletion time. */
        Map<Integer, Long> deleted = new LinkedHashMap<>();

        Collection(String name) {
            this.name = name;
        }

        Prop prop(String property) {
            Prop p = schema.get(property);
            if (p == null) throw new DataException(UNKNOWN_PROPERTY, "Unknown property " + name + "." + property);
            return p;
        }
    }

    final ZoneId zone;
    final List<Object> timeZones;
    /** The supported-versions file that the app's static host serves: [{"default": {"Android": {"MUST", "SHOULD"}}}]. */
    private final List<Object> supportedVersions;
    final long loaded;
    private final Map<String, Collection> collections = new LinkedHashMap<>();
    private int nextKey;
    private long lastTime;

    private Tenant(Map<String, Object> file) {
        zone = ZoneId.of((String) file.getOrDefault("timeZone", "UTC"));
        timeZones = list(file.get("timeZones"));
        supportedVersions = list(file.get("appsSupportedVersions"));
        loaded = now();
        Map<String, Object> cols = map(file.get("collections"));
        for (Map.Entry<String, Object> e : cols.entrySet()) {
            Collection c = new Collection(e.getKey());
            Map<String, Object> def = map(e.getValue());
            c.schema.put("Key", new Prop("Key", "Long"));
            c.schema.put("Revision", new Prop("Revision", "Long"));
            c.schema.put("Stamp", new Prop("Stamp", "String:32"));
            for (Map.Entry<String, Object> p : map(def.get("schema")).entrySet())
                c.schema.put(p.getKey(), new Prop(p.getKey(), (String) p.getValue()));
            Map<String, Object> lc = map(def.get("lc"));
            if (!lc.isEmpty()) {
                c.lcProperty = (String) lc.get("property");
                c.lcEngineerProperty = (String) lc.getOrDefault("engineer", "Key");
            }
            collections.put(c.name, c);
        }
        int maxKey = 0;
        for (Map.Entry<String, Object> e : cols.entrySet()) {
            Collection c = collections.get(e.getKey());
            for (Object o : list(map(e.getValue()).get("objects"))) {
                Map<String, Object> in = map(o);
                Object key = in.get("Key");
                if (!(key instanceof Long)) throw new IllegalArgumentException(c.name + ": every object of the file needs a Key: " + in);
                if (c.objects.containsKey(((Long) key).intValue())) throw new IllegalArgumentException(c.name + ": key " + key + " twice");
                Map<String, Object> values = newObject(c, ((Long) key).intValue(), in.get("Revision") instanceof Long ? (Long) in.get("Revision") : 1L);
                for (Map.Entry<String, Object> v : in.entrySet())
                    if (!isManaged(v.getKey())) values.put(v.getKey(), fromFile(c, c.prop(v.getKey()), v.getValue()));
                c.objects.put(((Long) key).intValue(), new Record(values, loaded));
                stamp(values, loaded);
                maxKey = Math.max(maxKey, ((Long) key).intValue());
            }
        }
        nextKey = maxKey + 1;
    }

    static Tenant loadDefault() throws IOException {
        try (InputStream in = Tenant.class.getResourceAsStream("tenant.json")) {
            if (in == null) throw new IOException("tenant.json missing from the class path");
            return new Tenant(Json.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    static Tenant load(Path file) throws IOException {
        return new Tenant(Json.parseObject(Files.readString(file, StandardCharsets.UTF_8)));
    }

    // ---- the supported-versions file ----

    synchronized String supportedVersions() {
        return Json.write(supportedVersions);
    }

    /** The office publishes new thresholds for Android (build numbers). */
    synchronized void setSupportedVersions(int must, int should) {
        Map<String, Object> android = map(map(map(supportedVersions.get(0)).get("default")).get("Android"));
        android.put("MUST", (long) must);
        android.put("SHOULD", (long) should);
    }

    // ---- reading ----

    synchronized List<String> collectionNames() {
        return new ArrayList<>(collections.keySet());
    }

    synchronized Collection collection(String name) {
        Collection c = collections.get(name);
        if (c == null) throw new DataException(UNKNOWN_COLLECTION, "Unknown collection " + name);
        return c;
    }

    synchronized boolean hasCollection(String name) {
        return collections.containsKey(name);
    }

    /** The schema as the app reads it: one descriptor per property. */
    synchronized List<Map<String, Object>> schema(String name) {
        Collection c = collection(name);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Prop p : c.schema.values()) out.add(p.descriptor(c.name));
        return out;
    }

    /** The object as the API serves it, or null. */
    synchronized Map<String, Object> get(String collection, int key) {
        Record r = collection(collection).objects.get(key);
        return r == null ? null : served(collection(collection), r.values);
    }

    /** Served copies of the objects that pass the test (which sees the stored values). */
    synchronized List<Map<String, Object>> find(String collection, Predicate<Record> test) {
        Collection c = collection(collection);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Record r : c.objects.values()) if (test.test(r)) out.add(served(c, r.values));
        return out;
    }

    /** Keys deleted at or after the time. */
    synchronized List<Integer> deletedSince(String collection, long since) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : collection(collection).deleted.entrySet()) if (e.getValue() >= since) out.add(e.getKey());
        return out;
    }

    /** The Engineer object whose LoginName is this user's principal name; null if none. */
    synchronized Map<String, Object> engineer(String principal) {
        if (!collections.containsKey("Engineer")) return null;
        for (Record r : collections.get("Engineer").objects.values())
            if (principal.equalsIgnoreCase(String.valueOf(r.values.get("LoginName")))) return r.values;
        return null;
    }

    /** True when the object belongs to the engineer's list (every object of a collection without an lc rule). */
    synchronized boolean inList(String collection, Map<String, Object> values, Map<String, Object> engineer) {
        Collection c = collection(collection);
        if (c.lcProperty == null) return true;
        if (engineer == null) return false;
        Object want = c.lcEngineerProperty.equals("Key") ? engineer.get("Key") : keyOf(engineer.get(c.lcEngineerProperty));
        Object have = keyOf(values.get(c.lcProperty));
        return want != null && have != null && ((Number) want).longValue() == ((Number) have).longValue();
    }

    /** A property path of a stored object: "Name", or "Status/Name" through a key property. */
    synchronized Object read(Collection c, Map<String, Object> values, String path) {
        String[] p = path.split("/", 2);
        Object v = values.get(p[0]);
        Prop prop = c.schema.get(p[0]);
        if (prop != null && prop.type.equals("Key") && v != null) v = served(prop, v);
        if (p.length == 1 || v == null) return v;
        if (p[1].equals("Key")) return keyOf(v);
        Collection target = collections.get(prop == null ? "" : prop.relationTo);
        Record r = target == null ? null : target.objects.get(((Number) keyOf(v)).intValue());
        return r == null ? null : read(target, r.values, p[1]);
    }

    // ---- writing ----

    /** Creates an object from the properties sent (no Key: the server gives it one); returns it as served. */
    synchronized Map<String, Object> create(String collection, Map<String, Object> sent) {
        Collection c = collection(collection);
        checkType(c, sent);
        Map<String, Object> values = newObject(c, nextKey++, 1L);
        for (Map.Entry<String, Object> e : sent.entrySet())
            if (!isManaged(e.getKey())) values.put(e.getKey(), fromApp(c, c.prop(e.getKey()), e.getValue()));
        long t = now();
        stamp(values, t);
        c.objects.put(((Long) values.get("Key")).intValue(), new Record(values, t));
        return served(c, values);
    }

    /**
     * Writes the properties sent to the object sent's Key; Revision, when sent, must be the current one. With
     * statusFlow, a status moves only as the status flow allows (see checkTransition).
     */
    synchronized Map<String, Object> update(String collection, Map<String, Object> sent, boolean statusFlow) {
        Collection c = collection(collection);
        checkType(c, sent);
        Record r = c.objects.get(keyOfSent(c, sent));
        if (sent.get("Revision") instanceof Number && ((Number) sent.get("Revision")).longValue() != (Long) r.values.get("Revision"))
            throw new DataException(CHANGED_BY_ANOTHER, c.name + " " + sent.get("Key") + " was changed by another process (revision "
                    + r.values.get("Revision") + ", sent " + sent.get("Revision") + ")");
        Map<String, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : sent.entrySet())
            if (!isManaged(e.getKey())) changes.put(e.getKey(), fromApp(c, c.prop(e.getKey()), e.getValue()));
        for (Map.Entry<String, Object> e : changes.entrySet()) if (statusFlow) checkTransition(c, r, c.prop(e.getKey()), e.getValue());
        write(c, r, changes);
        return served(c, r.values);
    }

    /**
     * A status (a key to a collection whose objects name their NextStatuses) moves only to one of the
     * current status's next statuses.
     */
    private void checkTransition(Collection c, Record r, Prop p, Object to) {
        Collection statuses = p.type.equals("Key") ? collections.get(p.relationTo) : null;
        Object fromKey = keyOf(r.values.get(p.name)), toKey = keyOf(to);
        if (statuses == null || !statuses.schema.containsKey("NextStatuses") || fromKey == null || toKey == null
                || ((Number) fromKey).intValue() == ((Number) toKey).intValue()) return;
        Record from = statuses.objects.get(((Number) fromKey).intValue()), target = statuses.objects.get(((Number) toKey).intValue());
        if (from == null || target == null) return;
        for (String next : String.valueOf(from.values.get("NextStatuses")).split(","))
            if (next.trim().equals(target.values.get("Name"))) return;
        throw new DataException(STATUS_TRANSITION, c.name + " " + r.values.get("Key") + ": the " + p.name + " cannot change from "
                + from.values.get("Name") + " to " + target.values.get("Name"));
    }

    /** Deletes the object with the sent Key (or key); remembers the key and the time. */
    synchronized void delete(String collection, int key) {
        Collection c = collection(collection);
        if (c.objects.remove(key) == null) throw new DataException(UNKNOWN_OBJECT, c.name + " " + key + " does not exist");
        c.deleted.put(key, now());
    }

    /** The office changes a property, given as text in the property's type; returns the served object. */
    synchronized Map<String, Object> setProperty(String collection, int key, String property, String text) {
        Collection c = collection(collection);
        Record r = c.objects.get(key);
        if (r == null) throw new DataException(UNKNOWN_OBJECT, c.name + " " + key + " does not exist");
        Prop p = c.prop(property);
        if (isManaged(property)) throw new DataException(BAD_VALUE, property + " is set by the server");
        Map<String, Object> changes = new LinkedHashMap<>();
        changes.put(property, fromText(c, p, text));
        write(c, r, changes);
        return served(c, r.values);
    }

    /** Key of an object the request names; throws when it is missing or unknown. */
    synchronized int keyOfSent(Collection c, Map<String, Object> sent) {
        Object k = sent.get("Key");
        if (!(k instanceof Number)) throw new DataException(BAD_REQUEST, c.name + ": the object sent has no Key");
        int key = ((Number) k).intValue();
        if (!c.objects.containsKey(key)) throw new DataException(UNKNOWN_OBJECT, c.name + " " + key + " does not exist");
        return key;
    }

    /** A copy of all objects, deletions and the key counter, for a request that must succeed as a whole. */
    synchronized Object snapshot() {
        Map<String, Object[]> s = new LinkedHashMap<>();
        for (Collection c : collections.values()) {
            TreeMap<Integer, Record> objects = new TreeMap<>();
            for (Map.Entry<Integer, Record> e : c.objects.entrySet())
                objects.put(e.getKey(), new Record(deepCopy(e.getValue().values), e.getValue().modified));
            s.put(c.name, new Object[]{objects, new LinkedHashMap<>(c.deleted)});
        }
        return new Object[]{s, nextKey};
    }

    @SuppressWarnings("unchecked")
    synchronized void restore(Object snapshot) {
        Object[] all = (Object[]) snapshot;
        for (Map.Entry<String, Object[]> e : ((Map<String, Object[]>) all[0]).entrySet()) {
            Collection c = collections.get(e.getKey());
            c.objects = (TreeMap<Integer, Record>) e.getValue()[0];
            c.deleted = (Map<Integer, Long>) e.getValue()[1];
        }
        nextKey = (Integer) all[1];
    }

    /** The server's clock in milliseconds, strictly increasing, so no two writes share a time. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private void write(Collection c, Record r, Map<String, Object> changes) {
        r.values.putAll(changes);
        r.values.put("Revision", (Long) r.values.get("Revision") + 1);
        r.modified = now();
        stamp(r.values, r.modified);
    }

    private static Map<String, Object> newObject(Collection c, int key, long revision) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("@objectType", c.name);
        values.put("Key", (long) key);
        values.put("Revision", revision);
        values.put("Stamp", null);
        return values;
    }

    private static void stamp(Map<String, Object> values, long time) {
        values.put("Stamp", STAMP.format(Instant.ofEpochMilli(time)));
    }

    private static boolean isManaged(String property) {
        return property.equals("@objectType") || property.equals("Key") || property.equals("Revision") || property.equals("Stamp");
    }

    private static void checkType(Collection c, Map<String, Object> sent) {
        Object type = sent.get("@objectType");
        if (type != null && !c.name.equals(type))
            throw new DataException(BAD_REQUEST, "An object of type " + type + " was sent to collection " + c.name);
    }

    // ---- values ----

    /** A value as the app sent it, checked against the property's type; key references become {Key}. */
    private Object fromApp(Collection c, Prop p, Object v) {
        if (v == null) return null;
        String what = c.name + "." + p.name;
        switch (p.type) {
            case "String":
                if (!(v instanceof String)) v = v instanceof Map || v instanceof List ? Json.write(v) : String.valueOf(v);
                if (p.length > 0 && ((String) v).length() > p.length)
                    throw new DataException(BAD_VALUE, "The value of " + what + " is longer than " + p.length + " characters");
                return v;
            case "Long":
            case "Duration":
                if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue())) return ((Number) v).longValue();
                if (v instanceof String) return fromText(c, p, (String) v);
                throw new DataException(BAD_VALUE, what + " takes a whole number, not " + Json.write(v));
            case "Double":
                if (v instanceof Number) return ((Number) v).doubleValue();
                if (v instanceof String) return fromText(c, p, (String) v);
                throw new DataException(BAD_VALUE, what + " takes a number, not " + Json.write(v));
            case "Boolean":
                if (v instanceof Boolean) return v;
                if (v instanceof String) return fromText(c, p, (String) v);
                throw new DataException(BAD_VALUE, what + " takes true or false, not " + Json.write(v));
            case "Date":
                if (v instanceof String && (((String) v).isEmpty() || DATE_VALUE.matcher((String) v).matches())) return v;
                throw new DataException(BAD_VALUE, what + " takes a date yyyy-MM-ddTHH:mm:ss, not " + Json.write(v));
            case "Key":
                return reference(what, v);
            default: // MultiValue
                if (!(v instanceof List)) throw new DataException(BAD_VALUE, what + " takes a list of keys, not " + Json.write(v));
                List<Object> refs = new ArrayList<>();
                for (Object o : (List<?>) v) refs.add(reference(what, o));
                return refs;
        }
    }

    /** A value of the data file: as from the app, and also dates as day offsets and text given as JSON. */
    private Object fromFile(Collection c, Prop p, Object v) {
        if (p.type.equals("Date") && v instanceof String && DAY_OFFSET.matcher((String) v).matches()) return dayOffset((String) v);
        if (p.type.equals("String") && (v instanceof Map || v instanceof List)) return Json.write(embedded(v));
        return fromApp(c, p, v);
    }

    /** A value given as text (Server.setProperty), read in the property's type. */
    private Object fromText(Collection c, Prop p, String text) {
        if (text == null) return null;
        String what = c.name + "." + p.name;
        try {
            switch (p.type) {
                case "Long": case "Duration": return Long.parseLong(text.trim());
                case "Double": return Double.parseDouble(text.trim());
                case "Boolean":
                    if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) return Boolean.parseBoolean(text);
                    throw new NumberFormatException(text);
                case "Date": return fromFile(c, p, text);
                case "Key": return reference(what, Long.parseLong(text.trim()));
                case "MultiValue":
                    List<Object> keys = new ArrayList<>();
                    for (String k : text.split(",")) if (!k.isBlank()) keys.add(Long.parseLong(k.trim()));
                    return fromApp(c, p, keys);
                default: return fromApp(c, p, text);
            }
        } catch (NumberFormatException e) {
            throw new DataException(BAD_VALUE, what + " (" + p.type + ") cannot take " + text);
        }
    }

    private static Map<String, Object> reference(String what, Object v) {
        Object key = v instanceof Map ? ((Map<?, ?>) v).get("Key") : v;
        if (!(key instanceof Number)) throw new DataException(BAD_VALUE, what + " takes a key, not " + Json.write(v));
        Map<String, Object> ref = Json.map("Key", ((Number) key).longValue());
        if (v instanceof Map && ((Map<?, ?>) v).get("@DisplayString") != null) ref.put("@DisplayString", ((Map<?, ?>) v).get("@DisplayString"));
        return ref;
    }

    /** {"$text": value} anywhere inside becomes the JSON text of value (settings hold JSON inside JSON text). */
    private static Object embedded(Object v) {
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && m.containsKey("$text")) return Json.write(embedded(m.get("$text")));
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put((String) e.getKey(), embedded(e.getValue()));
            return out;
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(embedded(o));
            return out;
        }
        return v;
    }

    /** "+1d 09:30" (or "+1d 09:30:15"): that time, so many days from the server's today, in the tenant's time zone. */
    String dayOffset(String offset) {
        Matcher m = DAY_OFFSET.matcher(offset);
        if (!m.matches()) throw new IllegalArgumentException(offset);
        LocalDate day = LocalDate.now(zone).plusDays(Long.parseLong(m.group(1).replace("+", "")));
        return LocalDateTime.of(day.getYear(), day.getMonth(), day.getDayOfMonth(), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4))).format(DATE);
    }

    // ---- serving ----

    /**
     * A copy of the object with every property of the schema, in schema order, and its key
     * references as {Key, @DisplayString} (the display string read now). A property without a
     * value is served empty: "" for String and Date, [] for MultiValue, null for the others. The
     * app needs that: it bulk-inserts a collection with the columns of its first object (so every
     * object must carry the same properties), stores a JSON null of a text column as the text
     * "null", and cannot read a Date "null" back (the whole object is then lost).
     */
    private Map<String, Object> served(Collection c, Map<String, Object> values) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("@objectType", c.name);
        for (Prop p : c.schema.values()) {
            Object v = values.get(p.name);
            if (v == null) {
                v = p.type.equals("String") || p.type.equals("Date") ? "" : p.type.equals("MultiValue") ? new ArrayList<>() : null;
            } else if (p.type.equals("Key")) {
                v = served(p, v);
            } else if (p.type.equals("MultiValue")) {
                List<Object> refs = new ArrayList<>();
                for (Object o : (List<?>) v) refs.add(served(p, o));
                v = refs;
            }
            out.put(p.name, v);
        }
        return out;
    }

    private Map<String, Object> served(Prop p, Object ref) {
        Map<String, Object> out = new LinkedHashMap<>(map(ref));
        Collection target = collections.get(p.relationTo);
        Record r = target == null ? null : target.objects.get(((Number) out.get("Key")).intValue());
        if (r != null && r.values.get(p.identifier) != null) out.put("@DisplayString", String.valueOf(r.values.get(p.identifier)));
        return out;
    }

    static Object keyOf(Object ref) {
        return ref instanceof Map ? ((Map<?, ?>) ref).get("Key") : ref;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> m) {
        return (Map<String, Object>) Json.copy(m);
    }
}
