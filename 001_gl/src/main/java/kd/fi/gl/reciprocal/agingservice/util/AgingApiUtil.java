/*
 * Produces aging analysis data for one organization, book and account by validating the query,
 * simulating automatic write-off and reducing the result to summed rows. validateAgingParam checks
 * the input against base data and stores the book's period type and account table id on the query
 * parameter; buildReciprocalScheme later reads both values from it, so validation is expected to
 * run first. queryAgingDataSet chains scheme building, the simulated write-off summary, the
 * assist-value filter from fileterDataSet and the grouping in caculateDetailCol. getAgingData then
 * copies the chosen columns of each row into arrays and stops with an EXCEED result once the row
 * limit is passed.
 */
package kd.fi.gl.reciprocal.agingservice.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.CommonResult;
import kd.fi.gl.enums.ResultCode;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.reciprocal.agingservice.AgingContext;
import kd.fi.gl.reciprocal.agingservice.AgingQueryParam;
import kd.fi.gl.reciprocal.agingservice.AgingServiceResult;
import kd.fi.gl.reciprocal.simulate.WriteOff;
import kd.fi.gl.reciprocal.simulate.balance.vo.AssistVO;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.GLUtil;

public class AgingApiUtil {


    /**
     * These two keys serve as the range-map keys handed to each scheme and as column names or
     * prefixes in the write-off dataset, which caculateDetailCol and getAgingData rely on.
     */
    private static final String UNDUE = "undue";
    private static final String OVERDUE = "overdue";

    /**
     * Both currency columns are always added to the grouping keys in caculateDetailCol, so each
     * output row is one assist-value combination per currency pair.
     */
    private static final String COLKEY_CUR = "currencyid";
    private static final String COLKEY_LOCAL_CUR = "currencylocal";
    private static final String COLKEY_ROWTYPE = "rowtype";
    private static final String COLKEY_OVERDUE = "overdue";
    private static final String COLKEY_OVERDUELOCAL = "overduelocal";
    private static final String COLKEY_UNDUE = "undue";
    private static final String COLKEY_UNDUELOCAL = "unduelocal";


    /**
     * 业务方法，查询账龄分析数据并返回统一返回结果
     *
     * @param queryparam 查询条件
     * @return CommonResult
     */
    public static CommonResult<AgingServiceResult> getAgingData(AgingQueryParam queryparam) {

        // The dataset is closed on both exit paths below, either when the limit is hit or after
        // full iteration.
        DataSet dsRst = queryAgingDataSet(queryparam);
        int count = 0;
        // The maximum row count comes from a bill parameter and defaults to 100000 when that
        // parameter is not set.
        int agingQueryLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.aging.service.query.limit", 100000);
        //只保留数据集中存在的辅助项字段
        Set<String> dsFieldSet = Arrays.stream(dsRst.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        // The order of this list fixes the column order of every Object[] in the result: assist
        // fields in the key order of assgrp, then original-currency amounts, then local amounts.
        List<String> dsFields = new ArrayList<>(8);
        Map<String, Set<Long>> assgrp = queryparam.getAssgrp();
        // Assist fields asked for but absent from the dataset are dropped silently rather than
        // returned as null columns.
        if (assgrp != null) {
            for (String flexfield : assgrp.keySet()) {
                if (dsFieldSet.contains(flexfield)) {
                    dsFields.add(flexfield);
                }
            }
        }
        // A currency id of 0 means no single currency was chosen, so only local-currency amounts
        // are returned; with a currency set, both original and local amounts are included.
        if (queryparam.getCurrencyId() != 0L) {
            dsFields.add(UNDUE);
            dsFields.add(OVERDUE);
        }
        dsFields.add(COLKEY_UNDUELOCAL);
        dsFields.add(COLKEY_OVERDUELOCAL);

        List<Object[]> dataList = new ArrayList<>(16);
        int fieldSize = dsFields.size();
        Iterator<Row> rowIterator = dsRst.iterator();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            Object[] arr = new Object[fieldSize];
            for (int j = 0; j < dsFields.size(); j++) {
                arr[j] = row.get(dsFields.get(j));
            }
            dataList.add(arr);
            // The counter is checked after the row is added, so with a limit of 100000 exactly
            // 100000 rows succeed and the 100001st row returns EXCEED with null data.
            if (++count > agingQueryLimit) {
                dsRst.close();
                return new CommonResult<>(ResultCode.EXCEED.getCode(), ResultCode.EXCEED.getMessage(), null);
            }
        }
        dsRst.close();

        AgingServiceResult agingResult = new AgingServiceResult(dsFields, dataList);
        return CommonResult.success(agingResult);
    }

