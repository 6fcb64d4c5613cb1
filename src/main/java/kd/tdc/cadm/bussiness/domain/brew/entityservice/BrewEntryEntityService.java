/*
 * Reads the candidate rows of one brew bill from cadm_brewcandidateentry and returns them as a
 * DynamicObjectCollection rather than the array the repository gives back.
 */
package kd.tdc.cadm.bussiness.domain.brew.entityservice;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 酝酿候选人实体服务 (cadm_brewcandidateentry: brewbillid, person, employee, depemp, nomhandler)
 */
public class BrewEntryEntityService {

    private static final HRBaseServiceHelper BREW_CANDIDATE_REPOSITORY = new HRBaseServiceHelper("cadm_brewcandidateentry");

    /**
     * 获取动议单的候选人行
     *
     * @param brewId 动议单id
     * @return 候选人行, empty when the bill has none
     */
    public DynamicObjectCollection getBrewEntry(long brewId) {
        // Only the listed fields are loaded, so a caller that reads any other candidate field
        // needs it added to this list.
        DynamicObject[] candidates = BREW_CANDIDATE_REPOSITORY.query("id,brewbillid,person,employee,depemp,nomhandler",
                new QFilter[]{new QFilter("brewbillid", "=", brewId)});
        DynamicObjectCollection entry = new DynamicObjectCollection();
        entry.addAll(Arrays.asList(candidates));
        return entry;
    }
}
