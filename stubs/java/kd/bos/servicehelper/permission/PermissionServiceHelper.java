// Stand-in of the host platform: the permission service, answering from held grants.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Answers from what the host holds: super users, grants of a permission item on an entity of an
 * app, and the orgs a grant covers (all orgs unless the host limited them).
 */
public class PermissionServiceHelper {

    private static final Set<Long> SUPER_USERS = ConcurrentHashMap.newKeySet();
    /** Grant key -> permitted org ids; null value = all orgs. */
    private static final Map<String, List<Long>> GRANTS = new ConcurrentHashMap<>();
    private static final List<Long> ALL_ORGS = new ArrayList<>();

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return isSuperUser(userId) || GRANTS.containsKey(key(userId, appId, entityNumber, permItemId));
    }

    /**
     * The orgs of the user's grant. viewType (the org view) is not told apart here. Without a
     * grant the user has no org.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
                                                  String permItemId) {
        if (isSuperUser(userId)) {
            return new HasPermOrgResult(true, null);
        }
        List<Long> orgs = GRANTS.get(key(userId, appId, entityNumber, permItemId));
        if (orgs == null) {
            return new HasPermOrgResult(false, null);
        }
        return orgs == ALL_ORGS ? new HasPermOrgResult(true, null) : new HasPermOrgResult(false, orgs);
    }

    /** Host side: makes a user a super user. */
    public static void addSuperUser(long userId) {
        SUPER_USERS.add(userId);
    }

    /**
     * Host side: grants a permission item on an entity of an app, for the given orgs; null orgs
     * means all orgs.
     */
    public static void grant(long userId, String appId, String entityNumber, String permItemId, List<Long> orgIds) {
        GRANTS.put(key(userId, appId, entityNumber, permItemId), orgIds == null ? ALL_ORGS : new ArrayList<>(orgIds));
    }

    /** Host side: forgets every super user and grant. */
    public static void clear() {
        SUPER_USERS.clear();
        GRANTS.clear();
    }

    private static String key(long userId, String appId, String entityNumber, String permItemId) {
        return userId + "|" + appId + "|" + entityNumber + "|" + permItemId;
    }
}
