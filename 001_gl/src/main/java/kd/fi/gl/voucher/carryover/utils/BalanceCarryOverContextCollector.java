/*
 * Turns a stream of balance carry-over contexts into one SQL literal, with each context written as
 * a parenthesized tuple of its ids. Every tuple is padded to the same width, set by the
 * common-assist key count. With no contexts the result is "()".
 */
package kd.fi.gl.voucher.carryover.utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * Joins contexts into the right side of a tuple IN:
 * ((org,booktype,account,assgrp,currency,unit[,comassist1..N]),(...)), missing comassist values as 0.
 */
class BalanceCarryOverContextCollector implements Collector<BalanceCarryOverContext, StringJoiner, String> {

    /**
     * Read from ComAssistTable when the collector is created; any ids past this count are left out
     * of the tuple.
     */
    private final int comAssistSize = ComAssistTable.getMaxCommonAssistKeys().size();

    @Override
    public Supplier<StringJoiner> supplier() {
        return () -> new StringJoiner(",", "(", ")");
    }

    @Override
    public BiConsumer<StringJoiner, BalanceCarryOverContext> accumulator() {
        return (joiner, c) -> {
            StringJoiner tuple = new StringJoiner(",", "(", ")");
            tuple.add(String.valueOf(c.getOrgId())).add(String.valueOf(c.getBookTypeId()))
                    .add(String.valueOf(c.getAccountMasterId())).add(String.valueOf(c.getAssgrpId()))
                    .add(String.valueOf(c.getCurrencyId())).add(String.valueOf(c.getMeasureunit()));
            List<Long> ids = c.getComassistIds();
            for (int i = 0; i < comAssistSize; i++) {
                // For example, with three common-assist keys and ids [5] or [5, null], the tuple
                // ends in ,5,0,0.
                Long id = ids != null && i < ids.size() ? ids.get(i) : null;
                tuple.add(String.valueOf(id == null ? 0L : id));
            }
            joiner.add(tuple.toString());
        };
    }

    @Override
    public BinaryOperator<StringJoiner> combiner() {
        // Merging adds the other joiner's content without its brackets, so the result keeps a
        // single outer pair.
        return StringJoiner::merge;
    }

    @Override
    public Function<StringJoiner, String> finisher() {
        return StringJoiner::toString;
    }

    @Override
    public Set<Characteristics> characteristics() {
        // Without IDENTITY_FINISH the finisher always runs, and without UNORDERED the encounter
        // order of the contexts is kept.
        return Collections.emptySet();
    }
}
