/*
 * An immutable period value set once in the constructor. Nothing is checked, so any of the three
 * fields may be null.
 */
package kd.fi.gl.report.subsidiary;

import java.io.Serializable;
import java.util.Date;

/**
 * One period of the subsidiary ledger: id, year and end date.
 */
public class SubsidiaryPeriod implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long period;
    private final Integer periodyear;
    /**
     * Date is mutable and is stored and returned by reference, so a caller that changes it also
     * changes this period's end date.
     */
    private final Date enddate;

    public SubsidiaryPeriod(Long period, Integer periodyear, Date enddate) {
        this.period = period;
        this.periodyear = periodyear;
        this.enddate = enddate;
    }

    public Long getPeriod() {
        return period;
    }

    public Integer getPeriodyear() {
        return periodyear;
    }

    public Date getEnddate() {
        return enddate;
    }
}
