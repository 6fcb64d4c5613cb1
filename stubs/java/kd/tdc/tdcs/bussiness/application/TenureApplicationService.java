// Stand-in of the sibling module kd.tdc.tdcs: the relational configs that tenures are later pulled from.
package kd.tdc.tdcs.bussiness.application;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes the relation rows of completed appoint and dismiss bills: tdcs_relational (keyed by
 * appointid) and tdcs_dismissrelation (keyed by dismissbillid). A row is written not yet pulled
 * (ispull false); the module's tenure jobs pull it. The answer carries the saved row's id.
 */
public class TenureApplicationService {

    private static final String[] RELATIONAL_FIELDS = {"appointid", "employee", "person", "adminorg", "empposrel",
            "position", "job", "standardposition", "positiontype"};
    private static final String[] DISMISS_RELATION_FIELDS = {"dismissbillid", "employee", "adminorg", "empposrel",
            "position", "job", "standardposition", "positiontype"};

    /** Inserts or replaces the tdcs_relational row of the appoint bill (map key "appointid"). */
    public ApiResult updateRelationalConfig4Nominate(Map<String, Object> param) {
        return saveRelation("tdcs_relational", "appointid", RELATIONAL_FIELDS, param);
    }

    /** Inserts or replaces the tdcs_dismissrelation row of the dismiss bill (map key "dismissbillid"). */
    public ApiResult updateDismissRelationalConfig4Dismiss(Map<String, Object> param) {
        return saveRelation("tdcs_dismissrelation", "dismissbillid", DISMISS_RELATION_FIELDS, param);
    }

    private ApiResult saveRelation(String entityNumber, String billKey, String[] fields, Map<String, Object> param) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject row = helper.queryOne("id", new QFilter[]{new QFilter(billKey, "=", param.get(billKey))});
        if (row == null) {
            row = helper.generateEmptyDynamicObject();
        }
        for (String field : fields) {
            row.set(field, param.get(field));
        }
        row.set("ispull", Boolean.FALSE);
        row.set("pulltime", null);
        row.set("modifier", RequestContext.get().getCurrUserId());
        row.set("modifytime", new Date());
        helper.saveOne(row);
        return ApiResult.success(row.getLong("id"));
    }
}
