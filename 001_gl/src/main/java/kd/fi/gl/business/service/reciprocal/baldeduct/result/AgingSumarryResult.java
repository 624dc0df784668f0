/*
 * Builds a summary ageing dataset with one row per run of consecutive records that share
 * organisation, account, original currency and accounting-dimension values. For each added record
 * it computes a row in which the balance sits in the age range its day count falls into, followed
 * by overdue, not-yet-due and grand totals. A record with the same key as the previous one has its
 * amount columns added onto the pending group row. When the key changes, the pending row is
 * appended to the builder and a new one starts. getAgingResult flushes the last pending row, so
 * input must arrive sorted by the group key, or one group yields several rows.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct.result;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.BigDecimalType;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * 汇总账龄分析结果构造
 *
 */
public class AgingSumarryResult extends AgingResult {

    /**
     * 本位币后缀
     */
    private static final String SUFFIX_LOCAL = "local";
    /**
     * 需要聚合的字段下标
     */
    private final List<Integer> sumIndexFields = new ArrayList<>(8);
    /**
     * 账龄区间
     */
    private final List<AgeRangeVO> agerangeVOS;
    /**
     * 聚合字段数据
     */
    private Object[] sumAssistData;
    /**
     * 上一个核算维度组合
     */
    private Object[] preRowGroupKey;

    public AgingSumarryResult(List<AgeRangeVO> agerangeVOS, List<AccountFlexVO> accountFlexVOS, boolean showByExpireDate,
                              Date expiredate, boolean isSynCurrency) {
        super(accountFlexVOS, showByExpireDate, expiredate, isSynCurrency);
        // Assigned before initialize because buildRowMeta reads the range list to create the range
        // columns. The pending row and previous key start as null.
        this.agerangeVOS = Objects.isNull(agerangeVOS) ? new ArrayList<>(0) : agerangeVOS;
        initialize();
        // 获取聚合字段下标
        for (int i = 0; i < rowMeta.getDataTypes().length; i++) {
            // Records every BigDecimalType column index for summing. Columns of other types keep
            // the value taken from the group's first record. The same indexes address both the
            // pending row and each new values list, because both follow the column order.
            if (rowMeta.getDataType(i) instanceof BigDecimalType) {
                sumIndexFields.add(i);
            }
        }
    }

