/*
 * Provides helpers for report forms that build account-level dropdown items and find which account
 * tables apply to a set of orgs. getVerAcctTable reads each org's book version records for a book
 * type. computeEffectiveTable turns those records into consecutive period ranges through
 * BookVersionCompare and keeps each table whose range holds the end period. Orgs without version
 * records fall back to the account table on their account book. The result is a deduplicated id
 * list.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BatchProcessUtil;

import org.jetbrains.annotations.NotNull;

/**
 * 基于报表平台的通用插件表单帮助类
 */
public class ReportFormUtil{
    /**
     * 获取科目表级次并构建级次列表
     *
     * @param accounttableId 科目表id
     * @return context
     */
    public static Map<String,Object> createAccountLevel(long accounttableId) {
        // The level count comes from the table's maxlevel; 0 yields null, otherwise the map holds
        // the items and the first one, "1", as default.
        DynamicObject accounttable = BusinessDataServiceHelper.loadSingle(accounttableId, "bd_accounttable");
        int level = accounttable.getInt("maxlevel");
        if (level == 0) {
            return null;
        }
        Map<String,Object> map = new HashMap<>();
        List<ComboItem> list = createItemList(level);

        map.put("levelList",list);
        map.put("defaultItem",list.get(0));
        return map;
    }
    // 根据科目表构建下拉列表
    public static List<ComboItem> createAcctLevel(Object accounttablePK) {
        DynamicObject accounttable = BusinessDataServiceHelper.loadSingle(accounttablePK, "bd_accounttable");
        String accountlevel = accounttable.getString("accountlevel");
        // Levels are counted from the dash-separated accountlevel text, so "4-2-2" yields three
        // items.
        int level = accountlevel.split("-").length;
        if (level == 0) {
            return null;
        }
        return createItemList(level);
    }
    public static List<ComboItem> createItemList(int maxLevel){
        // A negative maxLevel makes this ArrayList constructor throw IllegalArgumentException, and
        // 0 gives an empty list.
        List<ComboItem> list = new ArrayList<>(maxLevel);
        for (int i = 1; i <= maxLevel; i++) {
            ComboItem item = new ComboItem();
            String viewStr = String.valueOf(i);
            // Caption and value are both the level number as text, from "1" to maxLevel.
            item.setCaption(new LocaleString(viewStr));
            item.setValue(viewStr);
            list.add(item);
        }
        return list;
    }
    /**
     * 根据组织、账簿类型 、截止期间 计算得到的版本科目表
     * 或者 新增的科目表
     * 即此范围内涉及到的科目表
     *
     * @param orgIds    组织列表（不去重）
     * @param bookTypeId  账簿类型id
     * @param endPeriodId 截止期间id
     * @return 科目表id列表
     */
    public static List<Long> getVerAcctTable(List<Long> orgIds, long bookTypeId, long endPeriodId) {
        QFilter fbt = new QFilter("booktype", "=", bookTypeId);
        String selfield = StringUtils.join(new String[] { "org", "enableperiod", "oldaccttab", "accounttable" }, ",");
        // Queries version records in batches of orgs, ordered by org and then by enable period
        // descending.
        DynamicObjectCollection col = BatchProcessUtil.batchQueryDynColl(orgIds,
                (batchOrgs) -> QueryServiceHelper.query("gl_book_version", selfield,
                        new QFilter[] { new QFilter("org", "in", batchOrgs), fbt }, "org, enableperiod desc"));

        // 账簿设置版本
        Map<Long, List<BookVersionCompare>> bookVersionCompareMap = new HashMap<>(8);
        for (DynamicObject bookVersion : col) {
            long orgId = bookVersion.getLong("org");
            // Groups the version records per org for computeEffectiveTable.
            bookVersionCompareMap.computeIfAbsent(orgId, k -> new ArrayList<>(10))
                    .add(new BookVersionCompare(bookVersion));
        }

        // 在账簿设置的版本里面根据会计期间查询有效的科目表
        Map<Long, List<Long>> orgEffectiveTables = computeEffectiveTable(bookVersionCompareMap, endPeriodId);
        Set<Long> acctTableIds = new HashSet<>();
        orgEffectiveTables.values().stream().forEach(x -> acctTableIds.addAll(x));

        // This removes orgs from the caller's list, so orgIds must be modifiable, and the caller
        // sees it shrink.
        orgIds.removeAll(orgEffectiveTables.keySet());
        // 查询没有开启"记录账簿版本"的组织
        if (!orgIds.isEmpty()) {
            QFilter fbt1 = new QFilter("bookstype", "=", bookTypeId);
            // try-with-resources closes the batched dataset once its account table ids are read.
            try (DataSet ds = BatchProcessUtil.batchQueryDataSet(orgIds, (batchOrgs) -> {
                QFilter forg1 = new QFilter("org", "in", batchOrgs);
                return QueryServiceHelper.queryDataSet(ReportFormUtil.class.getName(), "gl_accountbook",
                        "accounttable", new QFilter[] { forg1, fbt1 }, null);
            })) {
                for (Row row : ds) {
                    acctTableIds.add(row.getLong("accounttable"));
                }
            }
        }

        // Ids come from a HashSet, so duplicates are gone and the order is not defined.
        return new ArrayList<>(acctTableIds);
    }
    // 组装并且理顺版本区间, 计算出组织在当前账簿类型与截止期间的所在的版本生效科目表
    protected static Map<Long, List<Long>> computeEffectiveTable(
            Map<Long, List<BookVersionCompare>> bookVersionCompareMap, long endPeriodId) {
        if (CollectionUtils.isEmpty(bookVersionCompareMap)) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> orgEffectiveTables = new HashMap<>(bookVersionCompareMap.size());
        for (Map.Entry<Long, List<BookVersionCompare>> bookVersionCompareEntry : bookVersionCompareMap.entrySet()) {
            List<BookVersionCompare> bookVersionGroup = bookVersionCompareEntry.getValue();
            // Sorts by lower bound, so index 0 is the earliest enabled version.
            Collections.sort(bookVersionGroup);
            // 找到最早的一个旧科目表
            long minOldTableId = bookVersionGroup.get(0).getBookVersion().getLong("oldaccttab");

            // 设置第一条规则之前的科目表
            bookVersionGroup.add(new BookVersionCompare(-1L, -1L, minOldTableId));

            // 重新排序
            Collections.sort(bookVersionGroup);

            // 用后一个版本的开始日期,计算出前一个版本的生效科目表
            for (int i = 0; i < bookVersionGroup.size() - 1; i++) {
                // Each range ends at the next one's start, with both bounds inclusive. Example:
                // versions starting at 10 and 20 give [-1,10], [10,20] and [20,99999999999], so
                // end period 15 matches one table and 20 matches two.
                bookVersionGroup.get(i).setUpper(bookVersionGroup.get(i + 1).getLower());
            }

            // 计入生效的科目表
            List<Long> effectiveTableIds =
                    bookVersionGroup.stream().filter(x -> x.isEffectivePeriod(endPeriodId))
                            .map(x -> x.getEffectiveTableId()).collect(Collectors.toList());
            orgEffectiveTables.put(bookVersionCompareEntry.getKey(), effectiveTableIds);
        }
        return orgEffectiveTables;
    }

