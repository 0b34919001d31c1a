/*
 * Stand-in for the app's server: the $filter of the SO API, as the app writes it. A filter is
 * comparisons joined by "and" / "or" (and "not", parentheses):
 *     LoginName eq 'alice@acme.example'
 *     Key eq 4 or Key eq 7            Key in (4, 7)
 *     Category eq 'Time Zones' and SubCategory eq 'Identifiers' and Name eq 'EngineerTimeZone'
 *     Status/Name eq 'Open'           (a property of the object a key property points at)
 * Operators eq ne gt ge lt le in; values 'text' ('' inside for a quote), numbers, true, false, null.
 * A key property compares by its key with a number and by its display string with a text.
 */
package com.soldenix.clickmobile.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;

final class Filter {

    /** Reads a property path ("Name" or "Status/Name") of a record; null when it has none. */
    interface Reader extends BiFunction<Map<String, Object>, String, Object> {
    }

    private interface Node {
        boolean test(Map<String, Object> record, Reader reader);
    }

    private final Node root;
    /** The property names the filter reads (the first part of each path). */
    final Set<String> properties = new LinkedHashSet<>();
    final String text;

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Filter(String text) {
        this.text = text;
        tokenize(text);
        root = or();
        if (pos != tokens.size()) throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "' in $filter " + text);
    }

    /** Parses a $filter; IllegalArgumentException when it is not one. */
    static Filter parse(String text) {
        return new Filter(text);
    }

    boolean test(Map<String, Object> record, Reader reader) {
        return root.test(record, reader);
    }

    // ---- parsing ----

    private void tokenize(String t) {
        int i = 0;
        while (i < t.length()) {
            char c = t.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (true) {
                    if (i >= t.length()) throw new IllegalArgumentException("unterminated text in $filter " + t);
                    char d = t.charAt(i++);
                    if (d == '\'') {
                        if (i < t.length() && t.charAt(i) == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        sb.append(d);
                    }
                }
                tokens.add(sb.toString());   // a leading quote marks a text value
            } else {
                int start = i;
                while (i < t.length() && !Character.isWhitespace(t.charAt(i)) && "(),'".indexOf(t.charAt(i)) < 0) i++;
                tokens.add(t.substring(start, i));
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private String next() {
        if (pos >= tokens.size()) throw new IllegalArgumentException("$filter ends too early: " + text);
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (word.equalsIgnoreCase(peek() == null ? "" : peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node a = left, b = and();
            left = (r, x) -> a.test(r, x) || b.test(r, x);
        }
        return left;
    }

    private Node and() {
        Node left = unary();
        while (accept("and")) {
            Node a = left, b = unary();
            left = (r, x) -> a.test(r, x) && b.test(r, x);
        }
        return left;
    }

    private Node unary() {
        if (accept("not")) {
            Node n = unary();
            return (r, x) -> !n.test(r, x);
        }
        if (accept("(")) {
            Node n = or();
            if (!accept(")")) throw new IllegalArgumentException("')' expected in $filter " + text);
            return n;
        }
        return comparison();
    }

    private Node comparison() {
        String path = next();
        if (path.startsWith("'") || !path.matches("[A-Za-z_@][A-Za-z0-9_@]*(/[A-Za-z_][A-Za-z0-9_]*)?"))
            throw new IllegalArgumentException("property expected, not " + path + ", in $filter " + text);
        properties.add(path.split("/")[0]);
        String op = next().toLowerCase();
        if (op.equals("in")) {
            if (!accept("(")) throw new IllegalArgumentException("'(' expected after in, in $filter " + text);
            List<Object> values = new ArrayList<>();
            do {
                values.add(literal(next()));
            } while (accept(","));
            if (!accept(")")) throw new IllegalArgumentException("')' expected in $filter " + text);
            return (r, x) -> {
                Object v = x.apply(r, path);
                for (Object w : values) if (compare(v, w) == 0) return true;
                return false;
            };
        }
        Object value = literal(next());
        switch (op) {
            case "eq": return (r, x) -> compare(x.apply(r, path), value) == 0;
            case "ne": return (r, x) -> compare(x.apply(r, path), value) != 0;
            case "gt": return (r, x) -> ordered(x.apply(r, path), value, c -> c > 0);
            case "ge": return (r, x) -> ordered(x.apply(r, path), value, c -> c >= 0);
            case "lt": return (r, x) -> ordered(x.apply(r, path), value, c -> c < 0);
            case "le": return (r, x) -> ordered(x.apply(r, path), value, c -> c <= 0);
            default: throw new IllegalArgumentException("unknown operator " + op + " in $filter " + text);
        }
    }

    private Object literal(String t) {
        if (t.startsWith("'")) return t.substring(1);
        if (t.equalsIgnoreCase("null")) return null;
        if (t.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (t.equalsIgnoreCase("false")) return Boolean.FALSE;
        try {
            return t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("value expected, not " + t + ", in $filter " + text);
        }
    }

    // ---- comparing ----

    /** 0 when equal; a key reference {Key, @DisplayString} compares by key with a number, by display string with a text. */
    static int compare(Object v, Object w) {
        if (v instanceof Map) {
            Map<?, ?> ref = (Map<?, ?>) v;
            v = w instanceof Number ? ref.get("Key") : ref.get("@DisplayString");
        }
        if (v == null || w == null) return v == w ? 0 : 1;
        if (v instanceof Number && w instanceof Number)
            return Double.compare(((Number) v).doubleValue(), ((Number) w).doubleValue());
        if (v instanceof Boolean || w instanceof Boolean)
            return Objects.equals(String.valueOf(v), String.valueOf(w)) ? 0 : 1;
        return String.valueOf(v).compareTo(String.valueOf(w));
    }

    /** An ordering test (gt ge lt le); false when either side is missing. */
    private static boolean ordered(Object v, Object w, IntPredicate test) {
        if (v instanceof Map) v = ((Map<?, ?>) v).get(w instanceof Number ? "Key" : "@DisplayString");
        return v != null && w != null && test.test(compare(v, w));
    }
}
