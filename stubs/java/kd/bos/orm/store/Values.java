// Stand-in of the host platform: how the in-memory store compares field values.
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Comparison by meaning: a row by its id, numbers by value whatever their boxed type (numeric text
 * too), booleans against "1"/"0"/"true"/"false", dates by time; an unset value equals 0, "", false.
 */
public final class Values {

    private Values() {
    }

    /** A row as its id; other values as they are. */
    public static Object normalize(Object value) {
        return value instanceof DynamicObject ? DynamicObject.toLong(value) : value;
    }

    /** True for null, 0, blank text and an empty collection. */
    public static boolean isEmpty(Object value) {
        value = normalize(value);
        if (value == null) {
            return true;
        }
        if (value instanceof Number) {
            return toDecimal(value).signum() == 0;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        return value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    public static boolean same(Object actual, Object expected) {
        actual = normalize(actual);
        expected = normalize(expected);
        if (expected == null) {
            return isEmpty(actual);
        }
        if (expected instanceof Boolean || actual instanceof Boolean) {
            return toBoolean(actual) == toBoolean(expected);
        }
        if (actual == null) {
            return isEmpty(expected);
        }
        if (expected instanceof Number || actual instanceof Number) {
            BigDecimal left = toDecimal(actual);
            BigDecimal right = toDecimal(expected);
            return left != null && right != null && left.compareTo(right) == 0;
        }
        if (expected instanceof Date && actual instanceof Date) {
            return ((Date) expected).getTime() == ((Date) actual).getTime();
        }
        return actual.equals(expected) || actual.toString().equals(expected.toString());
    }

    /**
     * Orders two values (nulls first); numbers by value, dates by time, booleans false first, the
     * rest by their text.
     */
    public static int compare(Object left, Object right) {
        left = normalize(left);
        right = normalize(right);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return Boolean.compare(toBoolean(left), toBoolean(right));
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = toDecimal(left);
            BigDecimal r = toDecimal(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        return left.toString().compareTo(right.toString());
    }

    /** True when both values can be ordered against each other (neither is null). */
    public static boolean comparable(Object left, Object right) {
        return normalize(left) != null && normalize(right) != null;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof CharSequence) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
