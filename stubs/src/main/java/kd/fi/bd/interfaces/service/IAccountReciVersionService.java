// Stand-in for the base-data module's service of reciprocal-account versions (groups of versions with the same reciprocal dimensions).
package kd.fi.bd.interfaces.service;

import java.util.Map;
import java.util.Set;

import kd.fi.bd.vo.AccCheckAccountInfo;

public interface IAccountReciVersionService {

    /** Version groups of the org's reciprocal leaf accounts in the table; masterIds null = all; periodId 0 = any time. */
    Set<AccCheckAccountInfo> queryAccheckAccounts(Long orgId, Long accountTableId, long periodId, Set<Long> masterIds);

    /** The same per org. */
    Map<Long, Set<AccCheckAccountInfo>> queryAccheckAccounts(Set<Long> orgIds, Long accountTableId, long periodId, Set<Long> masterIds);

    /** The same on a superseded account table. */
    Set<AccCheckAccountInfo> queryHistorAccheckAccounts(Long orgId, Long oldAccountTableId, long periodId, Set<Long> masterIds);

    /** Ids of every version in the group of accountId within the org; empty when it has none. */
    Set<Long> queryCurrOrgAccCheckIdsById(Long orgId, Long accountId);
}
