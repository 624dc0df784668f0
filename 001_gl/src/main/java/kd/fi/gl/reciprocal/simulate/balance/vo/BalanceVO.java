package kd.fi.gl.reciprocal.simulate.balance.vo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The balance of one key (currency and assist values) still to be made up of open items, as
 * absolute foreign and local amounts with their sides (1: the account's own side, -1: the other).
 * lastDate is the latest booked date of the key's records seen so far.
 */
public class BalanceVO {

    private BigDecimal remainFor;
    private BigDecimal remain;
    private final int dcFor;
    private final int dc;
    private Date lastDate;

    /**
     * lastDate stays null until it is set.
     */
    public BalanceVO(BigDecimal remainFor, BigDecimal remain, int dcFor, int dc) {
        this.remainFor = remainFor;
        this.remain = remain;
        this.dcFor = dcFor;
        this.dc = dc;
    }

    public BigDecimal getRemainFor() {
        return remainFor;
    }

    public void setRemainFor(BigDecimal remainFor) {
        this.remainFor = remainFor;
    }

    public BigDecimal getRemain() {
        return remain;
    }

    public void setRemain(BigDecimal remain) {
        this.remain = remain;
    }

    public int getDcFor() {
        return dcFor;
    }

    public int getDc() {
        return dc;
    }

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    /** Whether some foreign or local balance is left. */
    public boolean hasRemain() {
        // Both remains must be non-null here. Because they are absolute values, only a positive
        // amount counts as left.
        return remainFor.signum() > 0 || remain.signum() > 0;
    }

    @Override
    public String toString() {
        return "BalanceVO{remainFor=" + remainFor + ", remain=" + remain + ", dcFor=" + dcFor + ", dc=" + dc + "}";
    }
}
