package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.Date;

/**
 * Where the open items of a group start: the write-off date and the balance side ("1" debit, "-1"
 * credit, "0" when the entries crossed sides).
 */
public class OriginPoint {

    /**
     * Both fields are mutable and can change after the point is created.
     */
    private Date lastWriteOffDate;

    /**
     * isNeedCal compares this field with string equality, so it must be exactly "1", "-1" or "0".
     */
    private String balDc;

    private OriginPoint(Date lastWriteOffDate, String balDc) {
        this.lastWriteOffDate = lastWriteOffDate;
        this.balDc = balDc;
    }

    public static OriginPoint of(Date lastWriteOffDate, String balDc) {
        return new OriginPoint(lastWriteOffDate, balDc);
    }

    public Date getLastWriteOffDate() {
        return lastWriteOffDate;
    }

    public void setLastWriteOffDate(Date lastWriteOffDate) {
        this.lastWriteOffDate = lastWriteOffDate;
    }

    public String getBalDc() {
        return balDc;
    }

    public void setBalDc(String balDc) {
        this.balDc = balDc;
    }

    @Override
    public String toString() {
        return "OriginPoint{" + lastWriteOffDate + ", " + balDc + "}";
    }
}