    /**
     * Wraps one version as a period range with the table valid in it; ordering compares lower
     * bounds only.
     */
    protected static class BookVersionCompare implements Comparable<BookVersionCompare> {
        /** 账簿版本动态对象 */
        private DynamicObject bookVersion;
        /** 区间下限 */
        private long lower = -1L;
        /** 区间上限 */
        private long upper = 99999999999L;
        /** 生效的科目表 */
        private long effectiveTableId;

        public BookVersionCompare(DynamicObject bookVersion) {
            this.bookVersion = bookVersion;
            this.lower = bookVersion.getLong("enableperiod");
            this.effectiveTableId = bookVersion.getLong("accounttable");
        }

        public BookVersionCompare(long lower, long upper, long effectiveTableId) {
            this.lower = lower;
            this.upper = upper;
            this.effectiveTableId = effectiveTableId;
        }

        public boolean isEffectivePeriod(long periodId) {
            // Both bounds are inclusive.
            return (periodId >= lower) && (periodId <= upper);
        }

        public void setUpper(long upper) {
            this.upper = upper;
        }

        public DynamicObject getBookVersion() {
            return bookVersion;
        }

        public long getLower() {
            return lower;
        }

        public long getEffectiveTableId() {
            return effectiveTableId;
        }

        @Override
        public int compareTo(@NotNull BookVersionCompare other) {
            return Long.compare(this.lower, other.lower);
        }
    }

}
