// Stand-in for the base-data module's period value object (a bd_period row).
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Date;

public class PeriodVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final Date beginDate;
    private final Date endDate;

    public PeriodVO(long id, Date beginDate, Date endDate) {
        this.id = id;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public long getId() {
        return id;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
