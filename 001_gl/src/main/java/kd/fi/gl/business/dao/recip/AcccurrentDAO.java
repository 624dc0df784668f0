package kd.fi.gl.business.dao.recip;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.fi.gl.reciprocal.ReciprocalRecord;

/**
 * Access to reciprocal records (gl_acccurrent).
 */
public class AcccurrentDAO {

    /**
     * A record from a row of the columns id, org, booktype, account, assgrpid, assval, sourcetype,
     * currency, localcurrency, amountfor, amount, amountbalfor, amountbal, voucherid, voucherentry,
     * description, biznum, entrydc, bizdate, expiredate, bookeddate, status, accounttable, masterid,
     * period. The assist values come from assval (the combination's JSON), numbers as Long.
     */
    public static ReciprocalRecord createAcccurrent(Row row) {
        ReciprocalRecord r = new ReciprocalRecord();
        r.setId(row.getLong("id"));
        // Both the id and the record id take the gl_acccurrent id.
        r.setRecordId(row.getLong("id"));
        r.setOrg(row.getLong("org"));
        r.setBookType(row.getLong("booktype"));
        r.setAccount(row.getLong("account"));
        r.setAssgrp(row.getLong("assgrpid"));
        String assval = row.getString("assval");
        r.setAssgrpValStr(assval);
        // Only a JSON object is parsed. Null or other text leaves the assist values unset, but the
        // raw string is still kept.
        if (assval != null && assval.trim().startsWith("{")) {
            Map<String, Object> vals = new HashMap<>();
            // All JSON numbers become Long, so a small value parsed as Integer equals the same
            // value parsed as Long. Fractions are truncated: 1.5 becomes 1.
            JSON.parseObject(assval).forEach((k, v) -> vals.put(k, v instanceof Number ? (Object) ((Number) v).longValue() : v));
            r.setAssgrpVals(vals);
        }
        r.setSourceType(row.getString("sourcetype"));
        r.setCurrency(row.getLong("currency"));
        r.setLocalCurrency(row.getLong("localcurrency"));
        r.setAmountFor(row.getBigDecimal("amountfor"));
        r.setAmount(row.getBigDecimal("amount"));
        r.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        r.setAmountBal(row.getBigDecimal("amountbal"));
        r.setVoucherId(row.getLong("voucherid"));
        r.setVchEntryId(row.getLong("voucherentry"));
        r.setDescription(row.getString("description"));
        r.setBizNum(row.getString("biznum"));
        r.setEntryDc(row.getString("entrydc"));
        r.setBizDate(row.getDate("bizdate"));
        r.setExpireDate(row.getDate("expiredate"));
        r.setBookeddate(row.getDate("bookeddate"));
        r.setStatus(row.getString("status"));
        r.setAccountTable(row.getLong("accounttable"));
        r.setMasterId(row.getLong("masterid"));
        r.setPeriod(row.getLong("period"));
        return r;
    }
}
