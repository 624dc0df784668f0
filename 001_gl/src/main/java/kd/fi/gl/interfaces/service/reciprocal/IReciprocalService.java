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
     * entityName, lang and qualifiedNumber are passed through to the data set.
     */
    DataSet queryAcccuDataSet(String entityName, AcccuQueryParam param, Collection<QFilter> addFilters, String lang, String qualifiedNumber);

    DataSet queryAcccuDataSet(String entityName, List<AcccuSegParam> params, Collection<QFilter> addFilters, String lang, String qualifiedNumber);

    DataSet queryUnAcccuDataSet(String entityName, AcccuQueryParam param, Collection<QFilter> addFilters, String lang, String qualifiedNumber);

    DataSet queryUnAcccuDataSet(String entityName, List<AcccuSegParam> params, Collection<QFilter> addFilters, String lang, String qualifiedNumber);

    /**
     * Builds segment query parameters from an org, a check account, account ids and a check date.
     */
    List<AcccuSegParam> getAcccuQueryParams(Long orgId, Long checkAccountId, Set<Long> accountIds, Long checkDate);

    List<AcccuSegParam> getAcccuQueryParams(Long bookId, Set<AccCheckAccountInfo> accInfos);

    /**
     * Returns a set here, unlike the list overloads, so duplicate segments are merged.
     */
    Set<AcccuSegParam> getAcccuQueryParams(AccountBookInfo bookInfo, Long currency, Set<Long> accIds, DynamicObject exchangeType,
                                           DynamicObject baseData_AmountPreci);

    /**
     * Selects the data that still needs end-of-period initialization for a book, optionally split
     * by type.
     */
    DataSet queryNeedEndInitByBookInfo(AccountBookInfo bookInfo, Long org, Set<Long> accIds, boolean regardType);

    DataSet queryCurEndInitDataSet(Set<Long> orgs, Set<Long> acctSets, Long acctPeriodId, long scheme, Collection<Long> curIds);

    DataSet queryCurEndInitDataSet(String qualifiedNumber, Long org, Long queryEntry, Long acctPeriod, long scheme, Set<Long> accts, String lang, String entityName);

    DataSet queryReciInitState(String entityName, AcccuQueryParam param, List<QFilter> addFilters, String lang, String qualifiedNumber);

    DataSet queryReciInitState(String entityName, List<AcccuSegParam> params, List<QFilter> addFilters, String lang,
        String qualifiedNumber);

    /**
     * Both filter builders take the previous period, to find accounts whose end state carries into
     * the current one.
     */
    QFilter getEndInitAcctMIdFilter(Set<Long> orgs, Set<Long> acctSets, Long preAcctPeriodId, Long reciSchemeId, Set<Long> needEndInitAccountId);

    QFilter queryEndInitFilter(Set<Long> orgs, Long acctSets, Long preAcctPeriodId, Long reciSchemeId, Set<Long> needEndInitAccountId);

    DataSet queryReciLogDataSet(String entityName, List<QFilter> addFilters, List<AcccuSegParam> params, String id, String qualifiedNumber);

    DataSet queryReciLogDataSet(String entityName, List<QFilter> addFilters, AcccuQueryParam param, String id, String qualifiedNumber);

    Set<Long> queryVersionAcctIds(Long org, Long reciSchemeId);

    Set<Long> queryAccountTableRefIds(Long destOrg, Long reciSchemeId, long orgid, Set<Long> needEndInitAccountId);

    Set<Long> getAllInitAcctIds(Long org, Long reciSchemeId, Long acctPeriodId);

    List<QFilter> getReciPeriodFilter(Long org, Long reciSchemeId, Long acctPeriodId, Long acctSetId);

    /**
     * Reports whether an end-of-period initial state exists for the org, scheme and id.
     */
    boolean existsEndInitState(long orgId, long curScheme, Long id);

    Collection<ReciprocalAccountVo> queryAccountVersionInfos(long reciSchemeId, long org, long orgId, Set<Long> acctIds);

}
