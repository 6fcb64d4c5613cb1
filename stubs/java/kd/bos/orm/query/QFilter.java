// Stand-in of the host platform: a query condition of the ORM.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.store.Values;

/**
 * A condition "property operator value", with further conditions chained by {@link #or} and
 * {@link #and}, combined left to right as written. Operators: "=", "!=", "in", "not in", ">=", "<=".
 * A path through an entry or a multi-select matches when any row matches; plain filters
 * through the same entry must all hold on one of its rows ({@link #testOnOneRow}). The property
 * "1" is the constant 1 ({@code new QFilter("1", "!=", 1)} matches nothing).
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String CONSTANT = "1";

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Link> links = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Chains a condition with OR onto this filter and returns this filter. */
    public QFilter or(QFilter filter) {
        links.add(new Link(false, filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** Chains a condition with AND onto this filter and returns this filter. */
    private QFilter and(QFilter filter) {
        links.add(new Link(true, filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Host-side (the store): whether the row meets this filter and its chain. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Link link : links) {
            result = link.and ? result && link.filter.test(row) : result || link.filter.test(row);
        }
        return result;
    }

    /** Host-side (the store): the entry a filter with no chain goes through, or null. */
    public String entryOf(DynamicObjectType type) {
        int dot = property.indexOf('.');
        return links.isEmpty() && dot > 0 && type.getProperties().get(property.substring(0, dot)) instanceof EntryProp
                ? property.substring(0, dot) : null;
    }

    /**
     * Host-side (the store): whether one row of an entry meets all these filters through it, as a host
     * joins the entry once. Each path gives one value per entry row, in row order.
     */
    public static boolean testOnOneRow(DynamicObject row, List<QFilter> filters) {
        List<List<Object>> actuals = new ArrayList<>();
        for (QFilter filter : filters) {
            actuals.add(row.collectValues(filter.property));
        }
        for (int i = 0; i < actuals.get(0).size(); i++) {
            boolean all = true;
            for (int f = 0; all && f < filters.size(); f++) {
                all = i < actuals.get(f).size() && filters.get(f).matches(actuals.get(f).get(i));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private boolean testOwn(DynamicObject row) {
        List<Object> actuals = CONSTANT.equals(property)
                ? Collections.singletonList(1) : row.collectValues(property);
        for (Object actual : actuals) {
            if (matches(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "!=":
                return !Values.same(actual, value);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case ">=":
                return Values.comparable(actual, value) && Values.compare(actual, value) >= 0;
            case "<=":
                return Values.comparable(actual, value) && Values.compare(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported operator '" + cp + "' in " + this);
        }
    }

    private boolean inValues(Object actual) {
        Collection<?> candidates;
        if (value instanceof Collection) {
            candidates = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            candidates = Arrays.asList((Object[]) value);
        } else {
            return Values.same(actual, value);
        }
        for (Object candidate : candidates) {
            if (Values.same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp).append(' ')
                .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        for (Link link : links) {
            text.append(link.and ? " and (" : " or (").append(link.filter).append(')');
        }
        return text.toString();
    }

    private static final class Link implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean and;
        private final QFilter filter;

        private Link(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }
    }
}
