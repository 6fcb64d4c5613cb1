/*
 * Reads and rewrites the per-employee match results of a brew bill stored in cadm_brewmatch. Both
 * queries share one field list. saveBrewMatchData reuses the bill-wide query to find the rows it
 * will overwrite, so an employee who already has a row gets it refilled in place rather than a
 * second row.
 */
package kd.tdc.cadm.bussiness.domain.brew.entityservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.cadm.bussiness.domain.brew.entity.BrewMatchBo;

/**
 * 酝酿任免匹配结果实体服务 (cadm_brewmatch: one row per brew bill and employee, brewbill, employee,
 * person, matchentry{matchitem, matchresult, remark}).
 */
public class BrewMatchEntityService {

    private static final HRBaseServiceHelper BREW_MATCH_REPOSITORY = new HRBaseServiceHelper("cadm_brewmatch");

    /**
     * saveBrewMatchData reads employee.id and the matchentry rows from what these queries return,
     * so those fields must stay in the list.
     */
    private static final String SELECT_PROPERTIES =
            "id,brewbill,employee,person,matchentry.matchitem,matchentry.matchresult,matchentry.remark";

    /**
     * 查询酝酿动议单的匹配结果
     *
     * @param brewBillId 酝酿动议单id
     * @return 匹配结果
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId) {
        return BREW_MATCH_REPOSITORY.query(SELECT_PROPERTIES,
                new QFilter[]{new QFilter("brewbill", "=", brewBillId)});
    }

    /**
     * 查询酝酿动议单中某员工的匹配结果
     *
     * @param brewBillId 酝酿动议单id
     * @param employeeId 员工id
     * @return 匹配结果
     */
    public DynamicObject[] queryBrewMatchResult(Long brewBillId, Long employeeId) {
        return BREW_MATCH_REPOSITORY.query(SELECT_PROPERTIES,
                new QFilter[]{new QFilter("brewbill", "=", brewBillId), new QFilter("employee", "=", employeeId)});
    }

    /**
     * 保存酝酿匹配结果: the given results replace every earlier result of the brew bill.
     *
     * @param brewBillId 酝酿动议单id
     * @param matchData  员工id -> 匹配项结果
     */
    public void saveBrewMatchData(Long brewBillId, Map<Long, List<BrewMatchBo>> matchData) {
        DynamicObject[] existRows = queryBrewMatchResult(brewBillId);
        // Keyed by employee id. For example, with existing rows for employees 1 and 2 and
        // matchData {2:[a,b], 3:[c]}, row 1 is saved with no entries, row 2 with a and b, and a
        // new row 3 with c.
        Map<Long, DynamicObject> rowByEmployee = new HashMap<>(existRows.length);
        for (DynamicObject row : existRows) {
            // Earlier results of employees absent from matchData are cleared too.
            row.getDynamicObjectCollection("matchentry").clear();
            rowByEmployee.put(row.getLong("employee.id"), row);
        }
        // Seeding the save list with every existing row is what persists the emptied entries of
        // employees left out of matchData.
        List<DynamicObject> saveRows = new ArrayList<>(rowByEmployee.values());
        for (Map.Entry<Long, List<BrewMatchBo>> employeeData : matchData.entrySet()) {
            DynamicObject row = rowByEmployee.get(employeeData.getKey());
            if (row == null) {
                row = BREW_MATCH_REPOSITORY.generateEmptyDynamicObject();
                row.set("brewbill", brewBillId);
                row.set("employee", employeeData.getKey());
                saveRows.add(row);
            }
            DynamicObjectCollection matchEntry = row.getDynamicObjectCollection("matchentry");
            for (BrewMatchBo matchBo : employeeData.getValue()) {
                // Set once per item, so the last item's person wins. An employee with an empty
                // list gets no person set and no entries.
                row.set("person", matchBo.getPersonId());
                DynamicObject item = matchEntry.addNew();
                item.set("matchitem", matchBo.getMatchItem());
                item.set("matchresult", matchBo.getMatchResult());
                item.set("remark", matchBo.getRemark());
            }
        }
        // One save call writes the refilled, emptied and new rows together.
        BREW_MATCH_REPOSITORY.save(saveRows.toArray(new DynamicObject[0]));
    }
}
