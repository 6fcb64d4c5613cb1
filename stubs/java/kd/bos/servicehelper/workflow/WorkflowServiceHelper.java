// Stand-in of the host platform: the workflow service, answering approvers held per business key.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Approvers of the current workflow task of a business object, as the host set them.
 */
public class WorkflowServiceHelper {

    private static final Map<String, List<Long>> APPROVERS = new ConcurrentHashMap<>();

    public static List<Long> getApproverByBusinessKey(String businessKey) {
        List<Long> approvers = APPROVERS.get(businessKey);
        return approvers == null ? new ArrayList<>() : new ArrayList<>(approvers);
    }

    /** Host side: holds the approvers for a business key (a bill id as text). */
    public static void setApprovers(String businessKey, List<Long> approverIds) {
        APPROVERS.put(businessKey, new ArrayList<>(approverIds));
    }

    /** Host side: forgets every held approver. */
    public static void clear() {
        APPROVERS.clear();
    }
}
