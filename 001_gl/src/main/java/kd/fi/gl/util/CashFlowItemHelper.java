package kd.fi.gl.util;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.service.PeriodService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;

/**
 * Cash-flow item lookups.
 */
public class CashFlowItemHelper {

    /**
     * The ids of the cash-flow items the org may use (with withChildOrgs, the org or any org below it)
     * that are valid at the end of the period; with onlyLeaf only leaf items.
     */
    public static Set<Long> getAllCfitemIdsByOrg(long orgId, long orgViewId, long periodId, boolean withChildOrgs,
            boolean onlyLeaf) {
        Set<Long> orgIds = withChildOrgs ? AccSysUtil.getChildOrgId("10", orgViewId, Collections.singleton(orgId), true)
                : Collections.singleton(orgId);
        // The period's end date is the one point of validity: an item counts when it starts on or
        // before that day and ends after it. An item ending on that exact day is left out.
        Date date = PeriodService.loadSingle(periodId).getEndDate();
        // This is a set, so an item that several orgs may use is returned once.
        Set<Long> ids = new HashSet<>();
        for (Long org : orgIds) {
            // The base-data filter is built per org, so there is one query per org.
            QFilterBuilder filter = new QFilterBuilder().add(BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", org))
                    .add("startdate", "<=", date).add("enddate", ">", date);
            if (onlyLeaf) {
                filter.addEqual("isleaf", Boolean.TRUE);
            }
            for (DynamicObject item : QueryServiceHelper.query("gl_cashflowitem", "id", filter.toArray(new QFilter[0]))) {
                ids.add(item.getLong("id"));
            }
        }
        return ids;
    }
}
