// Stand-in of the sibling module kd.tdc.tdcs: the licence (certificate) check, which always refuses.
package kd.tdc.tdcs.bussiness.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The licence server cannot be had here, so the check refuses every person: no person holds a
 * certificate. The answer holds "success" (false), "nocertpersons" (every person id asked about)
 * and "message".
 */
public class TDCSCertCommonHelper {

    public static Map<String, Object> verifyCertByPersonId(String appId, String entityNumber, List<Long> personIds) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.FALSE);
        result.put("nocertpersons", personIds == null ? new ArrayList<Long>() : new ArrayList<>(personIds));
        result.put("message", "no licence server: no person holds a certificate for " + entityNumber);
        return result;
    }
}
