// Stand-in for the base-data module's period value object (the end date of a bd_period row).
package kd.fi.bd.business.vo;

import java.io.Serializable;
import java.util.Date;

public class PeriodVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Date endDate;

    public PeriodVO(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
