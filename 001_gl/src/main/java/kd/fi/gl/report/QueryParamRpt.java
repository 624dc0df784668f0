package kd.fi.gl.report;

import java.io.Serializable;

import kd.bos.entity.report.FilterInfo;

/**
 * Parameters of a ledger report read from its filter: the period range (startperiod, endperiod), whether
 * amounts go by currency (any currency choice but "basecurrency"), quantities (showqty), the end
 * direction by account (showdatabydc) and the zero-row options (nozeroamount: hide groups without
 * movement; nozerosumamount: no total rows for periods without movement).
 */
public class QueryParamRpt implements Serializable {
    private static final long serialVersionUID = 1L;

    private long startPeriod;
    private long endPeriod;
    private boolean queryCurrency;
    private boolean showQty;
    private boolean showDataByDC;
    private boolean noZeroAmount;
    private boolean noZeroSumAmount;

    /**
     * Leaves both periods at 0 and every flag false.
     */
    public QueryParamRpt() {
    }

    public QueryParamRpt(FilterInfo filter) {
        this.startPeriod = filter.getLong("startperiod");
        this.endPeriod = filter.getLong("endperiod");
        String currency = filter.getString("currency");
        // A missing currency counts as base currency, so queryCurrency is false. Any other value
        // than "basecurrency" turns it on.
        this.queryCurrency = currency != null && !"basecurrency".equals(currency);
        this.showQty = filter.getBoolean("showqty");
        this.showDataByDC = filter.getBoolean("showdatabydc");
        this.noZeroAmount = filter.getBoolean("nozeroamount");
        this.noZeroSumAmount = filter.getBoolean("nozerosumamount");
    }

    public long getStartPeriod() {
        return startPeriod;
    }

    public long getEndPeriod() {
        return endPeriod;
    }

    public boolean isQueryCurrency() {
        return queryCurrency;
    }

    public boolean isShowQty() {
        return showQty;
    }

    public boolean isShowDataByDC() {
        return showDataByDC;
    }

    public boolean isNoZeroAmount() {
        return noZeroAmount;
    }

    public boolean isNoZeroSumAmount() {
        return noZeroSumAmount;
    }
}
