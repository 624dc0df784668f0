package kd.fi.gl.interfaces.service.reciprocal;

import java.util.Set;

/**
 * Real-time write-off upkeep: keeps the stored open items (gl_unacccurrent) of the FIFO balance
 * write-off up to date with the balance changes (gl_balance_log) and the write-offs.
 */
public interface IFifoRealTimeWriteOffService {

    /** Turns the org's and book type's uncalculated balance-log rows into open items and marks them calculated. */
    void calculateBalanceLog(Long orgId, Long bookTypeId);

    /** Recomputes the open items of one account (optionally one currency and some assist groups). */
    void calculateUnAcccurrentStatus(Long orgId, Long bookTypeId, Long acctTableId, Long acctMasterId, Long currencyId, Set<Long> assgrpIds);
}
