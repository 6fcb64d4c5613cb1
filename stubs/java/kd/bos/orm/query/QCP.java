// Stand-in of the host platform: the comparison operators of QFilter.
package kd.bos.orm.query;

/**
 * Operator names accepted by {@link QFilter}.
 */
public class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";

    private QCP() {
    }
}
