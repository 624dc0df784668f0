/*
 * Supports balance carry-over in the general ledger. It reads gl_balance rows into AmountInfo
 * values and keeps a record table, gl_carryover_record, that links each carry-over voucher debit
 * entry to the balance dimensions it carried. It also decides which accounts need an opening
 * carry-over because of their auxiliary-check settings. The record lifecycle follows voucher
 * operations: writeLog saves or trims records for vouchers whose sourcetype is "c", removeLog
 * deletes them, and existLog finds records matching new contexts so duplicates can be reported by
 * voucher number and entry sequence. Period and replacement-account lookups go through the
 * per-thread cache, and the common-assist key count from ComAssistTable sizes every comassist
 * field list.
 */
package kd.fi.gl.voucher.carryover.utils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverParam;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 余额结转工具类.
 */
public class BalanceCarryOverUtils {

    /**
     * Entity holding one carry-over record per debit entry of a carry-over voucher;
     * CarryOverService saves, trims, deletes and queries it, and its table T_GL_CARRYOVER_RECORD
     * is also read with raw SQL.
     */
    private static final String RECORD_ENTITY = "gl_carryover_record";
    /**
     * 结转凭证字段.
     */
    private static final String VOUCHER_ID = "voucherid";
    /**
     * 余额数据id字段
     */
    private static final String BALANCE_ID = "balanceid";
    /**
     * 结转凭证分录字段.
     */
    private static final String ENTRY_ID = "voucherentryid";

    private static final Log logger = LogFactory.getLog(BalanceCarryOverUtils.class);
    /**
     * 当前结转单信息Key
     */
    public static final String CARRY_INFO = "carry_info";

    /**
     * Fixed gl_balance fields read by batchParseBalance2AmountInfo; the comassist1..N fields are
     * appended at run time because N comes from ComAssistTable.
     */
    private static final String[] balFields =
            new String[]{"id", "account", "assgrp", "currency", "measureunit", "endqty", "endfor", "endlocal"};
    /**
     * 科目查询字段
     */
    private static final String accountField = "number,longnumber,startdate,enddate,id,masterid,dc,"
            + "checkitementry.asstactitem,checkitementry.asstactitem.flexfield,"
            + "checkitementry.isdetail,checkitementry.isrequire,checkitementry.enaccheck";

    /**
     * The alias "assgrp.value value" exposes the JSON dimension value under the column name
     * "value", which needBalanceCarryOverForAccheck reads with row.getString("value").
     */
    private static final String balanceField =
            "id,org,booktype,accounttable,account,assgrp,assgrp.value value,currency,measureunit,period,endqty,endfor,endlocal";

    /**
     * Debug-only trace of the contexts and their differing-assist messages; nothing is serialized
     * unless DebugTrace is enabled.
     */
    public static void logContextsIfEnable(Collection<BalanceCarryOverContext> contexts) {
        if (DebugTrace.enable()) {
            logger.info(contexts.stream().map(context -> {
                try {
                    // Each context becomes one "context:...;diffAssist:..." segment, and the
                    // segments are joined with "->" into a single log line.
                    return String.format("context:%s;diffAssist:%s", SerializationUtils.toJsonString(context),
                            SerializationUtils.toJsonString(context.getAssistDifferentMsg()));
                } catch (Exception e) {
                    // A serialization failure is swallowed per context so tracing can never abort
                    // the carry-over itself.
                    return "describe error";
                }
            }).collect(Collectors.joining("->")));
        }
    }

