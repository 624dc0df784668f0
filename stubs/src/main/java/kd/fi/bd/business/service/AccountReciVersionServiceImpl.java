// Stand-in for the base-data module's reciprocal-account version service, computed from bd_accountview.
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.interfaces.service.IAccountReciVersionService;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.vo.AccCheckAccountInfo;

public class AccountReciVersionServiceImpl implements IAccountReciVersionService {

    private static final String SELECT = "id, masterid, startdate, enddate, accheck, isleaf, "
            + "checkitementry.asstactitem asstactitem, checkitementry.enaccheck enaccheck";

    /** One account version with its reciprocal dimensions. */
    private static final class Version {
        long id;
        long masterId;
        Date start;
        Date end;
        boolean eligible;
        final Set<Long> assists = new HashSet<>();
    }

    /**
     * Groups the versions of each master (ordered by start date): a run of consecutive reciprocal (accheck) leaf
     * versions with the same reciprocal dimensions is one group; any other version ends the run.
     */
    private Set<AccCheckAccountInfo> group(long orgId, long accountTableId, long periodId, Set<Long> masterIds) {
        List<AccCheckAccountInfo> result = new ArrayList<>();
        if (masterIds != null && masterIds.isEmpty()) {
            return new HashSet<>();
        }
        List<QFilter> filters = new ArrayList<>(1);
        if (masterIds != null) {
            filters.add(new QFilter("masterid", "in", masterIds));
        }
        Map<Long, Version> versions = new LinkedHashMap<>();
        try (DataSet ds = AccountUtils.queryAccountDataSet(orgId, accountTableId, SELECT, filters)) {
            for (Row row : ds) {
                Version v = versions.computeIfAbsent(row.getLong("id"), k -> new Version());
                v.id = row.getLong("id");
                v.masterId = row.getLong("masterid");
                v.start = row.getDate("startdate");
                v.end = row.getDate("enddate");
                v.eligible = Boolean.TRUE.equals(row.getBoolean("accheck")) && Boolean.TRUE.equals(row.getBoolean("isleaf"));
                Long item = row.getLong("asstactitem");
                if (item != null && item != 0L && Boolean.TRUE.equals(row.getBoolean("enaccheck"))) {
                    v.assists.add(item);
                }
            }
        }
        Map<Long, List<Version>> byMaster = new LinkedHashMap<>();
        for (Version v : versions.values()) {
            byMaster.computeIfAbsent(v.masterId, k -> new ArrayList<>()).add(v);
        }
        Date periodEnd = null;
        if (periodId != 0L) {
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
            periodEnd = period == null ? null : period.getDate("enddate");
        }
        for (List<Version> list : byMaster.values()) {
            list.sort((a, b) -> a.start.compareTo(b.start));
            AccCheckAccountInfo current = null;
            for (Version v : list) {
                if (!v.eligible) {
                    current = null;
                    continue;
                }
                if (current == null || !current.getAssists().equals(v.assists)) {
                    current = new AccCheckAccountInfo(v.masterId, v.assists);
                    result.add(current);
                }
                current.addVersion(v.id, v.start, v.end);
            }
        }
        if (periodEnd != null) {
            Date end = periodEnd;
            result.removeIf(g -> g.getDateInterval().item1.compareTo(end) > 0 || g.getDateInterval().item2.compareTo(end) <= 0);
        }
        return new HashSet<>(result);
    }

    @Override
    public Set<AccCheckAccountInfo> queryAccheckAccounts(Long orgId, Long accountTableId, long periodId, Set<Long> masterIds) {
        return group(orgId, accountTableId, periodId, masterIds);
    }

    @Override
    public Map<Long, Set<AccCheckAccountInfo>> queryAccheckAccounts(Set<Long> orgIds, Long accountTableId, long periodId,
                                                                    Set<Long> masterIds) {
        Map<Long, Set<AccCheckAccountInfo>> map = new HashMap<>();
        for (Long orgId : orgIds) {
            map.put(orgId, group(orgId, accountTableId, periodId, masterIds));
        }
        return map;
    }

    @Override
    public Set<AccCheckAccountInfo> queryHistorAccheckAccounts(Long orgId, Long oldAccountTableId, long periodId, Set<Long> masterIds) {
        return group(orgId, oldAccountTableId, periodId, masterIds);
    }

    @Override
    public Set<Long> queryCurrOrgAccCheckIdsById(Long orgId, Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "masterid, accounttable",
                new QFilter("id", "=", accountId).toArray());
        if (account == null) {
            return new HashSet<>();
        }
        Set<Long> master = new HashSet<>();
        master.add(account.getLong("masterid"));
        for (AccCheckAccountInfo g : group(orgId, account.getLong("accounttable"), 0L, master)) {
            if (g.getAccountIds().contains(accountId)) {
                return new HashSet<>(g.getAccountIds());
            }
        }
        return new HashSet<>();
    }
}
