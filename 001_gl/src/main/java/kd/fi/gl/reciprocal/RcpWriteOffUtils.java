package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.enums.writeoff.WriteOffField;

/**
 * The matching rule every write-off uses, and saving its logs.
 *
 * <p>A record's amounts carry its side: a positive balance is the buyer ("买方") side, a negative one
 * the write-off ("卖方") side. Two records of one dimension (account, assist group, currency) offset
 * each other in a currency when their balances there have opposite signs; the amount written off in
 * that currency is the smaller of the two absolute balances, and both balances move that far toward
 * zero. Local and foreign currency are matched the same way, each on its own. A record whose local and
 * foreign balances are both zero is fully written off (status "2"); one that has been partly written
 * off is "1"; one whose balances equal its amounts is "0". The log keeps the amounts as positive
 * numbers with the positive record as buyer entry, so a record's amount always equals its balance plus
 * (buyer side) or minus (write-off side) the sum of its logs.
 */
public class RcpWriteOffUtils {

    private static final String STATUS_NONE = "0";
    private static final String STATUS_PART = "1";
    private static final String STATUS_ALL = "2";

    /** Runs a write-off unit's write-off on its context. */
    public static void writeOff(AbstractRcpWriteOffLoginUnit unit) {
        unit.invokeWriteOff();
    }

    /**
     * Writes off src against tgt as far as their balances offset (see the class comment) and records
     * the match in the context: the log, both records as changed, records whose foreign balance is now
     * zero, and the count of matches. Records of different dimensions (account, assist group,
     * currency), or that offset in neither currency, are left as they are.
     *
     * @param amtNoEql whether the caller pairs records of unequal amounts; the smaller balance is
     *                 written off either way, and a pair of unequal amounts is then only partly done
     */
    public static void generateWriteOffLog(ReciprocalRecord src, ReciprocalRecord tgt, ReciprocalContext ctx,
            Boolean amtNoEql) {
        // A record passed as both sides, or a pair whose getBaseKey differs, is left untouched.
        if (src == tgt || !src.getBaseKey().equals(tgt.getBaseKey())) {
            return;
        }
        // Null balances count as zero, so the sign tests below never see null.
        BigDecimal srcBal = nz(src.getAmountBal());
        BigDecimal tgtBal = nz(tgt.getAmountBal());
        BigDecimal srcBalFor = nz(src.getAmountBalFor());
        BigDecimal tgtBalFor = nz(tgt.getAmountBalFor());
        // For example, src 100 / 15 against tgt -60 / -9 gives amt 60 and amtFor 9. Src becomes 40
        // / 6 and tgt becomes 0 / 0.
        BigDecimal amt = offset(srcBal, tgtBal);
        BigDecimal amtFor = offset(srcBalFor, tgtBalFor);
        // When neither currency offsets, the pair gets no log, no count and no balance change.
        if (isZero(amt) && isZero(amtFor)) {
            return;
        }
        // The buyer is the side whose balance is positive in a currency that offsets.
        boolean srcIsBuyer = isZero(amt) ? srcBalFor.signum() > 0 : srcBal.signum() > 0;
        // Both sides move toward zero by the same amount. A currency that doesn't offset moves by
        // 0.
        src.setAmountBal(towardZero(srcBal, amt));
        tgt.setAmountBal(towardZero(tgtBal, amt));
        src.setAmountBalFor(towardZero(srcBalFor, amtFor));
        tgt.setAmountBalFor(towardZero(tgtBalFor, amtFor));
        // Status is derived from the new balances, so it must be set after them.
        src.setStatus(statusOf(src));
        tgt.setStatus(statusOf(tgt));

        // The positive record always goes first as buyer, so the caller's order of src and tgt
        // doesn't set the log's direction.
        ReciprocalLog log = srcIsBuyer ? ReciprocalUtils.buildReciprocalLog(src, tgt, amt, amtFor)
                : ReciprocalUtils.buildReciprocalLog(tgt, src, amt, amtFor);
        if (ctx.getWriter() != null) {
            log.setWriter(ctx.getWriter());
        }
        ctx.getReciprocalLogs().add(log);
        // addOnce compares by identity, so a record matched many times is listed once.
        addOnce(ctx.getSuccessRecords(), src);
        addOnce(ctx.getSuccessRecords(), tgt);
        // Only the foreign balance is tested here. A record with zero foreign balance but a
        // nonzero local balance is still added.
        if (isZero(src.getAmountBalFor())) {
            addOnce(ctx.getBalZeroRecords(), src);
        }
        if (isZero(tgt.getAmountBalFor())) {
            addOnce(ctx.getBalZeroRecords(), tgt);
        }
        // This counts matches, not records: one record paired three times adds three.
        ctx.getSuccessWriteOffSize().incrementAndGet();
        // amtNoEql only adds this log line; it never changes the amounts.
        if (Boolean.TRUE.equals(amtNoEql) && ctx.getScheme() != null) {
            ctx.logInfo("partial write-off " + src.getId() + " / " + tgt.getId() + ": " + amt + " (" + amtFor + ")");
        }
    }

