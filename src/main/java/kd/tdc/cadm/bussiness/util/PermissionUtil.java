/*
 * Builds the query filters that limit what a user may see of an entity for one permission item. A
 * super user gets an empty list. A user who fails the permission check gets a single filter that
 * matches nothing. Any other user gets an org filter, unless they hold every org, followed by the
 * data rule filter returned by the hrcs service.
 */
package kd.tdc.cadm.bussiness.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 构建权限过滤条件的工具类
 */
public class PermissionUtil {
    public static List<QFilter> getPermissionQFilter(String entityNum, long userId, String permItemId) {
        List<QFilter> qFilters = new ArrayList<>(10);
        boolean superUser = PermissionServiceHelper.isSuperUser(userId);
        if (superUser) {
            // 当前用户为管理员
            return qFilters;
        }
        boolean permission = PermissionServiceHelper.checkPermission(userId, "1W6FQ9DP=KX3", entityNum, permItemId);
        if (!permission) {
            // The condition 1 != 1 is false for every row, so a query that uses this filter
            // returns nothing.
            QFilter nullFilter = new QFilter("1", "!=", 1);
            qFilters.add(nullFilter);
            return qFilters;
        }
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "34", "1W6FQ9DP=KX3", entityNum, permItemId);
        // When all orgs are permitted, no org filter is added, and only the data rule below limits
        // the rows.
        if (!result.hasAllOrgPerm()) {
            QFilter permFilter = new QFilter("org", "in", result.getHasPermOrgs());
            qFilters.add(permFilter);
        }
        // The result of the service call is cast to QFilter and added as returned. The trailing
        // null fills the last argument passed to getDataRule.
        QFilter dataRuleFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "getDataRule", new Object[] { userId, "1W6FQ9DP=KX3", entityNum, permItemId, null });
        qFilters.add(dataRuleFilter);
        return qFilters;
    }
}
