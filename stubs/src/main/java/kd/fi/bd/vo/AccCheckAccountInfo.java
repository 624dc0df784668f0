// Stand-in for the base-data module's reciprocal-account version group: consecutive versions of one master account with the same reciprocal dimensions.
package kd.fi.bd.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;

public class AccCheckAccountInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long masterId;
    private final Tuple<Date, Date> dateInterval = new Tuple<>(null, null);
    private final Set<Long> assists;
    private final Set<Long> accountIds = new LinkedHashSet<>();
    private final Map<Long, Tuple<Date, Date>> versionDateMap = new LinkedHashMap<>();

    /** An empty group of the master with the given reciprocal dimension (bd_asstacttype) ids. */
    public AccCheckAccountInfo(Long masterId, Set<Long> assists) {
        this.masterId = masterId;
        this.assists = new HashSet<>(assists);
    }

    /** Adds a version; versions are added in start-date order, so the interval runs from the first start to the last end. */
    public void addVersion(Long accountId, Date startDate, Date endDate) {
        accountIds.add(accountId);
        versionDateMap.put(accountId, new Tuple<>(startDate, endDate));
        if (dateInterval.item1 == null) {
            dateInterval.item1 = startDate;
        }
        dateInterval.item2 = endDate;
    }

    public Long getMasterId() {
        return masterId;
    }

    /** [first version start date, last version end date). */
    public Tuple<Date, Date> getDateInterval() {
        return dateInterval;
    }

    /** The reciprocal dimension (bd_asstacttype) ids; a mutable set. */
    public Set<Long> getAssists() {
        return assists;
    }

    /** The bd_accountview ids of the versions in the group, in start-date order. */
    public Set<Long> getAccountIds() {
        return accountIds;
    }

    /** Version id -&gt; (startdate, enddate), in start-date order. */
    public Map<Long, Tuple<Date, Date>> getVersionDateMap() {
        return versionDateMap;
    }

    /** Equal when master, interval and versions are equal (the dimension set is left out: callers change it). */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccCheckAccountInfo)) {
            return false;
        }
        AccCheckAccountInfo other = (AccCheckAccountInfo) o;
        return Objects.equals(masterId, other.masterId) && Objects.equals(dateInterval, other.dateInterval)
                && accountIds.equals(other.accountIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(masterId, dateInterval, accountIds);
    }

    @Override
    public String toString() {
        return "AccCheckAccountInfo{masterId=" + masterId + ", interval=" + dateInterval + ", accountIds=" + accountIds
                + ", assists=" + assists + "}";
    }
}
