package kd.fi.gl.reciprocal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SpecialPermItemHelper;

public class ReciprocalUtils {
    private static final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    /**
     * Copies scheme fields from a query row. Keep the field list in step with
     * buildSchemeByDynamicObject, since both feed the same ReciprocalScheme.
     */
    private static ReciprocalScheme buildScheme(Row row) {
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setId(row.getLong("id"));
        scheme.setNumber(row.getString("number"));
        scheme.setOrg(row.getLong("org"));
        scheme.setAccountList(new ArrayList<>());
        scheme.setCurrencyList(new ArrayList<>());
        scheme.setWriteOffMode(row.getString("writeoffmode"));
        // Only ORDER mode reads the ordering and matching options. In other modes these fields
        // keep their defaults and the row columns are ignored.
        if(scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            scheme.setVerifiOrder(row.getString("verifiorder"));
            scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));

            scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
            scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
            scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
            scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
            scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
            scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
        }

        return scheme;

    }

    /**
     * Same mapping as buildScheme but reads a loaded DynamicObject. A field added to one builder
     * must be added to the other.
     */
    private static ReciprocalScheme buildSchemeByDynamicObject(DynamicObject row) {
        ReciprocalScheme scheme = new ReciprocalScheme();
        scheme.setId(row.getLong("id"));
        scheme.setNumber(row.getString("number"));
        scheme.setOrg(row.getLong("org"));
        scheme.setAccountList(new ArrayList<>(8));
        scheme.setCurrencyList(new ArrayList<>(8));
        scheme.setWriteOffMode(row.getString("writeoffmode"));
        if(scheme.getWriteOffMode() == WriteOffMode.ORDER) {
            scheme.setVerifiOrder(row.getString("verifiorder"));
            scheme.setReverOrderSameDire(row.getBoolean("reverordersamedire"));
            scheme.setVerifiDiffBusiNo(row.getBoolean("verifidiffbusino"));
            scheme.setNoVerifiBusiNoEmpty(row.getBoolean("noverifibusinoempty"));
            scheme.setEquaCanVerfi(row.getBoolean("moneyequacanverfi"));
            scheme.setExculdeUnPostVoucher(row.getBoolean("excluunpostvoucher"));
            scheme.setVoucherFilterJson(row.getString("voucherfilterjson"));
            scheme.setEqualamountpriority(row.getBoolean("equalamountpriority"));
        }
        return scheme;

    }

    /**
     * Returns the orgs holding at least one ended-init state record for the given book type and
     * account masters. Each org appears once however many accounts match.
     */
    public static Set<Long> queryEndInitOrgs(Set<Long> orgs, Long bookType, Set<Long> accountids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("isendinit", "=", "1"));
        filters.add(new QFilter("account.masterid", "in", accountids));
        Set<Long> orgSet = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit", "gl_reci_init_state", "org", filters.toArray(new QFilter[0]), null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                orgSet.add(row.getLong("org"));
            }
        }
        return orgSet;
    }

    /**
     * 查询已结束初始化的对账科目的过滤条件
     *
     * @param orgs      组织
     * @param bookType  核算账薄类型
     * @return 按科目masterid过滤的条件
     */
    @Deprecated
    public static QFilter queryEndInitActFilter(Set<Long> orgs, Long bookType) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgs));
        filters.add(new QFilter("booktype", "=", bookType));
        filters.add(new QFilter("isendinit", "=", "1"));
        Set<Long> masterIds = new HashSet<>();
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit",
                "gl_reci_init_state", "account.masterid masterid", filters.toArray(new QFilter[0]), null)) {
            while (dSet.hasNext()) {
                Row row = dSet.next();
                masterIds.add(row.getLong("masterid"));
            }
        }
        // The masterids come from gl_reci_init_state, so the filter only matches accounts that
        // have already ended initialisation.
        return new QFilter("masterid", "in", masterIds);

    }


    /**
     * 获取账务引用科目之核算科目F7的过滤条件
     *
     * @param orgId           核算账簿组织ID
     * @param bookTypeId      核算账薄类型
     * @param accountTableId  科目表ID
     * @return F7的过滤条件
     */
    @Deprecated
    public static List<QFilter> getAccAccountFilter(Long orgId, Long bookTypeId, Long accountTableId) {
        List<QFilter> acctFilters = new ArrayList<>(8);

        ReciprocalInitUtils.addReciprocalAccountF7Filter(acctFilters,orgId,accountTableId,true);

        Set<Long> acctIds = new HashSet<>(8);

        QFilter oldAcctFilter = null;
        Map<String, Long> masterAndIdMap = new HashMap<>(8);
        Map<Long, Set<Long>> parentAndIdMap = new HashMap<>(8);

        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        // With no book or no current period, only the base F7 conditions are returned, without the
        // date or id restriction added at the end.
        if (Objects.isNull(accountBookInfo)) {
            return acctFilters;
        }

        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(accountBookInfo.getCurPeriodId(), "bd_period");
        if (period == null) {
            return acctFilters;
        }
        Date curPeriodDate = period.getDate("enddate");

        // 获取核算科目构成新的过滤
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "bd_accountview", "id,masterid,startdate,enddate,parent,createtime", acctFilters.toArray(new QFilter[0]),"parent,createtime")) {
            Long preParentId = 0L;
            Date initBeginDate = BalanceTransferUtils.getInitBeginDate();
            for (Row row : dSet) {
                Long masterId = row.getLong("masterid");
                Long acctId = row.getLong("id");
                Date startDate = row.getDate("startdate");
                Long parentId = row.getLong("parent");
                // Rows without a start date are dropped and do not update preParentId.
                if (startDate == null) {
                    continue;
                }

                // 生效日期等于初始化日期
                if (startDate.compareTo(initBeginDate) == 0) {
                    acctIds.add(acctId);
                }
                // 版本为当前版本
                else if (masterId.compareTo(acctId) == 0) {
                    // 顶层科目
                    if (parentId.compareTo(0L) == 0) {
                        acctIds.add(acctId);
                    } else {
                        // Only the first current-version child in each run of one parent is held
                        // back in parentAndIdMap. Later siblings in the same run are added at
                        // once.
                        if (preParentId.compareTo(parentId) == 0)
                            acctIds.add(acctId);
                        else {
                            Set<Long> accts = parentAndIdMap.computeIfAbsent(parentId, k -> new HashSet<>(8));
                            accts.add(acctId);
                        }
                    }
                }
                // 生效日期不晚于当前期间日期,并且失效日期不早于当前期间日期
                else {
                    Date endDate = row.getDate("enddate");
                    if (startDate.compareTo(curPeriodDate) <= 0 && endDate.compareTo(curPeriodDate) >= 0) {
                        // Finds the previous version of this master, the one whose end date equals
                        // this version's start date.
                        QFilter tmpFilter = new QFilter("masterid", "=", masterId).and(new QFilter("enddate", "=", startDate));
                        if (oldAcctFilter == null)
                            oldAcctFilter = tmpFilter;
                        else
                            oldAcctFilter = oldAcctFilter.or(tmpFilter);
                        // The key must be built exactly as the lookup below builds it from
                        // masterid and enddate, or the old version never matches.
                        masterAndIdMap.put(masterId + "-" + startDate, acctId);
                        acctIds.add(acctId);
                    }
                }
                // Updated for every dated row, including non-current versions, so the sibling
                // check compares against the row just before.
                preParentId = parentId;
            }
        }

        // 获取过滤条件匹配的旧版本科目，跳过 accheck 为真的科目
        if (oldAcctFilter != null) {
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(oldAcctFilter);

            try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "accheck,masterid,enddate", filters)) {
                for (Row row : dSet) {
                    if (row.getBoolean("accheck"))
                        continue;

                    Long acctId = masterAndIdMap.get(row.get("masterid") + "-" + row.get("enddate"));
                    if (acctId != null)
                        acctIds.add(acctId);
                }
            }
        }

        // Held-back children are kept only when their parent is not reconciliation-checked
        // (accheck false).
        if (!parentAndIdMap.isEmpty()) {
            QFilter parentFilter = new QFilter("id", "in", parentAndIdMap.keySet());
            QFilter isAccFilter = new QFilter("accheck", "=", false);
            List<QFilter> filters = new ArrayList<>(10);
            filters.add(parentFilter);
            filters.add(isAccFilter);
            try (DataSet dSet = AccountUtils.queryAccountDataSet(orgId, accountTableId, "id", filters)) {
                for (Row row : dSet) {
                    Long pAcctId = row.getLong("id");
                    Set<Long> cAcctIds = parentAndIdMap.get(pAcctId);
                    if (cAcctIds != null)
                        acctIds.addAll(cAcctIds);
                }
            }
        }

        // 查询科目表映射中旧科目与新科目的对应关系
        QFilter baseDataFilter =  BaseDataServiceHelper.getBaseDataFilter("bd_accounttableref", orgId);
        Map<Long, Long> oldAcctAndNewAcctMap = new HashMap<>(8);
        // Maps an old account master to its new account. If one old master appears in several
        // mapping rows, the last row read wins.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "bd_accounttableref", "mappingentry.oldaccount.masterid oldaccount, mappingentry.newaccount newaccount", new QFilter[]{new QFilter("mappingentry.newaccount", "in", acctIds),baseDataFilter}, null)) {
            for (Row row : dSet) {
                oldAcctAndNewAcctMap.put(row.getLong("oldaccount"), row.getLong("newaccount"));
            }
        }

        // 旧科目已有初始化状态记录的，排除对应的新科目
        QFilter filter = new QFilter("account.masterid", "in", oldAcctAndNewAcctMap.keySet());
        filter.and(new QFilter("booktype", "=", bookTypeId));
        filter.and(new QFilter("org", "=", orgId));

        // A new account is dropped when its mapped old account already has an init-state record
        // for this org and book type.
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.getAccAccountFilter", "gl_reci_init_state", "account.masterid account", new QFilter[]{filter}, null)) {
            for (Row row : dSet) {
                Long newAcct = oldAcctAndNewAcctMap.get(row.getLong("account"));
                if (newAcct != null)
                    acctIds.remove(newAcct);
            }
        }

        // The final filter keeps only collected accounts of this table that are valid on the
        // current period's end date. An empty acctIds leaves an empty "in" list.
        List<QFilter> lstFilters = new ArrayList<>(8);
        lstFilters.add(new QFilter("accounttable", "=", accountTableId));
        lstFilters.add(new QFilter("startdate", "<=", curPeriodDate));
        lstFilters.add(new QFilter("enddate", ">=", curPeriodDate));
        lstFilters.add(new QFilter("id", "in", acctIds));

        return lstFilters;
    }

    /**
     * 是否已经结束初始化
     * 1.获取期间内有效、启用且 accheck 为真的科目
     * 2.获取当前账簿的所有对账科目是否都结束初始化
     * 3.剩余科目在本年至当前期间内无余额记录
     *
     * @param orgId       组织
     * @param bookTypeId  核算账薄类型
     * @param periodId    期间
     * @return 是否已结束初始化
     */
    public static boolean isEndInit(long orgId, long bookTypeId, long periodId) {
        // Uses the account table in force for this period, which can differ from the book's
        // current one.
        long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", periodId);
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", String.join(",",
                "begindate", "enddate"), qfBuilder.toArray());
        if (Objects.isNull(periodDO)) {
            throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("ID“%s”对应的期间数据不存在，已被删除。", "ReciprocalUtils_11", "fi-gl-common", new Object[0]), periodId));
        }

        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("accheck", "=", true));
        // A period with no begin or end date falls back to the ledger-wide init begin date and end
        // date, so the range is never open.
        if (Objects.isNull(periodDO.getDate("begindate"))) {
            filters.add(new QFilter("enddate", ">=", GLUtil.getInitBeginDate()));
        } else {
            filters.add(new QFilter("enddate", ">=", periodDO.getDate("begindate")));
        }
        if (Objects.isNull(periodDO.getDate("enddate"))) {
            filters.add(new QFilter("startdate", "<=", GLUtil.getEndDate()));
        } else {
            filters.add(new QFilter("startdate", "<=", periodDO.getDate("enddate")));
        }
        filters.add(new QFilter("enable", "=", "1"));
        // Collects the masterids of enabled, reconciliation-checked accounts that overlap the
        // period.
        try (DataSet accountDataSet = AccountUtils.queryAccountDataSet(orgId, curPeriodAccountTableId, "masterid", filters, null)) {
            Set<Long> acAccountIds = new HashSet<>(10);
            for (Row row : accountDataSet) {
                acAccountIds.add(row.getLong("masterid"));
            }
            //科目全部删除了，不管有没有期初，都算结束初始化
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return true;
            }

            IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

            AcccuQueryParam acccuQueryParam = new AcccuQueryParam().setOrgId(orgId).setAccountTableId(curPeriodAccountTableId).setAccountMIdList(acAccountIds).setPeriodId(periodId);
            List<QFilter> initStateFilters = new ArrayList<>(8);
            initStateFilters.add(new QFilter("org", "=", orgId));
            initStateFilters.add(new QFilter("booktype", "=", bookTypeId));

            // The first state row meeting the condition below ends the check with false. Otherwise
            // its account is removed from the pending set.
            try (DataSet reciprotalInitStates = reciprocalService.queryReciInitState(
                    "ReciprocalUtils_queryEndInitState", acccuQueryParam, initStateFilters,
                    String.join(",", "account.masterid", "isendinit", "endinitperiod"), null)) {
                for (Row row : reciprotalInitStates) {
                    long endInitPeriod = row.getLong("endinitperiod");
                    // 未结束初始化且结束初始化期间不晚于当前期间，或结束初始化期间不早于当前期间，均视为未结束初始化
                    if (!row.getBoolean("isendinit") && endInitPeriod <= periodId
                            || endInitPeriod >= periodId) {
                        return false;
                    } else {
                        acAccountIds.remove(row.getLong("account.masterid"));
                    }
                }
            }
            // Every account had an acceptable state record, so the balance check is skipped.
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return true;
            }
            qfBuilder.clear();
            qfBuilder.add("org", "=", orgId);
            qfBuilder.add("booktype", "=", bookTypeId);
            qfBuilder.add("account", "in", acAccountIds);
            qfBuilder.add("period", "<=", periodId);
            // 按年判断是否有期初余额
            qfBuilder.add("period", ">=", periodId / GLUtil.TYPE_PERIOD_L * GLUtil.TYPE_PERIOD_L);
            // Initialisation counts as ended only if no remaining account has any balance row in
            // that range.
            return !QueryServiceHelper.exists("gl_balance", qfBuilder.toArray());
        }
    }

	/**
	 * Picks the active permission controller for write or read access. Returns its operationrule,
	 * or null when no controller is active.
	 */
	public static String checkSpecialPerm(boolean isWrite) {
        DynamicObject permCon;
        if (isWrite) {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXGXDQW=R57", "id,operationrule");
        }else {
            permCon = SpecialPermItemHelper.getInstance().getActivePermController("1ZXHPDFDC/4C", "id,operationrule");
        }
		if (permCon != null){
			return permCon.getString("operationrule");
		}
		return null;
	}
}
