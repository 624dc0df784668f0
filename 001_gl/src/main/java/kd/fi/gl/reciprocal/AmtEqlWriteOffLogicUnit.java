package kd.fi.gl.reciprocal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Equal-amount write-off: in each group (account, assist group, currency and, unless the scheme
 * lets different business numbers match, business number) every positive record is written off
 * against the first negative record, in load order, whose balances are exactly opposite.
 */
public class AmtEqlWriteOffLogicUnit extends AbstractRcpWriteOffLoginUnit {

    private final Deque<List<ReciprocalRecord>> groups = new ArrayDeque<>();
    private final List<List<ReciprocalRecord>> batch = new ArrayList<>();

    @Override
    protected String getQuerySourceType() {
        // Source type "-1" stands for all source types; see RcpTask.getEntryIds.
        return "-1";
    }

    @Override
    protected String getWriteOffSourceType() {
        return "-1";
    }

    @Override
    public Boolean isNeedSplit() {
        return Boolean.FALSE;
    }

    @Override
    protected void beforeWriteOffEvent() {
        // When different business numbers may match, bizNum is left out of the key, so one group
        // spans them.
        boolean byBizNum = !context.getScheme().isVerifiDiffBusiNo();
        Map<List<Object>, List<ReciprocalRecord>> map = new LinkedHashMap<>();
        for (ReciprocalRecord r : getAllRecords()) {
            // List keys compare element by element, so records with equal dimensions share a
            // group, and null parts count as equal.
            map.computeIfAbsent(Arrays.asList(r.getAccount(), r.getAssgrp(), r.getCurrency(),
                    byBizNum ? r.getBizNum() : null), k -> new ArrayList<>()).add(r);
        }
        groups.clear();
        groups.addAll(map.values());
    }

    /** The vouchers of the next groups, up to about BATCH_COUNT records; empty when all are done. */
    @Override
    protected List<Long> getBatchRecords() {
        batch.clear();
        Set<Long> vchIds = new LinkedHashSet<>();
        // Only whole groups are taken, so a group is never split across batches. A batch can
        // therefore go past BATCH_COUNT by up to the size of its last group.
        for (int n = 0; !groups.isEmpty() && n < BATCH_COUNT; ) {
            List<ReciprocalRecord> group = groups.poll();
            batch.add(group);
            n += group.size();
            group.forEach(r -> vchIds.add(r.getVoucherId()));
        }
        return new ArrayList<>(vchIds);
    }

    @Override
    protected void doEveryWriteOff() {
        for (List<ReciprocalRecord> group : batch) {
            List<ReciprocalRecord> debit = new ArrayList<>();
            List<ReciprocalRecord> credit = new ArrayList<>();
            for (ReciprocalRecord r : group) {
                // A record with zero balance in both currencies falls into neither list and is
                // skipped.
                int side = side(r);
                if (side > 0) {
                    debit.add(r);
                } else if (side < 0) {
                    credit.add(r);
                }
            }
            match(debit, credit);
        }
    }

    protected void match(List<ReciprocalRecord> debit, List<ReciprocalRecord> credit) {
        for (ReciprocalRecord d : debit) {
            for (Iterator<ReciprocalRecord> it = credit.iterator(); it.hasNext(); ) {
                ReciprocalRecord c = it.next();
                // Both currencies must be exactly opposite. compareTo ignores scale, so 10.0 and
                // -10.00 match.
                if (d.getAmountBal().negate().compareTo(c.getAmountBal()) == 0
                        && d.getAmountBalFor().negate().compareTo(c.getAmountBalFor()) == 0) {
                    generateWriteOffLog(d, c);
                    // Removing the credit keeps it from pairing with a later debit. A debit that
                    // finds no match stays open.
                    it.remove();
                    break;
                }
            }
        }
    }

    /** 1 for a positive (buyer) balance, -1 for a negative one: local currency first, then foreign. */
    protected static int side(ReciprocalRecord r) {
        int s = r.getAmountBal().signum();
        return s != 0 ? s : r.getAmountBalFor().signum();
    }
}
