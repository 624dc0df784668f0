package kd.fi.gl.interfaces.service.reciprocal;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.vo.AccCheckAccountInfo;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;
import kd.fi.gl.reciprocal.vo.ReciprocalAccountVo;

/**
 * Queries for reciprocal (current account) write-off data: written-off and not-yet-written-off
 * entries, end-of-period initial states, logs and account versions.
 */
public interface IReciprocalService {

    /**
     * A single query parameter and a list of segment parameters are two forms of the same query;
     * algoKey, selectFields and orderBys are passed through to the data set.
     */
    DataSet queryAcccuDataSet(String algoKey, AcccuQueryParam acccuQueryParam, Collection<QFilter> customerFilters, String selectFields, String orderBys);

    DataSet queryAcccuDataSet(String algoKey, List<AcccuSegParam> acccuSegParams, Collection<QFilter> acccurrentFilters, String selectFields, String orderBys);

    DataSet queryUnAcccuDataSet(String algoKey, AcccuQueryParam acccuQueryParam, Collection<QFilter> customerFilters, String selectFields, String orderBys);

    DataSet queryUnAcccuDataSet(String algoKey, List<AcccuSegParam> acccuSegParams, Collection<QFilter> customerFilters, String selectFields, String orderBys);

    /**
     * Builds segment query parameters from an org, an account table, account master ids and a period.
     */
    List<AcccuSegParam> getAcccuQueryParams(Long orgId, Long accountTableId, Set<Long> acctMIdList, Long currentPeriodId);

    List<AcccuSegParam> getAcccuQueryParams(Long periodId, Set<AccCheckAccountInfo> accCheckAccountInfos);

    /**
     * Returns a set here, unlike the list overloads, so duplicate segments are merged.
     */
    Set<AcccuSegParam> getAcccuQueryParams(AccountBookInfo accountBookInfo, Long accountTableId, Set<Long> acctMasterIds, DynamicObject startPeriod,
                                           DynamicObject endPeriod);

    /**
     * Selects the data that still needs end-of-period initialization for a book, optionally without
     * the accounts already initialized under the previous account table.
     */
    DataSet queryNeedEndInitByBookInfo(AccountBookInfo accountBookInfo, Long accountTableId, Set<Long> acctMasterIds, boolean isTableRefInitAccount);

    DataSet queryCurEndInitDataSet(Set<Long> orgIds, Set<Long> bookTypeIds, Long accountTableId, long periodId, Collection<Long> acctMasterIds);

    DataSet queryCurEndInitDataSet(String algoKey, Long orgId, Long bookTypeId, Long accountTableId, long periodId, Set<Long> acctMasterIds, String selectFields, String orderBys);

    DataSet queryReciInitState(String algoKey, AcccuQueryParam acccuQueryParam, List<QFilter> customFilters, String selectFields, String orderBys);

    DataSet queryReciInitState(String algoKey, List<AcccuSegParam> acccuSegParams, List<QFilter> customFilters, String selectFields,
        String orderBys);

    /**
     * Both filter builders take a period, to find accounts whose initialization was ended in or
     * before it.
     */
    QFilter getEndInitAcctMIdFilter(Set<Long> orgIds, Set<Long> bookTypeIds, Long accountTableId, Long periodId, Set<Long> acctMasterIds);

    QFilter queryEndInitFilter(Set<Long> orgs, Long bookType, Long accountTableId, Long periodId, Set<Long> acctMasterIds);

    DataSet queryReciLogDataSet(String algoKey, List<QFilter> logFilters, List<AcccuSegParam> acccuSegParams, String selectFields, String orderBys);

    DataSet queryReciLogDataSet(String algoKey, List<QFilter> logFilters, AcccuQueryParam acccuQueryParam, String selectFields, String orderBys);

    Set<Long> queryVersionAcctIds(Long orgId, Long accountId);

    Set<Long> queryAccountTableRefIds(Long orgId, Long bookTypeId, long accountTableId, Set<Long> acctIds);

    Set<Long> getAllInitAcctIds(Long orgId, Long bookTypeId, Long accountTableId);

    List<QFilter> getReciPeriodFilter(Long orgId, Long periodId, Long accountMId, Long accountTableId);

    /**
     * Reports whether an end-of-period initial state exists for the org, book type and account.
     */
    boolean existsEndInitState(long orgId, long bookTypeId, Long accountId);

    Collection<ReciprocalAccountVo> queryAccountVersionInfos(long orgId, long accountTableId, long endPeriodId, Set<Long> masterIds);

}
