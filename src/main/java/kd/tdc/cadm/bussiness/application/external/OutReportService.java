/*
 * Stores cadre out-of-office reports by passing the given report objects to the repository's save
 * in one call.
 */
package kd.tdc.cadm.bussiness.application.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 干部外出报备 (cadm_outreport: person, outdecdate, returndecdate, outrealdate, returnrealdate,
 * creator …)
 */
public class OutReportService {

    private static final HRBaseServiceHelper OUT_REPORT_REPOSITORY = new HRBaseServiceHelper("cadm_outreport");

    public void save(DynamicObject[] outReports) {
        OUT_REPORT_REPOSITORY.save(outReports);
    }
}
