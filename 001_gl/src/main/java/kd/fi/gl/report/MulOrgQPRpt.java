package kd.fi.gl.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Multi-org parameters of a report read from its filter: the selected orgs (orgs, else org, else the
 * parentOrg common filter), the orgs below them in the org view (orgview) that keep a book of the
 * book type (child orgs, the selected ones included), the book type, the account table and the end
 * period (endperiod, else the period holding bookeddate).
 */
public class MulOrgQPRpt implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Long> orgs = new ArrayList<>();
    private final Set<Long> childOrg = new LinkedHashSet<>();
    private final long bookType;
    private final Long accountTable;
    private long endPeriod;

    /**
     * Orgs come from the first source that yields any id: orgs, then org, then the parentOrg
     * common filter. Later sources are read only while orgs is still empty.
     */
    public MulOrgQPRpt(FilterInfo filter, String entityId) {
        addIds(filter.getValue("orgs"));
        if (orgs.isEmpty()) {
            addIds(filter.getValue("org"));
        }
        QFilter parentOrg = filter.getCommFilter().get("parentOrg");
        if (orgs.isEmpty() && parentOrg != null) {
            addIds(parentOrg.getValue());
        }
        bookType = filter.getLong("booktype");
        accountTable = filter.getLong("accounttable");
        // childOrg keeps getChildOrgId's order and drops duplicates. It keeps only orgs with a
        // book of bookType, so it may be empty.
        for (Long org : AccSysUtil.getChildOrgId("10", filter.getLong("orgview"), new HashSet<>(orgs), true)) {
            if (AccSysUtil.getBookFromAccSys(org, bookType) != null) {
                childOrg.add(org);
            }
        }
        // Zero means no end period was chosen; only then is bookeddate used.
        endPeriod = filter.getLong("endperiod");
        Date bookedDate = filter.getDate("bookeddate");
        if (endPeriod == 0L && bookedDate != null && !childOrg.isEmpty()) {
            // The first child org's book decides the period type. With no child org, endPeriod
            // stays 0.
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(childOrg.iterator().next(), bookType);
            DynamicObject period = PeriodUtil.getPeriodByDate(bookedDate, book.getPeriodTypeId());
            // A date that falls in no period leaves endPeriod at 0.
            endPeriod = period == null ? 0L : period.getLong("id");
        }
    }

    /**
     * Flattens nested collections, reads a DynamicObject's primary key and parses other values as
     * text. Null and blank values add nothing, a non-numeric string throws NumberFormatException,
     * and duplicates are kept.
     */
    private void addIds(Object value) {
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(this::addIds);
        } else if (value instanceof DynamicObject) {
            addIds(((DynamicObject) value).getPkValue());
        } else if (value != null && !value.toString().trim().isEmpty()) {
            orgs.add(value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim()));
        }
    }

    /** Groups by the group fields and sums each sum field. */
    public static DataSet gainSumSet(DataSet ds, String[] groupFields, String[] sumFields) {
        // An empty sumFields yields one row per distinct group, with no sums.
        GroupbyDataSet grouped = ds.groupBy(groupFields);
        for (String f : sumFields) {
            grouped.sum(f);
        }
        return grouped.finish();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Long> getOrgs() {
        return orgs;
    }

    public Set<Long> getChildOrg() {
        return childOrg;
    }

    public long getBookType() {
        return bookType;
    }

    public Long getAccountTable() {
        return accountTable;
    }

    public long getEndPeriod() {
        return endPeriod;
    }
}
