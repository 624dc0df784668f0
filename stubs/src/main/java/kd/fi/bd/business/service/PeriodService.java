// Stand-in for the base-data module's period service: loads a bd_period row's end date.
package kd.fi.bd.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.vo.PeriodVO;

public class PeriodService {

    /** The period with this id; throws KDBizException when there is none. */
    public static PeriodVO loadSingle(long periodId) {
        DynamicObject p = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
        if (p == null) {
            throw new KDBizException("period " + periodId + " does not exist");
        }
        return new PeriodVO(p.getDate("enddate"));
    }
}
