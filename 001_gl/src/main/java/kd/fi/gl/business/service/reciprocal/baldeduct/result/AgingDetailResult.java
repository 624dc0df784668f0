/*
 * Builds a dataset with one row per record for detailed ageing. buildRowMeta fixes the column
 * list, and each add call turns one ReciprocalRecord into a row in that same column order,
 * appended to the builder inherited from AgingResult. A record whose value for an accounting
 * dimension is outside that dimension's selected value set is dropped instead of appended.
 * getAgingResult builds the dataset from the appended rows as they are, with no grouping or
 * totals.
 */
package kd.fi.gl.business.service.reciprocal.baldeduct.result;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.enums.writeoff.WriteOffField;
import kd.fi.gl.reciprocal.RcpWriteOffUtils;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * 明细账龄分析结果构造
 *
 */
public class AgingDetailResult extends AgingResult {

    /**
     * The one-argument parent constructor already runs initialize. This second call rebuilds the
     * row metadata and swaps in a new empty builder before any row has been added.
     */
    public AgingDetailResult(List<AccountFlexVO> accountFlexVOS) {
        super(accountFlexVOS);
        initialize();
    }

    /**
     * The four-argument parent constructor does not initialize, so this call is what creates the
     * row metadata and builder. It must come after super so that isSynCurrency and the dimension
     * list are already set.
     */
    public AgingDetailResult(List<AccountFlexVO> accountFlexVOS, boolean showByExpireDate, Date expiredate,
                             boolean isSynCurrency) {
        super(accountFlexVOS, showByExpireDate, expiredate, isSynCurrency);
        initialize();
    }

    @Override
    protected RowMeta buildRowMeta() {
        // Eighteen fixed columns come first, then one column per accounting dimension in
        // acctFlexVOs order. add must append its values in exactly this order.
        List<Field> writeOffFields = new ArrayList<>(18 + acctFlexVOs.size());
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ID));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ORG));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BOOKTYPE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ACCOUNT));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ASSGRP));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.ASSGRPVALUE));

        // 币种
        // 原币的币种
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYID));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYFOR));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.CURRENCYLOCAL));
        // 余额
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.AMOUNTBAL));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.AMOUNTBALFOR));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BIZDATE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.EXPIREDATE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.VOUCHERID));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.DESCRIPTION));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.BIZNUM));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.FORWRITEOFFDATE));
        writeOffFields.add(RcpWriteOffUtils.buildField(WriteOffField.LOCALWRITEOFFDATE));
        // Each dimension column is named by the dimension's flex field and typed like ASSGRPITEM,
        // so add can fill it from the record's assgrpVals map using the same key.
        for (AccountFlexVO accountFlexVO : acctFlexVOs) {
            writeOffFields.add(RcpWriteOffUtils.buildField(accountFlexVO.getFlexField(), WriteOffField.ASSGRPITEM.getType()));
        }
        return new RowMeta(writeOffFields.toArray(new Field[0]));
    }

    @Override
    public void add(ReciprocalRecord record) {
        List<Object> values = new ArrayList<>(getRowMeta().getFieldCount());
        values.add(record.getId());
        values.add(record.getOrg());
        values.add(record.getBookType());
        values.add(record.getAccount());
        values.add(record.getAssgrp());
        values.add(record.getAssgrpValStr());
        // The CURRENCYID column holds the local currency in same-currency mode and the original
        // currency otherwise. The next two columns always hold both currencies either way.
        if (isSynCurrency) {
            values.add(record.getLocalCurrency());
        } else {
            values.add(record.getCurrency());
        }
        // 原币
        values.add(record.getCurrency());
        // 本位币
        values.add(record.getLocalCurrency());
        // 余额
        values.add(record.getLeavingAmount());
        values.add(record.getLeavingAmountFor());
        values.add(record.getBizDate());
        values.add(record.getExpireDate());
        values.add(record.getVoucherId());
        values.add(record.getDescription());
        values.add(record.getBizNum());
        values.add(record.getForWriteOffDate());
        values.add(record.getLocalWriteOffDate());
        for (AccountFlexVO accountFlexVO : acctFlexVOs) {
            // A record with no assgrpVals, or with no entry for this dimension, is treated as
            // value 0 for the filter test below.
            Object assgrpValue = (record.getAssgrpVals() == null || record.getAssgrpVals().get(accountFlexVO.getFlexField()) == null) ? 0L
                    : record.getAssgrpVals().get(accountFlexVO.getFlexField());
            Set<Long> assValue = accountFlexVO.getValues();
            // With a non-empty selected set, the value is compared as a long parsed from its
            // string form. For example, 1001 against the selection {1001, 1002} passes, while a
            // missing value (0) fails; returning here drops the whole record before the append. A
            // null or empty set accepts every record.
            if (assValue != null && assValue.size() > 0 && (!assValue.contains(Long.parseLong(String.valueOf(assgrpValue))))) {
                return;
            }
            // Unlike the filter test, the stored column value stays null, not 0, when the record
            // lacks this dimension.
            values.add(record.getAssgrpVals() == null ? null : record.getAssgrpVals().get(accountFlexVO.getFlexField()));
        }
        dsBuilder.append(values.toArray());
    }

    @Override
    public DataSet getAgingResult() {
        // Builds from the rows appended so far; records rejected by the dimension filter are
        // absent.
        return dsBuilder.build();
    }

}
