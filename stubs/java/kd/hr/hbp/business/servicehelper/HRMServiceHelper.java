// Stand-in of the host platform: calls into the HR micro-services (only the data-rule service).
package kd.hr.hbp.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

/**
 * Only "hrcs"/"IHRCSDataPermissionService"/"getDataRule" is served: the rule the host held for the
 * entity (args[2]), and with none a filter that restricts nothing.
 */
public class HRMServiceHelper {

    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        if ("hrcs".equals(app) && "IHRCSDataPermissionService".equals(service) && "getDataRule".equals(method)) {
            QFilter rule = DATA_RULES.get(String.valueOf(args[2]));
            return rule != null ? rule : new QFilter("1", "=", 1);
        }
        throw new UnsupportedOperationException(app + "." + service + "." + method + " is not served");
    }

    /** Host side: holds the data rule of an entity. */
    public static void setDataRule(String entityNumber, QFilter rule) {
        DATA_RULES.put(entityNumber, rule);
    }

    /** Host side: forgets every held data rule. */
    public static void clear() {
        DATA_RULES.clear();
    }
}
