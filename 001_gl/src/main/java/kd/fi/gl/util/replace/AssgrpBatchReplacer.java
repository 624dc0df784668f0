/*
 * Buffers per-entry requests to replace an entry's assist-accounting combination and applies them
 * in batches. On each flush, every task's target value map is cut down to its allowed fields and
 * filled with defaults. When permission filtering is on, values the user may not see are removed.
 * Tasks that keep their given id unchanged get it written directly. All other combinations are
 * saved in one batch, and the new id is written to the entry's assgrp id field. pendingTaskList is
 * cleared after each flush, while changedEntryList grows across flushes until finish returns it.
 */
package kd.fi.gl.util.replace;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.Flushable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.collector.ExtCollectors;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.MasterBaseDataUtils;

/**
 * 用于批量替换辅助核算
 */
public class AssgrpBatchReplacer<T extends IVoucherEntry> implements Flushable {
    /**
     * Called with the entry and a field name for each target field missing from a task's map; a
     * null result means no default. When the setter itself is null, no defaults are added.
     */
    private final BiFunction<T, String, Object> defaultValueSetter;
    /**
     * Passed straight through to FlexUtils.batchSaveFlexData.
     */
    private final boolean reloadMasterId;//是否二次查询确保有Txt值
    protected final List<ReplaceTask> pendingTaskList;
    /**
     * A LinkedHashSet keeps each entry once, in first-change order. It is never cleared. Entries
     * resolved through the given-id shortcut are not added.
     */
    private final Set<T> changedEntryList;
    private final String assgrpKey;
    /**
     * Once setFilterPermission turns this on, nothing turns it off. It only affects flushes that
     * run afterwards.
     */
    protected boolean filterPermission = false;//是否是用户态
    private long orgId;
    private long bookTypeId;

    /**
     * addReplace triggers a flush once 999 tasks are pending.
     */
    protected static final int batchCnt = 999;

    public AssgrpBatchReplacer(boolean reloadMasterId, String assgrpKey) {
        this(reloadMasterId, assgrpKey, null);
    }

    public AssgrpBatchReplacer(boolean reloadMasterId, String assgrpKey, BiFunction<T, String, Object> defaultValueSetter) {
        this.reloadMasterId = reloadMasterId;
        this.assgrpKey = assgrpKey;
        this.defaultValueSetter = defaultValueSetter;
        pendingTaskList = new ArrayList<>(10);
        changedEntryList = new LinkedHashSet<>(10);
    }

    /**
     * 设置需要过滤权限
     */
    public void setFilterPermission(long orgId, long bookTypeId) {
        this.filterPermission = true;
        this.orgId = orgId;
        this.bookTypeId = bookTypeId;
    }

    public void addReplace(T replaceObject, List<String> targetFlexFields, String flexValueJson) {
        addReplace(replaceObject, targetFlexFields, flexValueJson, null);
    }

    public void addReplace(T replaceObject, List<String> targetFlexFields, String flexValueJson, Long assgrpId) {
        // The JSON is parsed when the task is added, so bad input fails here and not at flush
        // time.
        Map<String, Object> flexValueMap = new FlexValueJson(flexValueJson).getValueMap();
        pendingTaskList.add(new ReplaceTask(replaceObject, flexValueMap, targetFlexFields, assgrpId));
        checkSize();
    }

    private void checkSize() {
        if (pendingTaskList.size() >= batchCnt) {
            flush();
        }
    }

    @Override
    public void flush() {
        if (pendingTaskList.isEmpty()) return;
        _flush();
        // Runs only after _flush returns normally; if _flush throws, the pending tasks stay in the
        // list.
        pendingTaskList.clear();
    }

    protected void _flush() {
        //先纠正核算项字段和默认值
        Map<ReplaceTask, Map<String, Object>> replaceTaskResultMap = pendingTaskList.stream()
                .collect(Collectors.toMap(task -> task, ReplaceTask::correctByFlexFieldsAndDefaultValue));
        //适配用户态，剔除无权限的核算项值
        if (filterPermission) {
            // A HashSet merges equal combinations, so each distinct map is checked once; the
            // result is looked up by map equality.
            Map<Map<String, Object>, Map<String, Object>> correctedMap = correctAssgrpByPermission(new HashSet<>(replaceTaskResultMap.values()));
            replaceTaskResultMap.replaceAll((t, v) -> correctedMap.get(replaceTaskResultMap.get(t)));
        }
        //快速修复分录上辅助核算ID，并剔除，减少数据库的查询
        Set<ReplaceTask> poppedReplaceTasks = BDUtil.popFromMap(replaceTaskResultMap, e -> e.getKey().assgrpId != null && e.getValue().equals(e.getKey().flexValueMap)).keySet();
        poppedReplaceTasks.forEach(task -> task.voucherEntry.set(GLField.id_(assgrpKey), task.assgrpId));
        if (replaceTaskResultMap.isEmpty()) return;//剔除完如果什么都不剩，直接结束即可
        //持久化核算项
        Map<Map<String, Object>, Long> targetIdMap = FlexUtils.batchSaveFlexData(replaceTaskResultMap.values(), reloadMasterId);//存储核算项并且获取核算项ID
        //设置核算项ID
        for (Map.Entry<ReplaceTask, Map<String, Object>> replaceTaskMapEntry : replaceTaskResultMap.entrySet()) {
            T voucherEntry = replaceTaskMapEntry.getKey().voucherEntry;
            changedEntryList.add(voucherEntry);
            // A combination with no id in the save result sets the field to 0.
            voucherEntry.set(GLField.id_(assgrpKey), targetIdMap.getOrDefault(replaceTaskMapEntry.getValue(), 0L));
        }
    }