    /**
     * Saves the context's logs to gl_reciprocal_log and empties the list. A trial run saves nothing
     * and keeps the list.
     */
    public static void saveReciprocalLog(ReciprocalContext ctx) {
        List<ReciprocalLog> logs = ctx.getReciprocalLogs();
        if (ctx.isSimulate() || logs.isEmpty()) {
            return;
        }
        DynamicObjectType logType = EntityMetadataCache.getDataEntityType("gl_reciprocal_log");
        List<DynamicObject> rows = new ArrayList<>(logs.size());
        for (ReciprocalLog log : logs) {
            DynamicObject row = (DynamicObject) logType.createInstance();
            row.set("org", log.getOrg());
            row.set("booktype", log.getBookType());
            row.set("period", log.getPeriod());
            row.set("writeoffdate", log.getWriteOffDate());
            row.set("accounttable", log.getAcctTable());
            row.set("account", log.getAccount());
            row.set("assgrp", log.getAssgrp());
            row.set("currency", log.getCurrency());
            row.set("amountfor", log.getAmountFor());
            row.set("localcurrency", log.getLocalCurrency());
            row.set("amount", log.getAmount());
            row.set("buyerentry", log.getBuyerEntryId());
            row.set("writeoffentry", log.getWriteOffEntryId());
            row.set("writer", log.getWriter());
            row.set("writeofftype", ctx.getScheme() == null ? "0" : "1");
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Rows and logs share indexes, so each saved id goes back to the log at the same position.
        // A key that isn't a Long leaves that log's id unset.
        for (int i = 0; i < rows.size(); i++) {
            Object pk = rows.get(i).getPkValue();
            if (pk instanceof Long) {
                logs.get(i).setId((Long) pk);
            }
        }
        // If save throws, this line isn't reached and the list keeps its logs.
        logs.clear();
    }

    /** Whether the value is zero (null counts as zero). */
    public static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    /** Whether the product of the two is zero, i.e. either is zero. */
    public static boolean isZeroByMultiply(BigDecimal a, BigDecimal b) {
        // Gives the same result as a.multiply(b).signum() == 0 without computing the product.
        return isZero(a) || isZero(b);
    }

    /** Whether both are on the same side: both positive or both negative (zero is on no side). */
    public static boolean isSameDc(BigDecimal a, BigDecimal b) {
        // Zero or null on either side gives false.
        return a != null && b != null && a.signum() * b.signum() > 0;
    }

    public static Field buildField(WriteOffField field) {
        return new Field(field.getField(), field.getType());
    }

    /** The record columns (those read from a record), in declaration order. */
    public static List<WriteOffField> writeoffAllField() {
        List<WriteOffField> fields = new ArrayList<>();
        for (WriteOffField f : WriteOffField.values()) {
            if (f.getFunction() != null) {
                fields.add(f);
            }
        }
        return fields;
    }

    public static Field buildField(String name, DataType type) {
        return new Field(name, type);
    }

    public static DataSetBuilder dataSetBuilder(RowMeta rowMeta) {
        // Each call makes a new builder from an Algo named after this class.
        return Algo.create(RcpWriteOffUtils.class.getName()).createDataSetBuilder(rowMeta);
    }

    public static DataSetBuilder buildWriteOffDs(List<String> names, List<DataType> types) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            // Names and types are paired by index, so types must hold at least as many entries as
            // names.
            fields[i] = buildField(names.get(i), types.get(i));
        }
        return dataSetBuilder(new RowMeta(fields));
    }

    /** The amount two balances offset by: the smaller absolute value when their signs differ, else 0. */
    private static BigDecimal offset(BigDecimal a, BigDecimal b) {
        // Same signs or a zero give 0. For example, 50 and -30 give 30, while 50 and 30 give 0.
        if (a.signum() * b.signum() >= 0) {
            return BigDecimal.ZERO;
        }
        return a.abs().min(b.abs());
    }

    private static BigDecimal towardZero(BigDecimal bal, BigDecimal amount) {
        // -60 with 60 gives 0, and 100 with 60 gives 40. An amount from offset is never more than
        // |bal|, so the sign never flips.
        return bal.signum() < 0 ? bal.add(amount) : bal.subtract(amount);
    }

    private static String statusOf(ReciprocalRecord r) {
        // The zero test comes first, so a record with zero amounts and zero balances is "2", not
        // "0".
        if (isZero(r.getAmountBal()) && isZero(r.getAmountBalFor())) {
            return STATUS_ALL;
        }
        // compareTo ignores scale, so a balance of 100.00 equals an amount of 100.
        if (nz(r.getAmountBal()).compareTo(nz(r.getAmount())) == 0
                && nz(r.getAmountBalFor()).compareTo(nz(r.getAmountFor())) == 0) {
            return STATUS_NONE;
        }
        return STATUS_PART;
    }

    private static void addOnce(List<ReciprocalRecord> list, ReciprocalRecord r) {
        // The scan is by identity, not equals, so distinct records that compare equal are both
        // kept.
        for (ReciprocalRecord x : list) {
            if (x == r) {
                return;
            }
        }
        list.add(r);
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
