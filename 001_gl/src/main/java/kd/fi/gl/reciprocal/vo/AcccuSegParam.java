/*
 * Describes one period range, by period ids and by dates, together with the account master ids
 * that fall into it. It is used to split accounting-organization work into segments.
 */
package kd.fi.gl.reciprocal.vo;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * <p>用于拆分核算组织参数对象</p>
 */
public class AcccuSegParam {
    private Long startPeriodId;
    private Date startDate;
    private Long endPeriodId;
    private Date endDate;

    /**
     * Final and initially empty; callers populate it only by adding ids to the set that the getter
     * returns.
     */
    private final Set<Long> acctMasterIds = new HashSet<>(8);

    public AcccuSegParam() {
    }

    public AcccuSegParam(Long startPeriodId, Date startDate, Long endPeriodId, Date endDate) {
        this.startPeriodId = startPeriodId;
        this.startDate = startDate;
        this.endPeriodId = endPeriodId;
        this.endDate = endDate;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Long> getAcctMasterIds() {
        return acctMasterIds;
    }

    /**
     * Equality ignores acctMasterIds: two ranges with the same start and end periods and dates are
     * equal even when their id sets differ. Such an object can therefore act as a map key while
     * its ids are still being collected.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AcccuSegParam that = (AcccuSegParam) o;
        return Objects.equals(startPeriodId, that.startPeriodId) && Objects.equals(startDate, that.startDate) && Objects.equals(endPeriodId, that.endPeriodId) && Objects.equals(endDate, that.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startPeriodId, startDate, endPeriodId, endDate);
    }
}