    @Override
    protected RowMeta buildRowMeta() {
        // 基础字段数+核算维度数+(账期数*2)+6
        List<Field> writeOffFields = new ArrayList<>(5 + acctFlexVOs.size() + 2 * agerangeVOS.size() + 6);
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ORG));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ACCOUNT));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYID));
        // 源币
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYFOR));
        // 本位币
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYLOCAL));
        for (AccountFlexVO accountFlexVO : acctFlexVOs) {
            writeOffFields.add(RcpWriteOffUtils.buildField(accountFlexVO.getFlexField(), WriteOffField.ASSGRPITEM.getType()));
        }
        // 账期字段
        for (AgeRangeVO rangeVO : agerangeVOS) {
            // Each range gets two columns: the range name for the original-currency amount and the
            // name plus "local" for the local amount. For ranges A and B the order is A, Alocal,
            // B, Blocal, matching the pairs summary appends.
            String name = rangeVO.getName();
            writeOffFields.add(RcpWriteOffUtils.buildField(name, WriteOffField.UDE_EXT.getType()));
            writeOffFields.add(RcpWriteOffUtils.buildField(name + SUFFIX_LOCAL, WriteOffField.UDE_EXT.getType()));
        }
        // The six totals come last, in the same order summary appends them.
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.OVERDUETOTAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.OVERDUETOTALLOCAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.UNDUETOTAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.UNDUETOTALLOCAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BALTOTAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.LOCALBALTOTAL));
        return new RowMeta(writeOffFields.toArray(new Field[0]));
    }

    @Override
    public void add(ReciprocalRecord unWriteOffVO) {
        // Nothing is written here unless this record closes the previous group.
        assistSum(unWriteOffVO);
    }

    @Override
    public DataSet getAgingResult() {
        // 输出最后一个分组的聚合数据
        add(null);
        // 返回聚合数据
        return dsBuilder.build();
    }

    /**
     * 按照分组数据聚合值
     *
     * @param unWriteOffVO 未核销记录，为空时输出最后一组聚合数据
     */
    private void assistSum(ReciprocalRecord unWriteOffVO) {
        // A null record is the flush signal from getAgingResult. If no record was ever added,
        // nothing is pending and no row is appended.
        if (Objects.isNull(unWriteOffVO)) {
            if (Objects.nonNull(sumAssistData) && sumAssistData.length > 0) {
                dsBuilder.append(sumAssistData);
            }
            return;
        }
        Object[] groupKey = comAssgrpKey(unWriteOffVO);
        // Only a change from the immediately previous record closes a group. Arrays.equals
        // compares the keys element by element with equals, so keys A, A, B, A yield three rows,
        // with A appearing twice.
        if (Objects.nonNull(preRowGroupKey) && !Arrays.equals(preRowGroupKey, groupKey)) {
            dsBuilder.append(sumAssistData);
            // Clearing the row makes summary treat the current record as the first of a new group.
            sumAssistData = null;
        }
        preRowGroupKey = groupKey;
        summary(unWriteOffVO);
    }

    /**
     * 计算聚合数据
     *
     * @param unWriteOffVO 未核销记录
     */
    private void summary(ReciprocalRecord unWriteOffVO) {
        // 预估30个字段
        List<Object> values = new ArrayList<>(30);
        // The first five values mirror the first five columns. The currency id follows the same
        // same-currency rule as the detailed result.
        values.add(unWriteOffVO.getOrg());
        values.add(unWriteOffVO.getAccount());
        if (isSynCurrency) {
            values.add(unWriteOffVO.getLocalCurrency());
        } else {
            values.add(unWriteOffVO.getCurrency());
        }
        // 源币
        values.add(unWriteOffVO.getCurrency());
        // 本位币
        values.add(unWriteOffVO.getLocalCurrency());
        for (AccountFlexVO accountFlexVO : acctFlexVOs) {
            Map<String, Object> assgrpVals = unWriteOffVO.getAssgrpVals();
            if (Objects.nonNull(assgrpVals)) {
                values.add(assgrpVals.get(accountFlexVO.getFlexField()));
            } else {
                values.add(0L);
            }
        }
        // 转换为本地日期后计算相差天数
        LocalDate endLocalDate = Objects.isNull(expiredate) ? LocalDate.now()
                : Instant.ofEpochMilli(expiredate.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate startLocalDate;
        // Ageing ends at the expiry date given to the constructor, or at today if none was given.
        // It starts at the record's expiry date in expiry-date mode and at its business date
        // otherwise. Both are converted to dates in the system default time zone, so time of day
        // does not shift the count. A record missing the chosen date throws NullPointerException.
        if (showByExpireDate) {
            startLocalDate = Instant.ofEpochMilli(unWriteOffVO.getExpireDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        } else {
            startLocalDate = Instant.ofEpochMilli(unWriteOffVO.getBizDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        // Positive when the start lies before the end and negative when it lies after; a start 30
        // days before the end gives 30.
        long daysBetween = ChronoUnit.DAYS.between(startLocalDate, endLocalDate);
        // 到期总计
        BigDecimal overduetotal = BigDecimal.ZERO;
        BigDecimal overduetotallocal = BigDecimal.ZERO;
        // 未到期总计
        BigDecimal unduetotal = BigDecimal.ZERO;
        BigDecimal unduetotallocal = BigDecimal.ZERO;
        // Each range contributes one original-currency and one local-currency value: the record's
        // balances if the day count matches, zeros otherwise.
        for (AgeRangeVO rangeVO : agerangeVOS) {
            // A due range matches from start up to end inclusive, and end 0 means no upper bound.
            // With ranges 0–30, 31–60 and 61–0, a count of 45 fills only the 31–60 pair and 200
            // fills only the 61–0 pair.
            if (rangeVO.isDue()) {
                // 到期金额
                if (daysBetween <= rangeVO.getEnd() && daysBetween >= rangeVO.getStart() || daysBetween >= rangeVO.getStart() && rangeVO.getEnd() == 0){
                    values.add(unWriteOffVO.getLeavingAmountFor());
                    values.add(unWriteOffVO.getLeavingAmount());
                    overduetotal = overduetotal.add(unWriteOffVO.getLeavingAmountFor());
                    overduetotallocal = overduetotallocal.add(unWriteOffVO.getLeavingAmount());
                } else {
                    values.add(BigDecimal.ZERO);
                    values.add(BigDecimal.ZERO);
                }
            } else {
                // 未到期金额
                if (daysBetween >= rangeVO.getEnd() && daysBetween <= rangeVO.getStart() || daysBetween <= rangeVO.getStart() && rangeVO.getEnd() == 0){
                    // Reached for a not-yet-due range when the count lies between end and start
                    // inclusive, or is at most start when end is 0 (no lower bound). A range with
                    // start -1 and end -30 takes a count of -10.
                    values.add(unWriteOffVO.getLeavingAmountFor());
                    values.add(unWriteOffVO.getLeavingAmount());
                    unduetotal = unduetotal.add(unWriteOffVO.getLeavingAmountFor());
                    unduetotallocal = unduetotallocal.add(unWriteOffVO.getLeavingAmount());
                } else {
                    values.add(BigDecimal.ZERO);
                    values.add(BigDecimal.ZERO);
                }
            }
        }
        // 到期总计
        values.add(overduetotal);
        // A balance is added to a total once for every range it matches, so the totals equal the
        // sum of the matched range columns.
        values.add(overduetotallocal);
        // 未到期总计
        values.add(unduetotal);
        values.add(unduetotallocal);
        // 合计
        values.add(overduetotal.add(unduetotal));
        values.add(overduetotallocal.add(unduetotallocal));
        // 若为空或者长度为0
        if (Objects.isNull(sumAssistData) || sumAssistData.length == 0) {
            // The first record of a group supplies the whole row, including the non-amount columns
            // that stay fixed for the group.
            sumAssistData = values.toArray();
        } else {
            // 对应下标的数据，聚合值
            for (Integer index : sumIndexFields) {
                // sumIndexFields lists every BigDecimalType column, so the per-range amounts and
                // all six totals are summed.
                sumAssistData[index] = ((BigDecimal) sumAssistData[index]).add((BigDecimal) values.get(index));
            }
        }
    }

    /**
     * 核算维度组合
     *
     * @param unWriteOffVO 未核销记录
     * @return 组织、科目、币种及核算维度值组成的分组键
     */
    private Object[] comAssgrpKey(ReciprocalRecord unWriteOffVO) {
        // The key uses the original currency even in same-currency mode, where the currency id
        // column shows the local currency. Dimension values become 0 only when the record has no
        // assgrpVals at all; a missing single entry stays null.
        List<Object> keys = new ArrayList<>(acctFlexVOs.size() + 3);
        keys.add(unWriteOffVO.getOrg());
        keys.add(unWriteOffVO.getAccount());
        keys.add(unWriteOffVO.getCurrency());
        for (AccountFlexVO accountFlexVO : acctFlexVOs) {
            keys.add(Objects.isNull(unWriteOffVO.getAssgrpVals()) ? 0L : unWriteOffVO.getAssgrpVals().get(accountFlexVO.getFlexField()));
        }
        return keys.toArray();
    }
}
