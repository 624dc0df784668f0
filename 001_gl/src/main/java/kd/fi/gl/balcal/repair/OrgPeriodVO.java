/*
 * Immutable value key of an org, book type and period id; equals and hashCode compare all three
 * ids, so it can key hash maps and sets.
 */
package kd.fi.gl.balcal.repair;

import java.util.Objects;

/**
 * Key of an org, book type and period.
 */
public class OrgPeriodVO {

    public final long orgId;
    public final long bookTypeId;
    public final long periodId;

    public OrgPeriodVO(long orgId, long bookTypeId, long periodId) {
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
        this.periodId = periodId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrgPeriodVO that = (OrgPeriodVO) o;
        // Equal only when all three ids match; the getClass check means a subclass instance never
        // equals a plain OrgPeriodVO.
        return orgId == that.orgId && bookTypeId == that.bookTypeId && periodId == that.periodId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, bookTypeId, periodId);
    }

    @Override
    public String toString() {
        return "OrgPeriodVO{orgId=" + orgId + ", bookTypeId=" + bookTypeId + ", periodId=" + periodId + '}';
    }
}
