/* Stand-in for the host platform's API. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/** A condition on a property path, evaluated for real on data objects; and/or join further conditions. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Tests the condition in Java against one data object, whereas the platform turns a QFilter
     * into a database query. A property made only of digits is compared as that text itself, so
     * new QFilter("1", "=", 1) holds for every row.
     */
    public boolean match(DynamicObject row) {
        boolean result = test(property.matches("\\d+") ? property : row.get(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(row);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        return v instanceof Object[] ? Arrays.asList((Object[]) v) : Arrays.asList(v);
    }

    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } catch (NumberFormatException e) {
            return a.toString().compareTo(b.toString());
        }
    }

    private boolean like(Object left) {
        String regex = String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", ".");
        return left != null && String.valueOf(plain(left)).matches(regex);
    }

    private boolean test(Object left) {
        switch (cp) {
            case "=": return compare(left, value) == 0;
            case "!=": case "<>": return compare(left, value) != 0;
            case ">": return compare(left, value) > 0;
            case ">=": return compare(left, value) >= 0;
            case "<": return compare(left, value) < 0;
            case "<=": return compare(left, value) <= 0;
            case "in": return values(value).stream().anyMatch(v -> compare(left, v) == 0);
            case "not in": return values(value).stream().noneMatch(v -> compare(left, v) == 0);
            case "like": return like(left);
            case "not like": return !like(left);
            case "is null": return plain(left) == null || "".equals(plain(left));
            case "is not null": return plain(left) != null && !"".equals(plain(left));
            default: throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private static String text(Object v) {
        return v instanceof Number ? v.toString() : "'" + v + "'";
    }

    @Override
    public String toString() {
        String right = cp.endsWith("null") ? "" : " " + (cp.endsWith("in")
                ? values(value).stream().map(QFilter::text).collect(Collectors.joining(",", "(", ")")) : text(value));
        StringBuilder sb = new StringBuilder(property + " " + cp + right);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