    /**
     * 计算出用户有权限的辅助核算
     *
     * @return 原辅助核算到剔除无权限值后的辅助核算的映射
     */
    private Map<Map<String, Object>, Map<String, Object>> correctAssgrpByPermission(Set<Map<String, Object>> assgrpCol) {
        //收集所有的核算项值，并去重
        Multimap<String, Object> flexValuesMap =
                assgrpCol.stream()
                        .distinct()
                        .flatMap(assgrp -> assgrp.entrySet().stream())
                        .collect(ExtCollectors.toMultiap(Map.Entry::getKey, Map.Entry::getValue));
        //有权限的数据
        Multimap<String, Object> permissionFlexValuesMap = HashMultimap.create(flexValuesMap);
        // Runs one base-data query per flex field, with all of that field's collected values in
        // the same in-list.
        flexValuesMap.asMap().forEach((flexField, values) -> {
            FlexProperty flexProperty = FlexUtils.getFlexProperty(flexField);
            if (AssistValueType.isManualTxt(flexProperty.getValueType()))
                return;//文本核算项不校验权限
            String valueSource = flexProperty.getValueSource();
            QFilter baseDataFilter;
            if (FlexFilterUtil.isBankAccount(valueSource)) {//银行账号
                FilterInfo bankQFilter = FlexFilterUtil.getBankQFilter(orgId, bookTypeId, valueSource, SourceType.bill, Collections.emptyList(), Collections.emptyList());
                // A null FilterInfo gives a null filter, which the check below treats as no
                // restriction.
                baseDataFilter = Optional.ofNullable(bankQFilter).map(FilterInfo::getFilter).orElse(null);
            } else {//其它的普通基础资料
                baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource, orgId);
            }
            // Without a permission filter, every value of this field stays allowed.
            if (baseDataFilter == null)
                return;
            String masterIdField = MasterBaseDataUtils.getMasterIdField(valueSource);
            QFilterBuilder qFilterBuilder = QFilterBuilder.create(masterIdField, "in", values).add(baseDataFilter);
            // Returns only master ids that are both in the in-list and pass the permission filter.
            Set<Object> validMasterIds = QueryServiceHelper.query(valueSource, masterIdField, qFilterBuilder.toArray(new QFilter[0])).stream().map(dyn -> dyn.get(masterIdField)).collect(Collectors.toSet());
            // Because of the in-list, the valid ids are a subset of the values, so a size
            // difference means some values were rejected.
            if (values.size() != validMasterIds.size()) {//发生变更，更新有用户数据权限的核算项集合
                permissionFlexValuesMap.removeAll(flexField);
                permissionFlexValuesMap.putAll(flexField, validMasterIds);
            }
        });
        //构建出过滤后的Map返回
        return assgrpCol.stream().collect(Collectors.toMap(assgrp -> assgrp, assgrp -> {
            HashMap<String, Object> result = new HashMap<>(assgrp);
            // Drops each field whose value is not allowed. For example, {customer:5, dept:7} with
            // dept 7 rejected becomes {customer:5}.
            result.keySet().removeIf(flexfield -> !permissionFlexValuesMap.containsEntry(flexfield, assgrp.get(flexfield)));
            return result;
        }, (o, n) -> n));
    }

    /**
     * Flushes what is still pending, then returns every entry changed since construction.
     */
    public Set<T> finish() {
        flush();
        return changedEntryList;
    }

    /**
     * An inner, non-static class, so each task reads the owning replacer's defaultValueSetter.
     */
    private class ReplaceTask {
        //分录对象
        private final T voucherEntry;
        //目标核算项Map
        private final Map<String, Object> flexValueMap;
        //设置的辅助核算ID，如果不为空就无需通过flexValueMap进行查找了
        private final Long assgrpId;
        //目标核算项字段
        private final List<String> targetFlexFields;

        public ReplaceTask(T voucherEntry, Map<String, Object> flexValueMap, List<String> targetFlexFields, Long assgrpId) {
            this.voucherEntry = voucherEntry;
            this.flexValueMap = flexValueMap;
            this.targetFlexFields = targetFlexFields;
            this.assgrpId = assgrpId;
        }

        /**
         * 返回按目标字段进行筛选后的结果；同时填入默认值
         */
        public Map<String, Object> correctByFlexFieldsAndDefaultValue() {
            // Works on a copy so that flexValueMap stays intact for the equality check in _flush.
            Map<String, Object> result = new HashMap<>(flexValueMap);
            result.keySet().removeIf(flexField -> !targetFlexFields.contains(flexField));//去除掉不合理的字段
            if (defaultValueSetter == null)
                return result;
            //考虑默认值
            Object valueBuf;
            for (String targetFlexField : targetFlexFields) {
                // Only fields absent after trimming get a default; a value already present is
                // never replaced.
                if (!result.containsKey(targetFlexField) && (valueBuf = defaultValueSetter.apply(voucherEntry, targetFlexField)) != null) {
                    result.put(targetFlexField, valueBuf);
                }
            }
            return result;
        }
    }
}