    public static DataSet queryAgingDataSet(AgingQueryParam queryparam) {

        AgingContext agingContext = new AgingContext(queryparam);
        // 构建账龄调用时所需的核销方案对象
        List<ReciprocalScheme> reciprocalSchemes = buildReciprocalScheme(agingContext);
        // 自动核销数据 dataset分组SUM
        DataSet ds = WriteOff.getWriteOffInstance().schemeSimulateWriteOffSummary(reciprocalSchemes);
        //按辅助项取值过滤
        Set<String> dsFields = Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toSet());
        // An empty builder means no requested assist field exists in the dataset, so no filter is
        // applied.
        StringBuilder filter = fileterDataSet(dsFields, agingContext);
        if (filter.length() > 0) {
            ds = ds.filter(filter.toString());
        }
        // Grouping is done after filtering, so the sums cover only rows whose assist values
        // matched.
        return caculateDetailCol(ds, agingContext);
    }


    /**
     * 简单条件校验
     *
     * @param queryparam 查询条件
     * @return 错误信息，校验通过返回 null
     */
    public static String validateAgingParam(AgingQueryParam queryparam) {
        // The organization must exist in bos_org; a missing row or an id of 0 both fail here.
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("id", "=", queryparam.getOrgId())});
        if (orgDyn == null || orgDyn.getLong("id") == 0) {
            return ResManager.loadKDString("核算组织为空。", "reciprocalUtils_20", "fi-gl-common", new Object[0]);
        }
        long orgId = orgDyn.getLong("id");

        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{new QFilter("id", "=", queryparam.getBookTypeId())});
        // An unknown book type becomes 0 and is passed on, leaving getBookFromAccSys to return
        // null and trigger the book error.
        long bookTypeId = bookTypeDyn == null ? 0L : bookTypeDyn.getLong("id");
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            return ResManager.loadKDString("账簿为空。", "reciprocalUtils_21", "fi-gl-common", new Object[0]);
        } else {
            long periodTypeId = bookInfo.getPeriodTypeId();
            // These setters write into the caller's parameter object; buildReciprocalScheme reads
            // the period type and account table id from it.
            queryparam.setPeriodType(periodTypeId);
            long accountTableId = bookInfo.getAccountTableId();
            queryparam.setAccountTableId(accountTableId);
            DynamicObject periodDyn = PeriodUtil.getPeriodByDate(queryparam.getBookedDate(), bookInfo.getPeriodTypeId());
            if (periodDyn == null) {
                return ResManager.loadKDString("记账日期对应的期间不存在。", "reciprocalUtils_29", "fi-gl-common", new Object[0]);
            }

            long accountMasterId = 0L;
            List<QFilter> accountFilters = new ArrayList<>(8);
            long periodId = periodDyn.getLong("id");
            accountFilters.add(new QFilter("accounttable", "=", accountTableId));
            accountFilters.add(new QFilter("masterid", "=", queryparam.getAccountMasterId()));
            // Only leaf accounts with the accheck flag set pass this filter, so a non-leaf or
            // unflagged master id yields the account error below.
            accountFilters.add(new QFilter("accheck", "=", "1"));
            accountFilters.add(new QFilter("isleaf", "=", "1"));
            // The account version must be valid at the period end date, that is startdate <=
            // period end <= enddate.
            QFilter atFilter = new QFilter("startdate", "<=", periodDyn.getDate("enddate"));
            atFilter.and(new QFilter("enddate", ">=", periodDyn.getDate("enddate")));
            accountFilters.add(atFilter);
            DynamicObject acctDyn = QueryServiceHelper.queryOne("bd_accountview", "masterid", accountFilters.toArray(new QFilter[0]));
            if (acctDyn != null) {
                accountMasterId = acctDyn.getLong("masterid");
            }
            if (accountMasterId == 0L) {
                return ResManager.loadKDString("科目不符合条件。", "reciprocalUtils_22", "fi-gl-common", new Object[0]);
            }


            // A currency id of 0 skips the currency check, matching its meaning of no specific
            // currency.
            if (queryparam.getCurrencyId() != 0L) {
                DynamicObject currencyDyn = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{new QFilter("id", "=", queryparam.getCurrencyId())});
                if (currencyDyn == null) {
                    return ResManager.loadKDString("币种不存在。", "reciprocalUtils_23", "fi-gl-common", new Object[0]);
                }
            }


            int agingDayFrom = queryparam.getAgingDayFrom();
            int agingDayTo = queryparam.getAgingDayTo();
            if (agingDayTo < 0 || agingDayFrom < 0) {
                return ResManager.loadKDString("账龄段数字不能小于0。", "reciprocalUtils_27", "fi-gl-common", new Object[0]);
            }
            Date bookedDate = queryparam.getBookedDate();
            if (bookedDate == null) {
                return ResManager.loadKDString("记账日期不能为空。", "reciprocalUtils_25", "fi-gl-common", new Object[0]);
            }
            Date expireDate = queryparam.getExpireDate();
            if (expireDate == null) {
                return ResManager.loadKDString("截止日期不能为空。", "reciprocalUtils_26", "fi-gl-common", new Object[0]);
            }
            Integer calculateRule = queryparam.getCaculateRule();
            // Only -1 and 1 are accepted; buildReciprocalScheme treats 1 as aging by expire date
            // and -1 as not, so 0 or null is rejected.
            if (calculateRule == null || calculateRule != -1 && calculateRule != 1) {
                return ResManager.loadKDString("账龄规则有误。", "reciprocalUtils_24", "fi-gl-common", new Object[0]);
            }


            //科目须已结束往来余额初始化
            boolean exists = isEndInit(bookInfo, periodId, accountMasterId);
            if (!exists) {
                return ResManager.loadKDString("科目未结束往来余额初始化。", "AgingApiQueryParam_9", "fi-gl-webapi", new Object[0]);
            }
        }
        // A null return means every check passed.
        return null;
    }


    /**
     * 构建模拟自动核销所需的核销方案
     *
     * @return List
     */
    public static List<ReciprocalScheme> buildReciprocalScheme(AgingContext agingContext) {
        AgingQueryParam queryParam = agingContext.getQueryParam();
        Map<String, AssistVO> assistVoMap = agingContext.getAssistVoMap();
        long orgId = queryParam.getOrgId();
        long bookTypeId = queryParam.getBookTypeId();
        long accountId = queryParam.getAccountMasterId();
        Set<Long> childOrgs = new HashSet<>(8);
        childOrgs.add(orgId);
        List<Long> accounts = new ArrayList<>(8);
        accounts.add(accountId);
        Long currencyId = queryParam.getCurrencyId();
        Long accountTableId = queryParam.getAccountTableId();
        List<ReciprocalScheme> schemes = new ArrayList<>();
        // Configured schemes for the organization, account table, account and currency are loaded
        // first; the default scheme below is used only when none are found.
        schemes.addAll(ReciprocalUtils.loadRcpSchemes(orgId, accountTableId, accounts, currencyId));//根据基础资料核销方案增加一个空方案，作为默认核销方案
        Date bookedDate = queryParam.getBookedDate();
        boolean showbyamount = queryParam.isShowByAmount();
        // The booked date is moved to 23:59:59 so records from the whole booked day are included;
        // milliseconds keep their existing value.
        Calendar c = Calendar.getInstance();
        c.setTime(bookedDate);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        bookedDate = c.getTime();
        Date expiredate = queryParam.getExpireDate();
        Integer calculateRule = queryParam.getCaculateRule();
        // Rule 1 sets aging by expire date; rule -1 leaves it false.
        boolean showByExpireDate = calculateRule == 1;
        int agingDayFrom = queryParam.getAgingDayFrom();
        int agingDayTo = queryParam.getAgingDayTo();

        Map<String, Tuple<Integer, Integer>> undueMap = new HashMap<>(8);
        Map<String, Tuple<Integer, Integer>> overDueMap = new HashMap<>(8);
        /**
         *  过期的区间起点为0时改为从1开始
         *  未到期的区间取账龄段的相反数
         * */
        overDueMap.put(OVERDUE, new Tuple<>(agingDayFrom == 0 ? agingDayFrom + 1 : agingDayFrom, agingDayTo));
        // Example: aging days 10 to 30 give overdue (10, 30) and undue (-10, -30); days 0 to 30
        // give overdue (1, 30) and undue (0, -30).
        undueMap.put(UNDUE, new Tuple<>(agingDayFrom * -1, agingDayTo * -1));
        // The default scheme uses balance write-off mode and covers all currencies when currencyId
        // is 0, since its currency list stays empty.
        if (schemes.isEmpty()) {
            ReciprocalScheme scheme = new ReciprocalScheme();
            scheme.setId(0L);
            scheme.setNumber("default");
            scheme.setOrg(orgId);
            scheme.setAccountList(accounts);
            List<Long> currencyList = new ArrayList<>();
            if (currencyId != 0L) {
                currencyList.add(currencyId);
            }
            scheme.setCurrencyList(currencyList);
            scheme.setWriteOffMode(WriteOffMode.BALANCE.name());
            scheme.setVerifiOrder("0");
            scheme.setReverOrderSameDire(false);
            scheme.setEqualamountpriority(true);
            scheme.setNoVerifiBusiNoEmpty(false);
            scheme.setEquaCanVerfi(false);
            scheme.setWriteOffType(1);
            scheme.setManualWriteoff(false);
            schemes.add(scheme);
        }

        // Each scheme gets its own copy of the assist map, while the range maps and the
        // child-organization set are shared across all schemes.
        for (ReciprocalScheme scheme : schemes) {
            scheme.setBookType(bookTypeId);
            scheme.setAccountTableId(accountTableId);
            scheme.setPeriodType(queryParam.getPeriodType());
            scheme.setChildOrgs(childOrgs);
            scheme.setBookedDate(bookedDate);
            scheme.setShowByamount(showbyamount);
            scheme.setExpiredate(expiredate);
            scheme.setShowByExpireDate(showByExpireDate);
            scheme.setAssistVOMap(new HashMap<>(assistVoMap));
            scheme.setOverDueRangeMap(overDueMap);
            scheme.setUnDueRangeMap(undueMap);
            // When no currency is chosen the schemes are told to sync currency, matching the
            // local-only columns in getAgingData.
            scheme.setSynCurrency(queryParam.getCurrencyId() == 0L);
        }
        return schemes;
    }


    /**
     * Builds the dataset filter expression from the assist map, skipping keys not in the dataset;
     * example: field f1 with values {3, 5} yields "f1 in (3,5)" with value order taken from a set,
     * and an empty value set yields "f1 is not null".
     */
    public static StringBuilder fileterDataSet(Set<String> dsFields, AgingContext agingContext) {
        Map<String, AssistVO> assistVoMap = agingContext.getAssistVoMap();
        StringBuilder filter = new StringBuilder();
        assistVoMap.forEach((k, v) -> {
            if (dsFields.contains(k)) {
                // Conditions for different assist fields are joined with AND, so a row passes only
                // if it matches every requested assist field.
                if (filter.length() > 0) {
                    filter.append(" and ");
                }
                Set<Long> assValue = assistVoMap.get(k).getAssValue();
                if (assValue.size() > 0) {
                    filter.append(k).append(" in (").append(String.join(",", assValue.stream().map(String::valueOf).collect(Collectors.toSet()))).append(")");
                } else {
                    filter.append(k).append(" is not null ");
                }
            }
        });
        return filter;
    }


    /**
     * Groups by every dataset column that has an assist entry plus both currency columns, and sums
     * columns ending in "total" or starting with "overdue" or "undue", such as overduelocal and
     * unduelocal.
     */
    public static DataSet caculateDetailCol(DataSet ds, AgingContext agingContext) {
        Map<String, AssistVO> assistVoMap = agingContext.getAssistVoMap();
        List<String> groupFields = new ArrayList<>();
        List<String> fields = GLUtil.getDataSetCols(ds);
        for (String field : fields) {
            if (Objects.nonNull(assistVoMap.get(field))) {
                groupFields.add(field);
            }
        }
        groupFields.add(COLKEY_CUR);
        groupFields.add(COLKEY_LOCAL_CUR);
        List<String> sumFields = new ArrayList<>();
        for (String field : fields) {
            if (field.endsWith("total")) {
                sumFields.add(field);
            } else if (field.startsWith(OVERDUE) || field.startsWith(UNDUE)) {
                sumFields.add(field);
            }
        }
        // Columns that are neither grouped nor summed do not appear in the grouped result.
        DataSet dsRst = MulOrgQPRpt.gainSumSet(ds, groupFields.toArray(new String[0]), sumFields.toArray(new String[0]));
        // Every summed row gets a constant rowtype of "1".
        return dsRst.addField("1", COLKEY_ROWTYPE);
    }


    /**
     * Returns an empty map when no assist groups were requested; otherwise it holds one entry per
     * requested flexfield found in bd_asstacttype, in query order, so unknown flexfields are left
     * out.
     */
    public static Map<String, AssistVO> getAssistVoMap(AgingQueryParam queryParam) {
        Map<String, Set<Long>> assgrp = queryParam.getAssgrp();
        Map<String, AssistVO> assistVOMap = new LinkedHashMap<>(8);
        if (assgrp == null) {
            return assistVOMap;
        }
        QFilter qFilter = new QFilter("flexfield", "in", assgrp.keySet());
        DynamicObjectCollection flexCollection = QueryServiceHelper.query("bd_asstacttype", "flexfield,name,valuesource,valuetype,disprops", new QFilter[]{qFilter});
        for (DynamicObject dyn : flexCollection) {
            String flexfield = dyn.getString("flexfield");
            Set<Long> value = assgrp.get(flexfield);
            String disprops = dyn.getString("disprops");
            String dispprop = null;
            // The display property is read from the nested disp object of the disprops JSON; when
            // disprops is empty it stays null.
            if (StringUtils.isNotEmpty(disprops)) {
                JSONObject jsonObject = JSONObject.parseObject(disprops);
                dispprop = jsonObject.getJSONObject("disp").getString("dispprop");
            }
            // Value type "2" uses the assistant-data detail entity as the value source; any other
            // type uses the configured valuesource.
            if ("2".equals(dyn.getString("valuetype"))) {
                assistVOMap.put(flexfield, new AssistVO(flexfield, dyn.getString("name"), "bos_assistantdata_detail", dispprop, value));
            } else {
                assistVOMap.put(flexfield, new AssistVO(flexfield, dyn.getString("name"), dyn.getString("valuesource"), dispprop, value));
            }
        }
        return assistVOMap;
    }


    /**
     * 判断是否走新初始化
     *
     * @param bookInfo       账簿信息
     * @param periodId       期间
     * @param accountMasterId 科目
     * @return 是否已使用新初始化
     */
    public static boolean isEndInit(AccountBookInfo bookInfo, Long periodId, long accountMasterId) {
        // Returns true if the end-init query for this organization, book type, account table,
        // period and account yields at least one row; try-with-resources closes the dataset on
        // every path.
        IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

        try (DataSet rows = reciprocalService.queryCurEndInitDataSet("AgingApiUtil_inEndInit", bookInfo.getOrgId(), bookInfo.getBookTypeId(),
                bookInfo.getAccountTableId(), periodId, Collections.singleton(accountMasterId), "id", null)) {
            return rows.hasNext();
        }
    }


}
