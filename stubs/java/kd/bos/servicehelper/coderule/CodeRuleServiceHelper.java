// Stand-in of the host platform: the code-rule service, drawing numbers from a sequence per rule.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The code rule of an entity gives "&lt;entity&gt;-&lt;6-digit sequence&gt;", e.g. "cadm_publicity-000001".
 * The bill and the org do not change the number.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject bill, String orgId) {
        long next = SEQUENCES.computeIfAbsent(entityNumber, key -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber, next);
    }
}
