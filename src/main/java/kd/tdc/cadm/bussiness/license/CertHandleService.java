package kd.tdc.cadm.bussiness.license;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Reads the answer of the licence (certificate) check for a batch of persons. The answer holds
 * "success" (Boolean), "nocertpersons" (the ids of the persons without a certificate) and
 * "message". A person named in "nocertpersons" must be left out of the batch; an answer that
 * refuses without naming the persons refuses the whole batch.
 */
public class CertHandleService {

    private static final Log LOG = LogFactory.getLog(CertHandleService.class);

    private static final String KEY_SUCCESS = "success";
    private static final String KEY_NO_CERT_PERSONS = "nocertpersons";
    private static final String KEY_MESSAGE = "message";

    private CertHandleService() {
    }

    /**
     * Stops the run (throws) when the check refused without naming the persons it refused, since
     * then no person of the batch can be let through.
     */
    public static void handleForbidden(Map<String, Object> certResult) {
        if (certResult == null) {
            LOG.error("cert check gave no result");
            throw new IllegalStateException("cert check gave no result");
        }
        if (!isSuccess(certResult) && getNoCertPersonSet(certResult).isEmpty()) {
            LOG.error("cert check forbidden: {}", certResult.get(KEY_MESSAGE));
            throw new IllegalStateException("cert check forbidden: " + certResult.get(KEY_MESSAGE));
        }
    }

    /**
     * The persons without a certificate, to be left out of the batch.
     */
    public static Set<Long> getNoCertPersonSet(Map<String, Object> certResult) {
        Set<Long> personIds = new HashSet<>();
        Object noCertPersons = certResult.get(KEY_NO_CERT_PERSONS);
        if (noCertPersons instanceof Collection) {
            for (Object personId : (Collection<?>) noCertPersons) {
                personIds.add(((Number) personId).longValue());
            }
        }
        return personIds;
    }

    /**
     * Logs a refusing answer once the run is over.
     */
    public static void handleFail(Map<String, Object> certResult) {
        if (!isSuccess(certResult)) {
            LOG.info("cert check refused {} person(s): {}",
                    getNoCertPersonSet(certResult).size(), certResult.get(KEY_MESSAGE));
        }
    }

    private static boolean isSuccess(Map<String, Object> certResult) {
        return Boolean.TRUE.equals(certResult.get(KEY_SUCCESS));
    }
}
