/*
 * Builds the rows of a subsidiary-ledger report from dataset rows and running balances. Converters
 * turn dataset rows into SubsidiaryRow objects, either one per row or merged by group key.
 * calculateWithPeriodBegin then pairs each group's begin row with its voucher rows, period by
 * period. calculateWithPeriodBegin reads the query settings, the period map and two caption texts
 * from the parameter's custom map, so those entries must be present before it runs. For each
 * period it carries a running balance through the voucher rows and appends a period total row
 * (type "4") and a year total row (type "5"); groups with no type "2" row may be dropped, and
 * showByAccountDc sets every result row's end direction.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.enums.AssistBalBatchQueryType;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.subsidiary.SubsidiaryPeriod;
import kd.fi.gl.report.subsidiary.SubsidiaryRow;
import kd.fi.gl.util.GLUtil;

public class ReportBalanceUtil {
    public static final String QUERY_PARAM_RPT = "queryParamRpt";// 余额表查询参数对象
    public static final String ACCT_MID2ID_MAP = "acctMID2IDMap";// 科目编码与id
    public static final String ACCT_ID2MID_MAP = "acctID2MIDMap";// 科目id与编码
    public static final String ACCT_MAP = "acctMap";// 科目Map
    public static final String ASSTYPENAME_LIST = "assTypenameList";// 辅助核算项名称列表

    /**
     * The running balance and the year totals chain through periods in the order
     * periodMap.values() yields them, so that order decides the results.
     */
    public static List<SubsidiaryRow> calculateWithPeriodBegin(ReportQueryParam param, List<SubsidiaryRow> beginList, List<SubsidiaryRow> voucherList) {
        List<SubsidiaryRow> resultList = new LinkedList<>();
        // Holds the rows that are returned, keyed by group key and period id.
        Table<String, Long, List<SubsidiaryRow>> subsidiaryTable = HashBasedTable.create();
        Table<String, Long, List<SubsidiaryRow>> voucherTable = HashBasedTable.create();

        QueryParamRpt qpRpt = (QueryParamRpt) param.getCustomParam().get(QUERY_PARAM_RPT);
        Map<Long, SubsidiaryPeriod> periodMap = (Map<Long, SubsidiaryPeriod>) param.getCustomParam().get("periodMap");
        String periodVoucherDesc = (String) param.getCustomParam().get("periodVoucherDesc");
        String yearVoucherDesc = (String) param.getCustomParam().get("yearVoucherDesc");
        // 记录凭证行数据
        voucherList.stream().forEach(x -> {
            // Buckets voucher rows by group key and period id; the first row for a key pair
            // creates its list.
            List<SubsidiaryRow> voucherRows = voucherTable.get(x.getGroupKey(), x.getPeriodId());
            if (CollectionUtils.isNotEmpty(voucherRows)) {
                voucherRows.add(x);
            } else {
                voucherRows = new LinkedList<>();
                voucherRows.add(x);
                voucherTable.put(x.getGroupKey(), x.getPeriodId(), voucherRows);    //key:groupKey , peridId
            }
        });
        // 补充期初行以及期间合计/本年合计数据行
        beginList.forEach(row -> {
            // 保存期初行数据
            List<SubsidiaryRow> beginRows = new ArrayList<>(1);
            beginRows.add(row);
            // The begin row is stored under its own period id, so a voucher bucket for that same
            // period replaces it in the loop below.
            subsidiaryTable.put(row.getGroupKey(), row.getPeriodId(), beginRows);

            // 期初余额行数据
            SubsidiaryRow beginDataRow = (SubsidiaryRow) row.clone();
            //add上一期间信息
            SubsidiaryRow preYearDataRow = null;
            for (SubsidiaryPeriod subsidiaryPeriod : periodMap.values()) {
                // 清空原始金额
                beginDataRow.clearBalanceAmount();
                // 不同年份的本年数据过滤掉
                if (!Objects.equals(beginDataRow.getPeriodYear(), subsidiaryPeriod.getPeriodyear())) {
                    // beginDataRow keeps the begin row's year, so year amounts are cleared again
                    // for every period of another year.
                    beginDataRow.clearBalanceYearAmount();
                }
                // 获取凭证期间
                List<SubsidiaryRow> voucherRows = voucherTable.get(row.getGroupKey(), subsidiaryPeriod.getPeriod());
                // 创建一个空凭证,不过滤零发生的表格
                if (CollectionUtils.isEmpty(voucherRows)) {
                    // With this setting, a period without vouchers gets no bucket and no total
                    // rows, and preYearDataRow stays at the last period that did get one.
                    if (qpRpt.isNoZeroSumAmount()) {
                        continue;
                    } else {
                        voucherRows = new LinkedList<>();
                    }
                }
                // This is the same list object held in voucherTable, so the total rows appended
                // below land in both tables.
                subsidiaryTable.put(row.getGroupKey(), subsidiaryPeriod.getPeriod(), voucherRows);
                // 按照凭证号先排序,然后再循环计算
                voucherRows.sort(Comparator.comparing(SubsidiaryRow::getVoucherKey));
                // 累计每行数据
                for (int i = 0; i < voucherRows.size(); i++) {
                    SubsidiaryRow voucherRow = voucherRows.get(i);
                    voucherRow.setAccountName(beginDataRow.getAccountName());
                    beginDataRow.setDebitQty(beginDataRow.getDebitQty().add(voucherRow.getDebitQty()));// 借方数量
                    beginDataRow.setCreditQty(beginDataRow.getCreditQty().add(voucherRow.getCreditQty()));// 贷方数量
                    // 借方本位币之和
                    beginDataRow.setDebitLocal(beginDataRow.getDebitLocal().add(voucherRow.getDebitLocal()));
                    // 贷方本位币之和
                    beginDataRow.setCreditLocal(beginDataRow.getCreditLocal().add(voucherRow.getCreditLocal()));
                    // 累加本位币发生额
                    beginDataRow.setEndLocal(beginDataRow.getEndLocal().add(voucherRow.getEndLocal()));
                    // Each voucher row's own end amount is replaced by the running balance.
                    // Example: a running end of 100 and two vouchers with 30 and -50 show 130 and
                    // 80, and the working row ends at 80.
                    voucherRow.setEndLocal(beginDataRow.getEndLocal());
                    beginDataRow.setDebitFor(beginDataRow.getDebitFor().add(voucherRow.getDebitFor())); //借方原币金额
                    beginDataRow.setCreditFor(beginDataRow.getCreditFor().add(voucherRow.getCreditFor())); //贷方原币金额
                    beginDataRow.setEndFor(beginDataRow.getEndFor().add(voucherRow.getEndFor())); //原币发生额
                    voucherRow.setEndFor(beginDataRow.getEndFor());
                    beginDataRow.setEndQty(beginDataRow.getEndQty().add(voucherRow.getEndQty())); //数量之和
                    voucherRow.setEndQty(beginDataRow.getEndQty());
                }
                // 期间合计行
                SubsidiaryRow periodDataRow = getPeriodDataRow(beginDataRow, subsidiaryPeriod, periodVoucherDesc);
                voucherRows.add(periodDataRow);
                // 本年累计
                SubsidiaryRow yearDataRow = getYearDataRow(beginDataRow, subsidiaryPeriod, preYearDataRow, yearVoucherDesc);
                voucherRows.add(yearDataRow);
                // Chains the year total, so the next period of the same year builds on this one.
                preYearDataRow = yearDataRow;
            }
        });
        // 过滤零发生
        // 当groupkey的每个行信息都是期末数据行时,说明没有凭证行,过滤
        QFilter commonFilter = param.getFilter().getCommFilter("gl_voucher");
        // The empty-group filter runs either when the setting asks for it or when a common filter
        // on gl_voucher exists.
        if (qpRpt.isNoZeroAmount() || commonFilter != null) {
            List<String> keyList = new ArrayList<>(subsidiaryTable.rowKeySet());
            for (int k = 0, groupCount = keyList.size(); k < groupCount; k++) {
                Map<Long, List<SubsidiaryRow>> rowMap = subsidiaryTable.row(keyList.get(k));
                List<SubsidiaryRow> rowList = new ArrayList<>(64);
                rowMap.values().stream().forEach(x -> {
                    rowList.addAll(x);
                });
                // 校验行类型中是否有等于"2"的凭证行,没有则过滤
                boolean hasVoucher = rowList.stream().anyMatch(x -> "2".equals(x.getRowtype()));
                if (!hasVoucher) {
                    // rowMap is a live view of the table row, so clearing it removes the whole
                    // group from subsidiaryTable.
                    rowMap.clear();
                }
            }
        }
        // Flattens every remaining bucket, with begin, voucher and total rows together, into one
        // list.
        subsidiaryTable.values().stream().forEach(x -> {
            resultList.addAll(x);
        });
        // 显示期末金额方向
        resultList.stream().forEach(x -> {
            showByAccountDc(x, qpRpt);
        });
        return resultList;
    }
    /**
     * Clones the running row, so the period total carries the amounts accumulated so far. It gets
     * type "4", the period's id, year and end date, and its three quantity fields set to zero.
     */
    private static SubsidiaryRow getPeriodDataRow(SubsidiaryRow beginDataRow, SubsidiaryPeriod subsidiaryPeriod,String periodVoucherDesc){
        SubsidiaryRow periodDataRow = (SubsidiaryRow) beginDataRow.clone();
        periodDataRow.setRowtype("4");
        periodDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
        periodDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
        periodDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
        periodDataRow.setBookedDateStr("z");
        periodDataRow.setVoucherDesc(periodVoucherDesc);
        periodDataRow.setDebitQty(BigDecimal.ZERO);
        periodDataRow.setCreditQty(BigDecimal.ZERO);
        periodDataRow.setEndQty(BigDecimal.ZERO);
        return periodDataRow;
    }

    /**
     * Built like the period row but typed "5". Its debit and credit are then raised to
     * year-to-date sums. Example: a running debit local of 200 after a same-year previous year row
     * of 500 gives 700.
     */
    private static SubsidiaryRow getYearDataRow(SubsidiaryRow beginDataRow,SubsidiaryPeriod subsidiaryPeriod,
                                                SubsidiaryRow preYearDataRow,String yearVoucherDesc){
        SubsidiaryRow yearDataRow = (SubsidiaryRow) beginDataRow.clone();
        yearDataRow.setRowtype("5");
        yearDataRow.setPeriodId(subsidiaryPeriod.getPeriod());
        yearDataRow.setPeriodYear(subsidiaryPeriod.getPeriodyear());
        yearDataRow.setBookedDate(subsidiaryPeriod.getEnddate());
        yearDataRow.setBookedDateStr("z");
        yearDataRow.setVoucherDesc(yearVoucherDesc);
        yearDataRow.setDebitQty(BigDecimal.ZERO);
        yearDataRow.setCreditQty(BigDecimal.ZERO);
        yearDataRow.setEndQty(BigDecimal.ZERO);
        //同年时累加上一期间的本年累计,首个期间以期初行的本年累计为基数
        if(null!=preYearDataRow){
            // When the previous year row belongs to another year, nothing is added, so the new
            // year starts from this period's running amounts alone.
            if(Objects.equals(yearDataRow.getPeriodYear(),preYearDataRow.getPeriodYear())){
                yearDataRow.setDebitLocal(yearDataRow.getDebitLocal().add(preYearDataRow.getDebitLocal())); //本位币本年累计金额 = 本期累计 + 上期间累计
                yearDataRow.setDebitFor(yearDataRow.getDebitFor().add(preYearDataRow.getDebitFor())); //本年累计金额= 本期发生 + 上期间累计
                yearDataRow.setCreditLocal(yearDataRow.getCreditLocal().add(preYearDataRow.getCreditLocal()));
                yearDataRow.setCreditFor(yearDataRow.getCreditFor().add(preYearDataRow.getCreditFor()));
                // 借贷方数量不累计
            }
        }else{
            yearDataRow.setDebitLocal(yearDataRow.getDebitLocal().add(beginDataRow.getYearDebitLocal()));
            yearDataRow.setDebitFor(yearDataRow.getDebitFor().add(beginDataRow.getYearDebitFor()));
            yearDataRow.setCreditLocal(yearDataRow.getCreditLocal().add(beginDataRow.getYearCreditLocal()));
            yearDataRow.setCreditFor(yearDataRow.getCreditFor().add(beginDataRow.getYearCreditFor()));
        }
        return yearDataRow;
    }
    /**
     * 根据科目余额设置金额方向
     * @param row
     */
    public static void showByAccountDc(SubsidiaryRow row,QueryParamRpt qpRpt) {
        BigDecimal endlocal = row.getEndLocal();
        // 金额为零时方向置为0
        if (endlocal == null || GLUtil.isZero(endlocal)) {
            row.setEndDC(0);
        } else {
            int accountDc = row.getAccountDc();
            // End amounts are multiplied by the account direction value before being written back.
            BigDecimal amountDcVal = new BigDecimal(accountDc);
            BigDecimal endForVal = row.getEndFor().multiply(amountDcVal);
            BigDecimal endLocalVal = row.getEndLocal().multiply(amountDcVal);
            BigDecimal endQtyVal = row.getEndQty().multiply(amountDcVal);
            row.setEndDC(accountDc);
            if (!qpRpt.isShowDataByDC()) {
                // The direction comes from the sign of the unmultiplied end local, so compareTo
                // gives -1, 0 or 1.
                int dc = row.getEndLocal().compareTo(BigDecimal.ZERO);
                // 如果方向不对,则调整方向同时,金额取绝对值
                if (!Objects.equals(accountDc, dc)) {
                    // Example: with accountDc 1 and end local -30, dc is -1, so quantity is
                    // negated, local becomes 30, and the direction shown is -1.
                    endQtyVal = endQtyVal.negate();
                }
                endForVal = endForVal.abs();
                endLocalVal = endLocalVal.abs();
                row.setEndDC(dc);
            }
            row.setEndQty(endQtyVal);
            row.setEndLocal(endLocalVal);
            row.setEndFor(endForVal);
        }
    }
    /**
     * Merges rows per group key through mergeAmount, so quantities are not summed. The first row
     * seen for a key is the accumulator and gets mutated. The result is sorted by group key.
     */
    public static List<SubsidiaryRow> convertAndSumDataSetToList(ReportQueryParam param, DataSet dataSet, IDatasetRowTypeConverter<SubsidiaryRow> converter) {
        Map<String, SubsidiaryRow> dataMap = new HashMap<>(1024);

        for (Row row : dataSet) {
            SubsidiaryRow subsidiaryRow = converter.convertTo(param, row);

            // Later rows with a key already present are folded into the stored row and are not
            // kept themselves.
            if (dataMap.containsKey(subsidiaryRow.getGroupKey())) {
                SubsidiaryRow preRow = dataMap.get(subsidiaryRow.getGroupKey());
                mergeAmount(preRow, subsidiaryRow);
            } else {
                dataMap.put(subsidiaryRow.getGroupKey(), subsidiaryRow);
            }
        }
        // 排序
        return dataMap.entrySet().parallelStream()
                .sorted(Map.Entry.<String, SubsidiaryRow>comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    /**
     * Keeps every converted row, in dataset order, with no merging.
     */
    public static List<SubsidiaryRow> convertDataSetToList(ReportQueryParam param, DataSet dataSet, IDatasetRowTypeConverter<SubsidiaryRow> converter) {
        List<SubsidiaryRow> dataList = new ArrayList<>(1024);
        for (Row row : dataSet) {
            SubsidiaryRow subsidiaryRow = converter.convertTo(param, row);
            dataList.add(subsidiaryRow);
        }
        return dataList;
    }
    /**
     * 在list内将 groupkey相同的行分组,数量不删除
     * @param balanceList list
     */
    public static List<SubsidiaryRow> groupBalance(List<SubsidiaryRow> balanceList) {
        // Sorts the caller's list in place, so rows with equal keys become adjacent. The list must
        // be mutable and its iterator must support remove.
        balanceList.sort(Comparator.comparing(SubsidiaryRow::getGroupKey));
        SubsidiaryRow preRow = null;
        Iterator<SubsidiaryRow> iterator = balanceList.iterator();
        while (iterator.hasNext()) {
            SubsidiaryRow row = iterator.next();
            if (preRow == null) {
                preRow = row;
                continue;
            }
            // 相同分组时合并行
            if (Objects.equals(row.getGroupKey(), preRow.getGroupKey())) {
                // Example: keys A, A, B leave one A row holding both amounts, followed by B.
                mergeAmount(preRow, row);
                iterator.remove();
            } else {
                preRow = row;
            }
        }
        return balanceList;
    }

    /**
     * Adds the amount, year amount, end amount and count fields of row into preRow; quantity
     * fields are left as they are.
     */
    private static void mergeAmount(SubsidiaryRow preRow, SubsidiaryRow row) {
        // 金额相加
        preRow.setDebitLocal(preRow.getDebitLocal().add(row.getDebitLocal()));
        preRow.setDebitFor(preRow.getDebitFor().add(row.getDebitFor()));
        preRow.setYearDebitLocal(preRow.getYearDebitLocal().add(row.getYearDebitLocal()));
        preRow.setYearDebitFor(preRow.getYearDebitFor().add(row.getYearDebitFor()));

        preRow.setCreditLocal(preRow.getCreditLocal().add(row.getCreditLocal()));
        preRow.setCreditFor(preRow.getCreditFor().add(row.getCreditFor()));
        preRow.setYearCreditLocal(preRow.getYearCreditLocal().add(row.getYearCreditLocal()));
        preRow.setYearCreditFor(preRow.getYearCreditFor().add(row.getYearCreditFor()));

        preRow.setEndLocal(preRow.getEndLocal().add(row.getEndLocal()));
        preRow.setEndFor(preRow.getEndFor().add(row.getEndFor()));

        preRow.setCount(preRow.getCount() + row.getCount());
    }

    /**
     * Adds the quantity, year quantity and end quantity fields of row into preRow.
     */
    private static void mergeQty(SubsidiaryRow preRow, SubsidiaryRow row) {
        // 数量相加
        preRow.setDebitQty(preRow.getDebitQty().add(row.getDebitQty()));
        preRow.setYearDebitQty(preRow.getYearDebitQty().add(row.getYearDebitQty()));

        preRow.setCreditQty(preRow.getCreditQty().add(row.getCreditQty()));
        preRow.setYearCreditQty(preRow.getYearCreditQty().add(row.getYearCreditQty()));
        preRow.setEndQty(preRow.getEndQty().add(row.getEndQty()));
    }
    public static void clearCustomParam(ReportQueryParam reportQueryParam){
        List<Row> batchRows = reportQueryParam.byBatchInfo().getCurrentBatchRows();
        // An empty current batch leaves the parameter untouched.
        if(batchRows.size()<=0){
            return;
        }
        // The first column of the first batch row holds the batch type; an ORG batch also returns
        // early.
        String batchType = batchRows.get(0).getString(0);
        if(Objects.equals(batchType, AssistBalBatchQueryType.ORG.name())){
            return;
        }
        Map<String, Object> cusParamMap = reportQueryParam.getCustomParam();
        // 清空组织之外的辅助项
        String pageId = (String) cusParamMap.get("pageId");
        List<FilterItemInfo> flexFilterItems = reportQueryParam.getFilter().getFlexFilterItems();
        for(int i=0;i<flexFilterItems.size();i++){
            FilterItemInfo flexFilter = flexFilterItems.get(i);
            // Each flex filter takes the custom-map value stored under its property name,
            // replacing what it had.
            flexFilter.setValue(cusParamMap.get(flexFilter.getPropName()));
        }
        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
        // Stores the adjusted parameter in the report cache under the page id read from the custom
        // map.
        reportCache.setReportQueryParam(pageId,reportQueryParam);
    }
}