    /**
     * 将余额数据批量解析为金额信息
     *
     * @param balances 余额数据ID
     * @return 余额ID与金额信息的映射
     */
    public static Map<Long, AmountInfo> batchParseBalance2AmountInfo(Collection<Long> balances) {
        // The result is keyed by balance id; requested ids with no gl_balance row are simply
        // absent from the map.
        Map<Long, AmountInfo> result = new HashMap<>(64);
        List<String> selFields = new ArrayList<>(10);
        selFields.addAll(Arrays.asList(balFields));
        // One comassistN column is selected per common assist key. For example, two keys add
        // comassist1 and comassist2 to the select list.
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        for (int i = 1; i <= size; i++) {
            selFields.add("comassist" + i);
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BalanceCarryOverFormPlugin.genBalance2AmountInfoMap",
                "gl_balance", String.join(",", selFields), new QFilter[]{new QFilter("id", "in", balances)}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Holds the common assist ids of this balance row by position 1..N, which matches
                // the order of the comassist columns.
                Map<Integer, Long> comAssistIdMap = new HashMap<>(2);
                for (int i = 1; i <= size; i++) {
                    comAssistIdMap.put(i, row.getLong("comassist" + i));
                }
                // Every AmountInfo takes the ending quantity, original and local amounts and is
                // marked with direction "1", whatever the sign of the balance.
                result.put(row.getLong("id"),
                        new AmountInfo.Builder().accountId(row.getLong("account")).assgrpId(row.getLong("assgrp"))
                                .currencyId(row.getLong("currency")).measureUnitId(row.getLong("measureunit"))
                                .qty(row.getBigDecimal("endqty")).oriAmount(row.getBigDecimal("endfor"))
                                .locAmount(row.getBigDecimal("endlocal")).dc("1").comAssistIdMap(comAssistIdMap)
                                .build());
            }
        }
        return result;
    }

    /**
     * 判断是否存在余额结转日志
     *
     * @param contexts 余额结转上下文
     * @return 是否存在日志的提示语
     */
    public static Optional<String> existLog(Collection<BalanceCarryOverContext> contexts) {
        // Keys are voucher numbers (billno) and values are entry sequence numbers of vouchers that
        // already carried balances matching these contexts.
        Multimap<String, Integer> numberSeqsMap = CarryOverService.query(contexts);
        if (numberSeqsMap.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder detailTip = new StringBuilder();
        // One localized line per voucher number, listing its entry sequences comma-joined, for
        // example "...：V001，...：1,2。" for a debit/credit pair.
        numberSeqsMap.asMap().forEach((num, seqs) -> detailTip
                .append(
                        String.format(ResManager.loadKDString("凭证号：%1$s，分录行号：%2$s。", "BalanceCarryOverUtils_1", "fi-gl-common"),
                                num, seqs.stream().map(String::valueOf).collect(Collectors.joining(","))))
                .append(System.lineSeparator()));
        // The generic message that carry-over vouchers already exist comes first, then a line
        // break, then the per-voucher details.
        return Optional.of(String.format("%s%s%s",
                ResManager.loadKDString("存在余额结转已生成凭证，请先删除对应的凭证或删除对应分录后重新提交，再生成该结转凭证。",
                        "BalanceCarryOverUtils_0", "fi-gl-common"),
                System.lineSeparator(), detailTip));
    }

    /**
     * 保存余额结转日志
     *
     * @param dataEntities 实体
     * @param option       操作选项
     */
    public static void writeLog(DynamicObject[] dataEntities, OperateOption option) {
        // Only vouchers with sourcetype "c" carry records. When the operation carries the
        // CARRY_INFO variable (the JSON list of contexts), new records are written; otherwise the
        // voucher was edited and only records for removed entries are dropped.
        Arrays.stream(dataEntities).filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .forEach(voucherDyn -> {
                    if (option.containsVariable(CARRY_INFO)) {
                        CarryOverService.save(voucherDyn, option.getVariableValue(CARRY_INFO));
                    } else {
                        CarryOverService.update(voucherDyn);
                    }
                });
    }

    /**
     * 删除凭证时同步删除日志
     *
     * @param dataEntities 实体
     */
    public static void removeLog(DynamicObject[] dataEntities) {
        // Primary keys of the deleted carry-over vouchers; the delete call is skipped when none of
        // the given vouchers have sourcetype "c".
        Set<Object> voucherIds = Arrays.stream(dataEntities)
                .filter(dyn -> "c".equals(dyn.getString("sourcetype")))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        if (!voucherIds.isEmpty()) {
            CarryOverService.delete(voucherIds);
        }
    }

    /**
     * 获取存续替换科目.
     *
     * @param orgId    核算组织 id
     * @param masterId 科目 masterid
     * @param periodId 期间 id
     * @return 存续科目 or null
     */
    public static DynamicObject getReplaceAccount(Long orgId, Long masterId, Long periodId) {
        // The same version key is used for the per-thread cache here and for the local cache map
        // below, so both layers agree on identity.
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        return ThreadCache.get(key,
                () -> getReplaceAccountFromLocalCache(orgId, masterId, periodId));
    }

    private static DynamicObject getReplaceAccountFromLocalCache(Long orgId, Long masterId, Long periodId) {
        String key = AccountRefUtils.getVersonKey(orgId, masterId, periodId);
        @SuppressWarnings("unchecked")
        Map<String, DynamicObject> accountReplaceMap = LocalCacheHelper.get(CacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_REPLACE), Map.class);
        if (accountReplaceMap == null) {
            accountReplaceMap = new ConcurrentHashMap<>(16);
        }
        // Loads the current account version for the master id in the period from AccountRefUtils
        // only on a miss in this map. The zero and null arguments leave the other lookup criteria
        // unset.
        return accountReplaceMap.computeIfAbsent(key,
                k -> AccountRefUtils.getCurAccount(new AccountVersionReplaceParam(orgId, masterId, 0L, 0L,
                        null, getPeriodDyn(periodId), 0L, null, 0L)));
    }

    /**
     * Reads the period's end date through getPeriodDyn, so repeated calls in one thread reuse the
     * loaded bd_period object.
     */
    public static Date getEndDate(Long periodId) {
        return getPeriodDyn(periodId).getDate("enddate");
    }

    public static DynamicObject getPeriodDyn(Long periodId) {
        // The per-thread cache is keyed by the period id itself, and a miss loads bd_period
        // through the platform's cached single load.
        return ThreadCache.get(periodId,
                () -> BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period"));
    }

    /**
     * 余额结转上下文实体操作服务.
     */
    private static class CarryOverService {

        /**
         * Contexts are deserialized from the JSON passed as CARRY_INFO; their order must match the
         * voucher's debit entries, because batchSave indexes them by entry sequence.
         */
        public static void save(DynamicObject voucherDyn, String variableValue) {
            long voucherId = voucherDyn.getLong("id");
            List<BalanceCarryOverContext> contexts = SerializationUtils.fromJsonStringToList(variableValue,
                    BalanceCarryOverContext.class);

            /*
             * 按分录分批保存余额结转记录
             */
            Lists.partition(voucherDyn.getDynamicObjectCollection("entries"), 3000)
                    .forEach(dynList -> batchSave(voucherId, dynList, contexts));
        }

        private static void batchSave(long voucherId, List<DynamicObject> dynList,
                                      List<BalanceCarryOverContext> contexts) {
            List<DynamicObject> toSaveDyns = new ArrayList<>(dynList.size());
            // Record instances are created from the gl_carryover_record metadata, and the whole
            // batch is saved with one call.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(RECORD_ENTITY);
            for (DynamicObject entryDyn : dynList) {
                int seq = entryDyn.getInt("seq");
                // Sequences are 1-based. Odd seq is a debit line and even seq is its credit
                // partner, so each debit/credit pair yields exactly one record.
                if (seq % 2 == 0) { // 贷方
                    continue;
                }
                // 贷方行号与借方行号相差1；借方行号取借方奇数值，即借方seq/2即为对应上下文取值序号
                // 借贷方上下文简化写入
                DynamicObject instance = (DynamicObject) entityType.createInstance();
                // Integer division maps the debit seq to the context index. For example, seq 1
                // gives 0 and seq 3 gives 1, while the skipped credit seqs 2 and 4 belong to those
                // same contexts.
                BalanceCarryOverContext context = contexts.get(seq / 2);
                instance.set(VOUCHER_ID, voucherId);
                instance.set(ENTRY_ID, entryDyn.getPkValue());
                instance.set("org", context.getOrgId());
                instance.set("booktype", context.getBookTypeId());
                // The record stores the account master id rather than the versioned account id,
                // and queryExistedEntries matches on that same value in faccountid.
                instance.set("account", context.getAccountMasterId());
                instance.set("assgrp", context.getAssgrpId());
                instance.set("currency", context.getCurrencyId());
                instance.set("measureunit", context.getMeasureunit());

                List<Long> comassistIds = context.getComassistIds();
                // Only as many comassistN fields are set as the context has ids. For example, a
                // context with one id sets comassist1 and leaves the rest untouched.
                for (int i = 1; i <= comassistIds.size(); i++) {
                    instance.set("comassist" + i, comassistIds.get(i - 1));
                }
                toSaveDyns.add(instance);
            }
            SaveServiceHelper.save(toSaveDyns.toArray(new DynamicObject[0]));
        }

        /**
         * 更改凭证分录时，同步删除已删除的分录对应记录信息。
         *
         * @param voucherDyn 凭证
         */
        public static void update(DynamicObject voucherDyn) {
            // Deletes this voucher's records whose entry id is no longer among the voucher's
            // current entries, so removing a line frees its balance for another carry-over.
            Object voucherId = voucherDyn.getPkValue();
            Set<Object> entryIds = voucherDyn.getDynamicObjectCollection("entries").stream()
                    .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            QFBuilder qfBuilder = new QFBuilder(VOUCHER_ID, "=", voucherId).add(ENTRY_ID, "not in", entryIds);
            DeleteServiceHelper.delete(RECORD_ENTITY, qfBuilder.toArray());
        }

        public static void delete(Collection<Object> voucherIds) {
            // Removes every record of the given vouchers in one delete.
            DeleteServiceHelper.delete(RECORD_ENTITY, new QFilter[]{new QFilter(VOUCHER_ID, "in", voucherIds)});
        }

        /**
         * 查询对应存在的日志提示语.
         *
         * @param contexts 余额结转上下文
         * @return Multimap<凭证号, 分录行号>
         */
        public static Multimap<String, Integer> query(Collection<BalanceCarryOverContext> contexts) {
            /*
             * 查询余额结转记录.
             */
            Multimap<String, Integer> result = HashMultimap.create();
            // Returns early when no stored record matches the contexts, which avoids the voucher
            // query below.
            List<VoucherEntry> existedVoucherEntries = queryExistedEntries(contexts);
            if (existedVoucherEntries.isEmpty()) {
                return result;
            }
            Set<Long> voucherIds = CollectionUtils.collect(existedVoucherEntries,
                    entry -> entry.voucherId, new HashSet<Long>(4));
            Set<Long> entryIds = CollectionUtils.collect(existedVoucherEntries,
                    entry -> entry.voucherEntryId, new HashSet<Long>(4));
            // The sharding hint built from the voucher primary keys scopes the voucher query to
            // those vouchers' shards.
            try (ShardingHintContext hintContext = VoucherHintBuilder.buildPKHint(voucherIds)) {
                try (DataSet existedDataSet = VoucherQueryUtils.queryDataSet("billno, entries.seq",
                        QFilterBuilder.create("entries.id", "in", entryIds).toArray(new QFilter[0]),
                        "billno, entries.seq asc", -1)) {
                    // Stored records point at debit entries, so both the debit seq and the
                    // following credit seq are reported. For example, a record on seq 3 reports 3
                    // and 4 under the voucher's billno.
                    for (Row row : existedDataSet) {
                        result.put(row.getString("billno"), row.getInteger("entries.seq"));
                        result.put(row.getString("billno"), row.getInteger("entries.seq") + 1);
                    }
                }
            }
            return result;
        }

        /**
         * 加载在余额结转日志表中已存在的上下文记录.
         *
         * @param contexts 余额结转上下文
         * @return 已存在日志对应凭证ID和凭证分录ID
         */
        private static List<VoucherEntry> queryExistedEntries(Collection<BalanceCarryOverContext> contexts) {
            // The SQL first narrows by org, book type and account master ids. The finer dimension
            // match is then done in memory by the DataSet filter.
            Set<Long> accountMasterIds =
                    BDUtil.extractToSet(contexts, BalanceCarryOverContext::getAccountMasterId);
            // Org and book type are taken from the first context, so all contexts are expected to
            // share them, and the collection must not be empty.
            BalanceCarryOverContext sampleContext = contexts.iterator().next();
            long orgId = sampleContext.getOrgId();
            long bookTypeId = sampleContext.getBookTypeId();

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("SELECT forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid,fvoucherid,fvoucherentryid");

            // 追加公共辅助维度字段
            String commonFields = getCommonFields();
            // Appends ",fcomassist1id..." to the select list so that the tuple filter built by
            // getUniquePart can reference those columns.
            if (org.apache.commons.lang3.StringUtils.isNotBlank(commonFields)) {
                sqlBuilder.append(commonFields);
            }
            sqlBuilder.append(" FROM T_GL_CARRYOVER_RECORD ")
                    .append("WHERE forgid = ? and fbooktypeid = ? ", orgId, bookTypeId).appendIn("AND faccountid ",
                            accountMasterIds.toArray());
            List<VoucherEntry> result = new ArrayList<>(contexts.size() / 2);
            // The filter expression is "(forgid,...,fmeasureunitid,fcomassist...) IN " followed by
            // the text produced by BalanceCarryOverContextCollector from the contexts. A row is
            // kept only when its whole dimension tuple matches one of them.
            try (DataSet dataSet = DB.queryDataSet("BalanceCarryOverUtils.queryExistedEntries", DBRoute.of("fi"),
                    sqlBuilder).filter(getUniquePart() + contexts.stream().collect(new BalanceCarryOverContextCollector()))) {
                for (Row row : dataSet) {
                    result.add(new VoucherEntry(row.getLong("fvoucherid"), row.getLong("fvoucherentryid")));
                }
            }
            return result;
        }

        /**
         * Voucher id and entry id pair of one existing record; query collects them into id sets
         * for the voucher lookup.
         */
        private static class VoucherEntry {
            private long voucherId;
            private long voucherEntryId;

            public VoucherEntry(long voucherId, long voucherEntryId) {
                this.voucherId = voucherId;
                this.voucherEntryId = voucherEntryId;
            }
        }
    }

    /**
     * 过滤出需要做期初数据结转的科目
     *
     * @param param    账簿信息
     * @param accountMIds 科目信息
     * @return 需要做期初结转的科目ID
     */
    public static List<Long> needBalanceCarryOverForAccheck(BalanceCarryOverParam param, Set<Long> accountMIds) {
        // 结果
        Set<Long> needBalanceCarryOverAccountMIds = new HashSet<>(8);

        // 用来缓存维度ID关联的value，辅助项选了多个辅助项，重复查询可以避免
        Map<Long, Map<String, Object>> assgrpId2Value = new HashMap<>(16);

        // Keys have the form flexfield + "_" + account master id, and values collect dimension
        // value ids to check later for non-leaf (parent) data.
        Map<String, List<Long>> flexfield2ValueIds = new HashMap<>(16);

        // 查询所有科目的，加上科目的启用组织
        List<QFilter> accountFilters = new ArrayList<>(12);
        // The period end date decides which account versions are effective: startdate on or before
        // it and enddate after it.
        Date endDate = PeriodService.getEndDate(param.getPeriod());

        List<QFilter> acctDataFilters = new ArrayList<>(8);
        acctDataFilters.add(new QFilter("masterid", "in", accountMIds));
        accountFilters.add(AccountUtils.getAccountDataFilter(param.getOrg(), param.getAccountTable(), acctDataFilters));
        accountFilters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        accountFilters.add(new QFilter("startdate", "<=", endDate));
        accountFilters.add(new QFilter("enddate", ">", endDate));
        accountFilters.add(new QFilter("isleaf", "=", true));

        Map<Object, DynamicObject> accountDynsMap =
                BusinessDataServiceHelper.loadFromCache("bd_accountview", accountField,
                        accountFilters.toArray(new QFilter[0]));
        // Account versions are re-keyed by master id because balances reference the master id.
        // When two versions share a master id, the later one in iteration order is kept.
        Map<Long, DynamicObject> accountMIdDynsMap = accountDynsMap.values().stream()
                .collect(Collectors.toMap(x -> x.getLong("masterid"), x -> x, (oldVal, newVal) -> newVal));

        // Only flexfields of auxiliary items with enaccheck set are resolved to their source
        // entities and tested for tree shape.
        Set<String> flexfields = getAccheckFlexFields(accountDynsMap.values());
        Map<String, String> flexfield2entryId = flexFieldToEntryId(flexfields);

        // 辅助项是树形结构的，需要校验余额表中的数据是否时非明细数据
        List<String> treeAssists = getTreeAssists(flexfield2entryId);

        List<QFilter> balanceFilters = new ArrayList<>(10);
        balanceFilters.add(new QFilter("org", "=", param.getOrg()));
        balanceFilters.add(new QFilter("booktype", "=", param.getBookType()));
        balanceFilters.add(new QFilter("accounttable", "=", param.getAccountTable()));
        balanceFilters.add(new QFilter("account", "in", accountMIds));
        // 期间小于等于选定的期间
        balanceFilters.add(new QFilter("period", "<=", param.getPeriod()));
        // 结束期间大于选定期间
        balanceFilters.add(new QFilter("endperiod", "in",  PeriodUtil.getAvailableEndPeriodIds(
                ">",
                param.getPeriod(),
                param.getOrg())));
        // 且余额表的原币或者本位币不等于0
        balanceFilters.add(new QFilter("endfor", "!=", BigDecimal.ZERO).or("endlocal", "!=", BigDecimal.ZERO));
        // 根据条件关联
        DataSet balance =
                QueryServiceHelper.queryDataSet("BalanceCarryOverUtils_needBalanceCarryOverForAccheck",
                "gl_balance", balanceField, balanceFilters.toArray(new QFilter[0]), "account");
        try {
            // Each balance row is examined until its account is flagged; once flagged, the
            // account's remaining rows are skipped.
            for (Row row : balance) {
                Long accountMId = row.getLong("account");
                if (needBalanceCarryOverAccountMIds.contains(accountMId)) {
                    continue;
                }
                long assgrpId = row.getLong("assgrp");
                String assgrpValue = row.getString("value");
                // Parses the balance's dimension JSON once per assgrp id. A null result means the
                // balance has no dimension values at all.
                Map<String, Object> assgrpValueMap = getAssgrpValueMap(assgrpId, assgrpValue, assgrpId2Value);
                // 获取科目辅助项信息
                DynamicObject account = accountMIdDynsMap.get(accountMId);
                DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assistRow : assistEntries) {
                    boolean enAccheck = assistRow.getBoolean("enaccheck");
                    if (!enAccheck) {
                        continue;
                    }
                    String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                    /*
                     * 树形结构且科目辅助项要求明细时，收集维度值待校验是否为上级数据
                     */
                    if (assgrpValueMap != null && treeAssists.contains(flexfield) && assistRow.getBoolean("isdetail")) {
                        Object value = assgrpValueMap.get(flexfield);
                        if (value != null) {
                            // The stored dimension value is taken as a numeric id of the source
                            // entity row.
                            long valueId = Long.parseLong(value.toString());
                            List<Long> valueIds = flexfield2ValueIds.computeIfAbsent(getKey(flexfield, accountMId),
                                    k -> new ArrayList<>(16));
                            valueIds.add(valueId);
                        }
                    }
                    /*
                     * 科目开启了辅助项校验，余额维度中没有该辅助项的值时需要做结转
                     */
                    if (assgrpValueMap == null || assgrpValueMap.get(flexfield) == null) {
                        needBalanceCarryOverAccountMIds.add(accountMId);
                    }
                }
            }
        } finally {
            balance.close();
        }

        /*
         * 树形结构辅助项的维度值中存在上级数据时，科目需要做期初数据结转
         */
        for (Map.Entry<String, List<Long>> entry : flexfield2ValueIds.entrySet()) {
            // Splits the key back into its parts. For example, "f0001_123" yields flexfield
            // "f0001" and account master id 123.
            String[] flexfield2AccountMId = entry.getKey().split("_");
            String flexfield = flexfield2AccountMId[0];
            Long accountMId = Long.valueOf(flexfield2AccountMId[1]);
            if (needBalanceCarryOverAccountMIds.contains(accountMId)) {
                continue;
            }
            List<Long> leafValues = entry.getValue();
            String entryId = flexfield2entryId.get(flexfield);
            QFilter leafF = new QFilter("isleaf", "=", false);
            boolean exists = false;
            // Organization items are checked against bos_org_structure using the number after
            // "bos_org+" as the view id; bos_adminorg uses view 1. Other entities are queried
            // directly for the ids with isleaf false.
            if (entryId.startsWith("bos_org+")) {
                String view = entryId.substring("bos_org+".length());
                exists = exitOrgParentData(Long.parseLong(view), leafValues);
            } else if ("bos_adminorg".equals(entryId)) {
                exists = exitOrgParentData(1L, leafValues);
            } else {
                QFilter idF = new QFilter("id", "in", leafValues);
                exists = QueryServiceHelper.exists(entryId, new QFilter[] {idF, leafF});
            }
            // 只要有一个是上级数据，就认为该科目需要做期初结转
            if (exists) {
                needBalanceCarryOverAccountMIds.add(accountMId);
            }
        }
        // Returns each flagged account master id once, in no guaranteed order.
        return new ArrayList<>(needBalanceCarryOverAccountMIds);
    }

    /**
     * 获取辅助项表结构配置为树形结构的辅助项
     *
     * @param flexfield2entryId 辅助项和基础资料实体的关联关系
     * @return 所涉及账簿科目，辅助项为树形结构的辅助项标识
     */
    public static List<String> getTreeAssists(Map<String, String> flexfield2entryId) {
        // A flexfield counts as tree-shaped when it maps to an organization or
        // administrative-division entity, or to an entity whose metadata has both parent and
        // isleaf fields.
        List<String> treeAssists = new ArrayList<>(4);
        for (String propName : flexfield2entryId.keySet()) {
            String entityId = flexfield2entryId.get(propName);
            // Flexfields with no resolved entity are left out, so they are never treated as
            // tree-shaped.
            if (entityId == null) {
                continue;
            }
            // 组织
            if (entityId.startsWith("bos_org+") || "bos_adminorg".equals(entityId)
                    || "bd_admindivision".equals(entityId)) {
                treeAssists.add(propName);
            } else {
                // 根据基础资料获取
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
                Map<String, IDataEntityProperty> fields = ((MainEntityType)dataEntityType).getFields();
                IDataEntityProperty parent = fields.get("parent");
                IDataEntityProperty isleaf = fields.get("isleaf");
                // 上级数据由IsLeaf取值决定
                if (parent != null && isleaf != null && StringUtils.isNotBlank(isleaf.getAlias())) {
                    treeAssists.add(propName);
                }
            }
        }
        return treeAssists;
    }

    /**
     * 获取科目表中使用了辅助项的辅助项标识
     *
     * @param accountDyns 科目表集合
     * @return 使用了辅助项的辅助项标识
     */
    public static Set<String> getAccheckFlexFields(Collection<DynamicObject> accountDyns) {
        // Collects the flexfield of every enabled check item across all given accounts; duplicates
        // across accounts collapse in the set.
        Set<String> flexfields = new HashSet<>(8);
        accountDyns.forEach(account -> {
            DynamicObjectCollection assistEntries = account.getDynamicObjectCollection("checkitementry");
            for (DynamicObject assistRow : assistEntries) {
                boolean enAccheck = assistRow.getBoolean("enaccheck");
                if (!enAccheck) {
                    continue;
                }
                String flexfield = assistRow.getDynamicObject("asstactitem").getString("flexfield");
                flexfields.add(flexfield);
            }
        });
        return flexfields;
    }

    public static Map<String, String> flexFieldToEntryId(Set<String> flexfields) {
        // 辅助项标识和辅助项类型关联关系
        Map<String, String> flexfield2entryId = new HashMap<>(4);
        // 基础类型的直接使用，固定辅助项使用枚举描述
        try (DataSet ds =
                QueryServiceHelper.queryDataSet("BalanceCarryOverUtils_queryEntity",
                        "bd_asstacttype", "name,valuesource,valuetype,flexfield,orgfunc",
                        new QFilter[] {new QFilter("flexfield", "in", flexfields)}, null)) {

            for (Row row : ds) {
                String valType = row.getString("valuetype");
                // Value type "1" maps to the base-data entity named in valuesource, and "2" maps
                // to assistant data detail. Any other type is left out of the map and so is not
                // treated as a tree.
                switch (valType) {
                    // 基础资料类型
                    case "1":
                        String valueSource = row.getString("valuesource");
                        if ("bos_org".equals(valueSource)) {
                            // Organization sources gain a "+function" suffix, "15" unless orgfunc
                            // is non-zero. For example, orgfunc 10 gives "bos_org+10", and that
                            // suffix is later parsed as the structure view id.
                            String func = "15";
                            StringBuilder baseType = new StringBuilder(valueSource);
                            long orgfunc = row.getLong("orgfunc");
                            if (orgfunc != 0) {
                                func = String.valueOf(orgfunc);
                            }
                            baseType.append("+").append(func);
                            valueSource = baseType.toString();
                        }
                        // 维度选择
                        flexfield2entryId.put(row.getString("flexfield"), valueSource);
                        break;
                    // 固定辅助类型
                    case "2":
                        flexfield2entryId.put(row.getString("flexfield"), "bos_assistantdata_detail");
                        break;
                    default:
                        break;
                }
            }
        }
        return flexfield2entryId;
    }

    /**
     * 判断给定组织在组织视图中是否存在非叶子（上级）节点数据
     *
     * @param viewId     (组织视图id)
     * @param leafValues (未启用的辅助项的维度id)
     * @return 存在上级节点数据时为真
     */
    public static boolean exitOrgParentData(long viewId, List<Long> leafValues) {
        // True when at least one of the given org ids is a non-leaf node of the given org
        // structure view.
        QFilter viewFilter = new QFilter("view", "=", viewId);
        QFilter orgFilter = new QFilter("org", "in", leafValues);
        QFilter parentFilter = new QFilter("isleaf", "=", false);
        return QueryServiceHelper.exists("bos_org_structure", new QFilter[] {viewFilter, parentFilter, orgFilter});
    }

    /**
     * Builds the composite key that needBalanceCarryOverForAccheck splits again on "_".
     */
    private static String getKey(String flexfield, Long accountMId) {
        return flexfield + "_" + accountMId;
    }

    /**
     * 维度ID转码，从字符串转换成Map集合
     *
     * @param assgrpId      assgrpId
     * @param assgrpValue   assval
     * @param assgrpId2Value 缓存map
     *
     * @return 转码后数据
     */
    public static Map<String, Object> getAssgrpValueMap(long assgrpId, String assgrpValue, Map<Long, Map<String, Object>> assgrpId2Value) {
        // Values already parsed for this assgrp id are returned from the caller's map without
        // parsing again.
        Map<String, Object> assgrpValueMap = assgrpId2Value.get(assgrpId);
        if (assgrpValueMap != null) {
            return assgrpValueMap;
        }

        // Blank or null JSON returns null without caching, so the caller treats the balance as
        // having no dimension values.
        if (assgrpValue == null || assgrpValue.trim().equals("")) {
            return null;
        }

        try {
            assgrpValueMap = JSONUtils.cast(assgrpValue, Map.class);
        } catch (IOException ex) {
            // Unparseable JSON stops the operation with a business exception that names the assgrp
            // id and the raw value.
            throw new KDBizException(String.format(ResManager.loadKDString("维度解析异常：assgrp:%1$sassval:%2$s。", "BalanceCarryOverQueryRpt_14", "fi-gl-report"), assgrpId, assgrpValue));
        }
        assgrpId2Value.put(assgrpId, assgrpValueMap);
        return assgrpValueMap;
    }

    /**
     * Returns the subset of the given ids that are non-leaf in the flexfield's source entity,
     * using the same entity routing as needBalanceCarryOverForAccheck. The flexfield must be
     * present in the map, since entryId is dereferenced.
     */
    public static List<Long> getUnleafeValue(String flexfield, List<Long> leafValues, Map<String, String> flexfield2entryId) {
        List<Long> unLeafValues = new ArrayList<>(leafValues.size());
        String entryId = flexfield2entryId.get(flexfield);
        QFilter leafF = new QFilter("isleaf", "=", false);
        if (entryId.startsWith("bos_org+")) {
            String view = entryId.substring("bos_org+".length());
            unLeafValues = queryOrgParentData(Long.parseLong(view), leafValues);
        } else if ("bos_adminorg".equals(entryId)) {
            unLeafValues = queryOrgParentData(1L, leafValues);
        } else {
            QFilter idF = new QFilter("id", "in", leafValues);
            try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalInitUtils_getUnleafeValue", entryId, "id",
                    new QFilter[]{idF, leafF}, null)) {
                for (Row row : ds) {
                    unLeafValues.add(row.getLong("id"));
                }
            }
        }
        return unLeafValues;
    }

    /**
     * Lists the given org ids that are non-leaf nodes in the given structure view; it returns an
     * empty list when none are.
     */
    public static List<Long> queryOrgParentData(Long viewId, List<Long> leafValues) {
        List<Long> unLeafValues = new ArrayList<>(16);
        QFilter parentFilter = new QFilter("isleaf", "=", false);
        try (DataSet ds = QueryServiceHelper.queryDataSet("BalanceCarryOverUtils_queryOrgParentData", "bos_org_structure",
                "org",
                new QFilter[] {new QFilter("view", "=", viewId), parentFilter, new QFilter("org", "in", leafValues)}, null)) {
            for (Row row : ds) {
                unLeafValues.add(row.getLong("org"));
            }
        }
        return unLeafValues;
    }

    /**
     * Builds the left side of the tuple filter. For example, with two common assist keys it gives
     * "(forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id)
     * IN ".
     */
    private static String getUniquePart() {
        StringBuilder sql = new StringBuilder();
        sql.append("(forgid,fbooktypeid,faccountid,fassgrpid,fcurrencyid,fmeasureunitid");
        sql.append(getCommonFields());
        sql.append(") IN ");
        return sql.toString();
    }

    /**
     * Each column carries a leading comma so the text can be appended straight after a field list.
     * Zero keys give an empty string.
     */
    private static String getCommonFields() {
        int size = ComAssistTable.getMaxCommonAssistKeys().size();
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= size; i++) {
            sql.append(",fcomassist" + i + "id");
        }
        return sql.toString();
    }

    public static boolean isCarryOverVoucher(DynamicObject voucherDyn) {
        // Null-safe check that uses the same sourcetype "c" test as writeLog and removeLog.
        return voucherDyn != null && "c".equals(voucherDyn.getString("sourcetype"));
    }
}
