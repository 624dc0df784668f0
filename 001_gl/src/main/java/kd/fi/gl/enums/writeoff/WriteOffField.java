package kd.fi.gl.enums.writeoff;

import java.util.function.Function;

import kd.bos.algo.DataType;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * Columns of the write-off and aging result sets: name, type and, for record columns, how the value
 * is read from a record. The balances are the amounts still open (leaving amounts).
 */
public enum WriteOffField {
    /**
     * Declaration order is column order: writeoffAllField returns the record columns in this
     * order, so moving a constant moves its column.
     */
    ID("id", DataType.LongType, ReciprocalRecord::getId),
    ORG("org", DataType.LongType, ReciprocalRecord::getOrg),
    BOOKTYPE("booktype", DataType.LongType, ReciprocalRecord::getBookType),
    ACCOUNT("account", DataType.LongType, ReciprocalRecord::getAccount),
    ASSGRP("assgrp", DataType.LongType, ReciprocalRecord::getAssgrp),
    ASSGRPVALUE("assgrpvalue", DataType.StringType, ReciprocalRecord::getAssgrpValStr),
    CURRENCYID("currencyid", DataType.LongType, ReciprocalRecord::getCurrency),
    /**
     * Reads the same getter as CURRENCYID, so both columns carry the record's currency under two
     * names.
     */
    CURRENCYFOR("currencyfor", DataType.LongType, ReciprocalRecord::getCurrency),
    CURRENCYLOCAL("currencylocal", DataType.LongType, ReciprocalRecord::getLocalCurrency),
    AMOUNTBAL("amountbal", DataType.BigDecimalType, ReciprocalRecord::getLeavingAmount),
    AMOUNTBALFOR("amountbalfor", DataType.BigDecimalType, ReciprocalRecord::getLeavingAmountFor),
    BIZDATE("bizdate", DataType.DateType, ReciprocalRecord::getBizDate),
    EXPIREDATE("expiredate", DataType.DateType, ReciprocalRecord::getExpireDate),
    VOUCHERID("voucherid", DataType.LongType, ReciprocalRecord::getVoucherId),
    DESCRIPTION("description", DataType.StringType, ReciprocalRecord::getDescription),
    BIZNUM("biznum", DataType.StringType, ReciprocalRecord::getBizNum),
    FORWRITEOFFDATE("forwriteoffdate", DataType.DateType, ReciprocalRecord::getForWriteOffDate),
    LOCALWRITEOFFDATE("localwriteoffdate", DataType.DateType, ReciprocalRecord::getLocalWriteOffDate),
    /** type of a flex (assist value) column */
    ASSGRPITEM("assgrpitem", DataType.LongType, null),
    /** type of an age-range column */
    UDE_EXT("udeext", DataType.BigDecimalType, null),
    /**
     * These totals, like ASSGRPITEM and UDE_EXT, have a null reader, which keeps them out of
     * RcpWriteOffUtils.writeoffAllField.
     */
    OVERDUETOTAL("overduetotal", DataType.BigDecimalType, null),
    OVERDUETOTALLOCAL("overduetotallocal", DataType.BigDecimalType, null),
    UNDUETOTAL("unduetotal", DataType.BigDecimalType, null),
    UNDUETOTALLOCAL("unduetotallocal", DataType.BigDecimalType, null),
    BALTOTAL("baltotal", DataType.BigDecimalType, null),
    LOCALBALTOTAL("localbaltotal", DataType.BigDecimalType, null);

    private final String field;
    private final DataType type;
    /**
     * Null for columns not read from a record, so callers must check it before applying it.
     */
    private final Function<ReciprocalRecord, Object> function;

    WriteOffField(String field, DataType type, Function<ReciprocalRecord, Object> function) {
        this.field = field;
        this.type = type;
        this.function = function;
    }

    public String getField() {
        return field;
    }

    public DataType getType() {
        return type;
    }

    /** Reads the column's value from a record; null for columns not taken from a record. */
    public Function<ReciprocalRecord, Object> getFunction() {
        return function;
    }
}
