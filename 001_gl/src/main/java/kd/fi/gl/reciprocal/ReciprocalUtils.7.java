package kd.fi.gl.reciprocal;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 往来业务财务处理服务类
 */
public class ReciprocalUtils {
    /**
     * 删除往来初始化开始日期之前的往来数据
     *
     * @param orgId
     * @param bookTypeId
     * @param acctMasterId 账户主文id
     * @param endInitPeriodId
     */
    public static void delAcccBeforePeroid(Long orgId, Long bookTypeId, Long acctMasterId, Long startPeriod,Long endInitPeriodId) {
        // startPeriod is not checked here and is passed as is to the period lookup.
        if (orgId == null || bookTypeId == null || acctMasterId == null||endInitPeriodId==null) {
            throw new KDBizException(ResManager.loadKDString("删除往来结束初始化期间之前往来账记录失败。",
                "ReciprocalInitEndInitPlugin_10", "fi-gl-formplugin", new Object[0]));
        } else {

           //得到期初期间到结束最新期间的期间Id,只删除这些期间里的往来数据
            List<Long> periodIds = PeriodService.getAvailablePeriodIds(orgId, bookTypeId, startPeriod, endInitPeriodId, acctMasterId);
            // Deletes run one statement per period, each in its own transaction.
            for (Long pid : periodIds) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_acccurrent where ", new Object[0]);
                sqlBuilder.append(" forgid = ?", new Object[]{orgId});
                sqlBuilder.append(" and fbooktypeid = ?", new Object[]{bookTypeId});
                sqlBuilder.append(" and faccountid = ?", new Object[]{acctMasterId});
                sqlBuilder.append(" and fperiodid = ? ", new Object[]{pid});
                executeSqlDelete(sqlBuilder);
            }

        }
    }

    private static void executeSqlDelete(SqlBuilder sqlBuilder) {
        // Each call opens a new transaction separate from the caller's. Every period's delete
        // commits on its own, so a failure on a later period leaves earlier periods already
        // deleted. It marks rollback, rethrows the original exception, and always closes the
        // handle.
        TXHandle txHandle = TX.requiresNew("delAcccBeforePeroid");
        try {
            DB.execute(DBRoute.of("fi"), sqlBuilder);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }

    }


    /**
     * 获取辅助核算项的属性值
     *
     * @param assgrp
     * @param acct
     * @return Map<String, Set   <   Object>>
     */
    public static Map<String, Set<Object>> getPropValues(DynamicObject assgrp, DynamicObject acct) {
        DynamicObject account = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(acct.getLong("id")), EntityMetadataCache.getDataEntityType("bd_accountview"));

        // Only check items with enaccheck set are reciprocal fields.
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        List<String> lstFields = new ArrayList<>(8);
        for (DynamicObject assistRow : assistEntry) {
            if (assistRow.getBoolean("enaccheck")) {
                String fieldName = assistRow.getString("asstactitem.flexfield");
                lstFields.add(fieldName);
            }
        }
        String flexValue = assgrp.getString("value");
        Map<String, Object> valueMap = (Map<String, Object>) SerializationUtils.fromJsonString(flexValue, Map.class);
        Map<String, Object> flexFieldToValue = new HashMap(8);
        for (String lstField : lstFields) {
            Object value = valueMap.get(lstField);
            if (value != null) {
                flexFieldToValue.put(lstField, value);
            }
        }
        // Every reciprocal field gets a key, with an empty set when the group holds no value for
        // it, so callers see every checked field.
        Map<String, Set<Object>> propValues = new HashMap(8);
        for (String propName : lstFields) {
            Object value = flexFieldToValue.get(propName);
            if (null != value) {
                ((Set) propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                })).add(value);
            } else {
                propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                });
            }
        }

        return propValues;
    }

    /**
     * 分录序时簿录入凭证需要判断是否删除之前的核销记录
     *
     * @param data
     * @return
     */
    public static boolean needClearBizNumRecord(ChangeData data, IDataModel m) {
        int index = data.getRowIndex();
        DynamicObject currentEntryRow = (DynamicObject) m.getEntryRowEntity("entries", index);
        String currentBusinessNum = currentEntryRow.getString("businessnum");
        if (!StringUtils.isBlank(currentBusinessNum)) {
            // It returns false when the row has no business number, when either old or new group
            // is null or has id 0, or when the row's account is not a reciprocal account.
            if (data.getOldValue() != null && data.getNewValue() != null) {
                long oldId = ((DynamicObject) data.getOldValue()).getLong("id");
                long newId = ((DynamicObject) data.getNewValue()).getLong("id");
                if (oldId != 0L && newId != 0L) {
                    DynamicObject currentRowAccount = currentEntryRow.getDynamicObject("account");
                    boolean accheck = currentRowAccount.getBoolean("accheck");
                    long accountId = currentRowAccount.getLong("id");
                    // 账号不属于往来账时无需清除
                    if (accheck) {
                        DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
                        DynamicObjectCollection col = accountDyn.getDynamicObjectCollection("checkitementry");
                        List<String> accheckFlexFields = new ArrayList(6);
                        for (DynamicObject obj : col) {
                            if (obj.getBoolean("enaccheck")) {
                                DynamicObject asstactitem = (DynamicObject) obj.get("asstactitem");
                                if (asstactitem != null) {
                                    accheckFlexFields.add(asstactitem.getString("flexfield"));
                                }
                            }
                        }
                        //历史的核算项目
                        String oldFlexValue = ((DynamicObject) data.getOldValue()).getString("value");
                        Map<String, Object> oldFlexMap = (Map<String, Object>) SerializationUtils.fromJsonString(oldFlexValue, Map.class);
                        // 当前实际录入的核算项目
                        String newFlexValue = ((DynamicObject) data.getNewValue()).getString("value");
                        Map<String, Object> newFlexMap = (Map<String, Object>) SerializationUtils.fromJsonString(newFlexValue, Map.class);
                        // 判断核算项目是否有变化
                        if (!accheckFlexFields.isEmpty()) {
                            for (String flexField : accheckFlexFields) {
                                // A field counts as changed when it is absent from either side,
                                // even if it is absent from both. The method returns true on the
                                // first such field.
                                if ((oldFlexMap.get(flexField) == null || newFlexMap.get(flexField) == null ||
                                        !(oldFlexMap.get(flexField)).equals(newFlexMap.get(flexField)))) {
                                    return true;
                                }
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * Values are merged in priority order. The reciprocal record's values come first, and the
     * voucher entry's group overwrites them key by key. The referenced record only fills keys that
     * are still missing.
     */
    public static FlexEntireData getflexValueMap(DynamicObject acccurrent, DynamicObject vchEntryAssgrp, Long vchEntryAccount, DynamicObject vchEntryRefAcccu) {
        String accheckFlexValue = acccurrent.getString("assgrpvalue");
        FlexValueJson accheckFlexValueJson = new FlexValueJson(accheckFlexValue);
        Map<String, Object> flexValueMap = accheckFlexValueJson.getValueMap();
        // 借/贷方的核算项目
        if (vchEntryAssgrp != null) {
            String entryFlexValue = vchEntryAssgrp.getString("value");
            FlexValueJson entryFlexValueJson = new FlexValueJson(entryFlexValue);
            Map<String, Object> entryFlexValueMap = entryFlexValueJson.getValueMap();
            flexValueMap.putAll(entryFlexValueMap);
        }
        // 被核销凭证上的核算项目
        if (vchEntryRefAcccu != null) {
            long vchEntryAcctIdRefAcccu = vchEntryRefAcccu.getLong("accountid");
            // When the entry's account id differs from the referenced record's account id, only
            // flex fields in the entry account's check items are copied. When the ids are equal,
            // every field from the referenced record may fill a gap. vchEntryAccount must be
            // non-null whenever vchEntryRefAcccu is given, because it is unboxed here.
            boolean isVersionAccount = vchEntryAccount.longValue() != vchEntryAcctIdRefAcccu;
            List<String> vchEntryAsstactitems = null;
            if (isVersionAccount) {
                DynamicObject vchEntryAccountObj = BusinessDataServiceHelper.loadSingleFromCache(vchEntryAccount, "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                DynamicObjectCollection checkitementry = vchEntryAccountObj.getDynamicObjectCollection("checkitementry");
                vchEntryAsstactitems = checkitementry.stream().map(c -> c.getString("asstactitem.flexfield")).collect(Collectors.toList());
            }
            String entryRefAcccuFlexValue = vchEntryRefAcccu.getString("assgrpvalue");
            FlexValueJson entryRefAcccuFlexValueJson = new FlexValueJson(entryRefAcccuFlexValue);
            Map<String, Object> entryRefAcccuFlexValueMap = entryRefAcccuFlexValueJson.getValueMap();
            for (Map.Entry<String, Object> entry : entryRefAcccuFlexValueMap.entrySet()) {
                String vchEntryFlex = entry.getKey();
                if (vchEntryAsstactitems != null && !vchEntryAsstactitems.contains(vchEntryFlex)) {
                    continue;
                }
                flexValueMap.computeIfAbsent(vchEntryFlex, k -> entry.getValue());
            }
        }
        return buildFlexEntireData(flexValueMap);
    }

    /**
     * 根据过滤信息构建辅助核算
     *
     * @param reportFilter
     * @param obj
     */
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(FilterInfo reportFilter, Object obj) {
        Map<String, Set<Object>> propValues = new HashMap<>(8);
        List<String> props = reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        /*核算项目需要过滤*/
        if (SubsiDiaryHelper.isExport(reportFilter)) {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                // On the export path the filter item value must be a HashSet. An empty set still
                // registers the field with no values.
                HashSet valSet = (HashSet) itemInfo.getValue();
                if (valSet.isEmpty()) {
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet<>();
                    });
                    continue;
                }
                propValues.computeIfAbsent(assType, (v) -> {
                    return new HashSet<>(1);
                }).addAll(valSet);
            }
        } else {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                // On the other path obj must be a DynamicObject. Only fields present on it
                // contribute, and each contributes the id of its referenced object.
                if (((DynamicObject) obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet(1);
                    }).add(valueDyn.get("id"));
                }
            }
        }
        // With no flex filter items, the result is an empty set and no flex properties are loaded.
        if (props.isEmpty()) {
            return Collections.emptySet();
        }
        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty((String[]) props.toArray(new String[0]));

        return props.stream().map((k) -> {
            // Every filter item yields an entry in filter order. A field with no collected values
            // gets an empty set.
            return new FlexUtils.AssistFilterEntry(k, propValues.get(k) == null ? new HashSet(0) : (Set) propValues.get(k), (FlexProperty) propInfos.get(k));
        }).collect(Collectors.toList());
    }

    /**
     * 根据过滤信息构建辅助核算
     *
     * @param propValues
     */
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(Map<String, Set<Object>> propValues) {
        // 过滤核算项目
        Set<String> props = propValues.keySet();
        // An empty map returns an empty set without loading flex properties.
        if (props.isEmpty()) {
            return Collections.emptySet();
        }
        Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty((String[]) props.toArray(new String[0]));
        List<FlexUtils.AssistFilterEntry> result = new ArrayList<>(2);
        for (Map.Entry<String, Set<Object>> entry : propValues.entrySet()) {
            FlexProperty flexProperty = propInfos.get(entry.getKey());
            // The values are copied so that each entry does not share the caller's set.
            Set<Object> vals = new HashSet<>(8);
            vals.addAll(entry.getValue());
            FlexUtils.AssistFilterEntry assistFilterEntry = new FlexUtils.AssistFilterEntry(entry.getKey(), vals, flexProperty);
            result.add(assistFilterEntry);
        }
        return result;
    }

    /**
     * 获取所有明细科目
     *
     * @param accountId: 科目ids
     * @return : 所有的叶子科目
     */
    public static Set<Long> getAllLeafAccount(Set<Long> accountId) {
        // This collects the leaf children of the given master ids and recurses on the non-leaf
        // children until a level has none. The given accounts themselves are never in the result.
        // The query matches by parent.masterid, so it sees every version of the child accounts.
        Set<Long> masterIds = new HashSet();
        Set<Long> pmIds = new HashSet();
        DataSet dSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + ".account", "bd_accountview", "id, masterid,isleaf", new QFilter[]{new QFilter("parent.masterid", "in", accountId)}, (String) null);
        Throwable error = null;

        try {
            for (Row row : dSet) {
                Long masterId = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if (isLeaf) {
                    masterIds.add(masterId);
                } else {
                    pmIds.add(masterId);
                }
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (dSet != null) {
                if (error != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    dSet.close();
                }
            }

        }

        if (!pmIds.isEmpty()) {
            masterIds.addAll(getAllLeafAccount(pmIds));
        }

        return masterIds;
    }


    /**
     * 获取所有叶子科目
     * @param accountId 科目ID
     * @param acctTableId 体系
     * @return 所有叶子科目集合
     */
    public static Set<Long> getAllLeafAccount(Long accountId, long acctTableId) {
        Set<Long> masterIds = new HashSet();
        QFilter facctId = new QFilter("id", "=", accountId);
        QFilter facctTable = new QFilter("accounttable", "=", acctTableId);

        // 查找当前科目
        DynamicObject dynAcct = QueryServiceHelper.queryOne("bd_accountview", "longnumber", new QFilter[]{facctId, facctTable});
        if (Objects.isNull(dynAcct)) {
            return masterIds;
        }
        // 查找当前科目下的所有叶子科目
        QFilter filter = new QFilter("longnumber", "ftlike", dynAcct.getString("longnumber") + "_");
        filter.and(new QFilter("isleaf", "=", true));
        filter.and(facctTable);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + "#getAllLeafAccount", "bd_accountview",
                "masterid", filter.toArray(), (String) null);
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                masterIds.add(next.getLong("masterid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return masterIds;
    }

    /**
     * 获取所有叶子科目
     * @param orgId 核算组织ID
     * @param acctMasterId 科目主文
     * @param acctTableId 体系
     * @param date 科目版本的有效日期
     * @return 所有叶子科目集合
     */
    public static Set<Long> getAllLeafAccount(Long orgId, Long acctMasterId, long acctTableId, Date date) {
        // 查找科目对应的长编码
        QFilter acctFilter = new QFilter("masterid", "=", acctMasterId);
        // A null date selects the currently valid version, meaning its end date equals
        // AccountVersionUtil.getEndDate(). Otherwise the version valid on the date satisfies
        // startdate <= date < enddate.
        if(Objects.isNull(date)) {
            // 默认查询当前有效版本
            acctFilter.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        }else{
            //查找该日期有效的科目版本
            acctFilter.and(new QFilter("startdate", "<=", date));
            acctFilter.and(new QFilter("enddate", ">", date));
        }

        QFilter filter = null;
        DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, acctTableId, "longnumber", Collections.singletonList(acctFilter));
        try {
            // If several versions match, only the last row's long number is used for the filter.
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                filter = new QFilter("longnumber", "ftlike", next.getString("longnumber") + "_");
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        Set<Long> masterIds = new HashSet();
        // If no version matches, the result is an empty set.
        if (Objects.isNull(filter)) {
            return masterIds;
        }
        filter.and(new QFilter("isleaf", "=", true));
        dataSet = AccountUtils.queryAccountDataSet(orgId, acctTableId, "masterid,longnumber", Collections.singletonList(filter));
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                masterIds.add(next.getLong("masterid"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return masterIds;
    }


    /**
     * 判断分录是否存在核销记录
     *
     * @param model
     * @param row
     * @return false:未被核销,true：被核销
     */
    public static boolean existsWriteOffRecord(IDataModel model, int row) {
        DynamicObject entryRow = (DynamicObject) model.getEntryRowEntity("entries", row);
        long entryId = 0L;
        DynamicObject account = entryRow.getDynamicObject("account");
        // Only rows on reciprocal accounts are checked. A row with id 0 also returns false.
        if (account != null && account.getBoolean("accheck")) {
            entryId = entryRow.getLong("id");
        }

        if (entryId != 0L) {
            QFilter entryIdFilter = new QFilter("voucherentry", "=", entryId);
            QFilter voucherIdFilter = new QFilter("voucherid", "=", model.getDataEntity().getPkValue());
            // Records whose status is "0" do not count as write-offs.
            QFilter statusFilter = new QFilter("status", "!=", "0");
            return QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{voucherIdFilter, entryIdFilter, statusFilter});
        }
        return false;
    }

    /**
     * 获取账簿key
     *
     * @param orgId         组织
     * @param bookTypeId    账簿类型
     * @param accountTableId 会计科目表id
     * @return
     */

    public static String getAccountBookKey(Object orgId, Object bookTypeId,Object accountTableId) {
        // For example, org 1, book type 2 and table 3 give "CurrentAcctEndInit-1-2-3". A null
        // argument appears as "null".
        return "CurrentAcctEndInit-" + orgId + "-" + bookTypeId+  "-" + accountTableId;
    }

    /**
     * 获取当前金额的方向[借=1，贷=-1，平=0]
     *
     * @param amount
     * @return
     */
    public static int getAmountSignType(final BigDecimal amount) {
        // compareTo ignores scale, so 0.00 gives 0. A null amount throws.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            return 1;
        } else {
            return amount.compareTo(BigDecimal.ZERO) < 0 ? -1 : 0;
        }
    }

    /**
     * 查询凭证id与凭证号的对应关系
     *
     * @param recordMap
     * @return
     */
    private static Map<Long, String> queryVchBillNoMap(Map<Long, ReciprocalRecord> recordMap) {

        Map<Long, String> billnoMap = new java.util.HashMap<>(16);

        // Voucher ids are de-duplicated before querying.
        Set<Long> vchIdSet = new HashSet<>(8);
        recordMap.values().forEach((p)->vchIdSet.add(p.getVoucherId()));

        List<Long> vchIds = new ArrayList(vchIdSet);
        // Ids are queried in chunks of at most 999. For example, 2500 ids run as 999, 999 and 502.
        List<List<Long>> vchIdlists = Lists.partition(vchIds, 999);
        for(List<Long> vchIdlist:vchIdlists){
            QFilter vchFilter = new QFilter("id", "in", vchIdlist);

                DataSet voucherDt = VoucherQueryUtils.queryDataSet("id,billno",
                        new QFilter[]{vchFilter}, null, -1);
                try{
                    // If a voucher id appears twice in the result, the last billno read wins.
                    voucherDt.forEach((vch)-> billnoMap.put(vch.getLong("id"),vch.getString("billno")));
                }finally {
                    if(voucherDt!=null){
                        voucherDt.close();
                    }
                }

        }
        return billnoMap;
    }

}
