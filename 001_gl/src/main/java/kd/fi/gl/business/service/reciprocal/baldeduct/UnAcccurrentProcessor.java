package kd.fi.gl.business.service.reciprocal.baldeduct;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.simulate.balance.vo.BalanceVO;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * First-in first-out deduction: records are fed newest first, and each record on its key's balance
 * side takes as much of the remaining balance as its own amount, foreign and local currency each on
 * its own. The part taken is what is still open of the record. A record only partly open in a
 * currency is where that balance runs out; its write-off date there is the latest booked date of
 * the key's records fed so far.
 */
public class UnAcccurrentProcessor {

    private final MultiIndexTreeCache<BalanceVO> balanceCache;
    private final List<BalanceVO> balances;

    public UnAcccurrentProcessor(MultiIndexTreeCache<BalanceVO> balanceCache, List<BalanceVO> balances) {
        this.balanceCache = balanceCache;
        this.balances = balances;
    }

    /**
     * The record with its open amounts (signed like the record), or null when its key has no balance
     * left on the record's side.
     */
    public ReciprocalRecord feed(Object[] key, BigDecimal amountbalfor, BigDecimal amountbal, Date bookeddate,
            Supplier<ReciprocalRecord> supplier) {
        BalanceVO bal = balanceCache.retrieval(key);
        // No balance for the key, or all of it already taken: the record is fully written off and
        // yields no open item.
        if (bal == null || !bal.hasRemain()) {
            return null;
        }
        // The last date only moves forward, and it moves before the take, so a record the balance
        // runs out on counts its own booked date.
        if (bookeddate != null && (bal.getLastDate() == null || bookeddate.after(bal.getLastDate()))) {
            bal.setLastDate(bookeddate);
        }
        BigDecimal amtFor = amountbalfor == null ? BigDecimal.ZERO : amountbalfor;
        BigDecimal amt = amountbal == null ? BigDecimal.ZERO : amountbal;
        // Only an amount on the balance side takes. For example, remain 30 against an amount of
        // -50 on the credit side takes 30, leaves remain 0, and keeps -30 open.
        BigDecimal takeFor = amtFor.signum() == bal.getDcFor() ? amtFor.abs().min(bal.getRemainFor()) : BigDecimal.ZERO;
        BigDecimal take = amt.signum() == bal.getDc() ? amt.abs().min(bal.getRemain()) : BigDecimal.ZERO;
        // Neither currency took anything, so nothing of the record is open.
        if (takeFor.signum() == 0 && take.signum() == 0) {
            return null;
        }
        bal.setRemainFor(bal.getRemainFor().subtract(takeFor));
        bal.setRemain(bal.getRemain().subtract(take));
        // The supplier is called only when an open item results.
        ReciprocalRecord record = supplier.get();
        record.setLeavingAmountFor(amtFor.signum() < 0 ? takeFor.negate() : takeFor);
        record.setLeavingAmount(amt.signum() < 0 ? take.negate() : take);
        // Less taken than the amount means the balance ran out on this record.
        if (takeFor.compareTo(amtFor.abs()) < 0) {
            record.setForWriteOffDate(bal.getLastDate());
        }
        if (take.compareTo(amt.abs()) < 0) {
            record.setLocalWriteOffDate(bal.getLastDate());
        }
        return record;
    }

    /** Whether some key still has balance to make up. */
    public boolean existBalanceVO() {
        // An empty list gives false.
        return balances.stream().anyMatch(BalanceVO::hasRemain);
    }
}
