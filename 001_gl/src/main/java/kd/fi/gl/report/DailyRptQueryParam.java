package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Parameters of the daily-style reports: the selected org (org) in its org view (orgview) with the
 * orgs below it, the periods holding the start and end dates (startdate, enddate; else the start and
 * end periods), and the assist display options (showassist, showcomassist, comassist: common assist
 * keys separated by commas).
 */
public class DailyRptQueryParam extends QueryParamRpt {
    private static final long serialVersionUID = 1L;

    private long porg;
    private long orgViewId;
    private List<Long> orgs = new ArrayList<>();
    private long periodId;
    private long periodEndId;
    private boolean showAssist;
    private boolean showComassist;
    private List<String> commonAssistKeys = new ArrayList<>();

    public DailyRptQueryParam() {
    }

    public DailyRptQueryParam(FilterInfo filter, String entityId) {
        super(filter);
        this.porg = filter.getLong("org");
        this.orgViewId = filter.getLong("orgview");
        this.orgs.add(porg);
        // The TreeSet removes duplicate child ids and sorts them ascending after the selected org.
        orgs.addAll(new TreeSet<>(AccSysUtil.getChildOrgId("10", orgViewId, Collections.singleton(porg), false)));
        // porg must be assigned before these calls, because periodAt looks up the book by it.
        this.periodId = periodAt(filter, "startdate", getStartPeriod());
        this.periodEndId = periodAt(filter, "enddate", getEndPeriod());
        this.showAssist = filter.getBoolean("showassist");
        this.showComassist = filter.getBoolean("showcomassist");
        String keys = filter.getString("comassist");
        // A null or blank value leaves the list empty. Otherwise each comma-separated piece is
        // trimmed, so "a, b" gives [a, b].
        if (keys != null && !keys.trim().isEmpty()) {
            Arrays.stream(keys.split(",")).map(String::trim).forEach(commonAssistKeys::add);
        }
    }

    /** The id of the period of the book's period type holding the filter's date, else def. */
    private long periodAt(FilterInfo filter, String dateKey, long def) {
        Date date = filter.getDate(dateKey);
        // Without a date, no book is looked up. If no book or no period is found, the default
        // period is returned.
        AccountBookInfo book = date == null ? null : AccSysUtil.getBookFromAccSys(porg, filter.getLong("booktype"));
        DynamicObject period = book == null ? null : PeriodUtil.getPeriodByDate(date, book.getPeriodTypeId());
        return period == null ? def : period.getLong("id");
    }

    /** The selected org first, then the orgs below it. */
    public List<Long> getOrgs() {
        return orgs;
    }

    public long getPorg() {
        return porg;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getPeriodEndId() {
        return periodEndId;
    }

    public boolean isShowAssist() {
        return showAssist;
    }

    public boolean isShowComassist() {
        return showComassist;
    }

    public List<String> getCommonAssistKeys() {
        return commonAssistKeys;
    }
}
