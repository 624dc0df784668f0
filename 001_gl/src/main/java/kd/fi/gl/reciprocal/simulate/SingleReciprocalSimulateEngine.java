/*
 * Simulates the ORDER-mode write-off of one task entirely in memory. It loads the task's open
 * records in the scheme's matching order, adds back the amounts that the simulate map holds for
 * each record's master id, runs the equal-amount and/or unequal-amount write-off units on a
 * simulation context, and returns the records still open, with their leaving amounts set to their
 * remaining balances.
 */
package kd.fi.gl.reciprocal.simulate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.constant.AccCurrent;
import kd.fi.gl.reciprocal.AmtEqlWriteOffLogicUnit;
import kd.fi.gl.reciprocal.AmtNoEqlWriteOffLogicUnit;
import kd.fi.gl.reciprocal.RcpTask;
import kd.fi.gl.reciprocal.ReciprocalContext;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.ReciprocalScheme;

/**
 * Trial ORDER-mode write-off of one task, in memory only: loads the task's records in the scheme's
 * order, gives back the amounts of the scheme's simulate map (write-offs booked after the booked
 * date, by record master id), runs the write-off units and returns the records still open, their
 * leaving amounts being the balances left. Nothing is saved.
 */
public class SingleReciprocalSimulateEngine implements Callable<List<ReciprocalRecord>> {

    /**
     * The aliases (assgrpid, assval and the rest) are the column names that
     * AcccurrentDAO.createAcccurrent reads from each row.
     */
    private static final String FIELDS = "id, org, booktype, account, assgrp.id assgrpid, assgrp.value assval, sourcetype, currency, "
            + "localcurrency, amountfor, amount, amountbalfor, amountbal, voucherid, voucherentry, description, biznum, entrydc, "
            + "bizdate, expiredate, bookeddate, status, accounttable, masterid, period";

    private final ReciprocalScheme scheme;
    private final RcpTask task;

    public SingleReciprocalSimulateEngine(ReciprocalScheme scheme, RcpTask task) {
        this.scheme = scheme;
        this.task = task;
    }

    @Override
    public List<ReciprocalRecord> call() {
        // The task's record ids kept under the "-1" key; the same key is used below to read the
        // records back from the context.
        Set<Long> ids = task.getEntryIds("-1");
        Map<Long, SimulateRecord> simulateMap = scheme.getSimulateMap();
        // Verification order "0" sorts by business date first; any other value sorts by business
        // number first. createtime and id break ties, so the order is fixed.
        String order = "0".equals(scheme.getVerifiOrder()) ? "bizdate, biznum, createtime, id" : "biznum, bizdate, createtime, id";
        List<ReciprocalRecord> records = new ArrayList<>(ids.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), AccCurrent.ENTITY, FIELDS,
                new QFilter("id", "in", ids).toArray(), order)) {
            for (Row row : ds) {
                ReciprocalRecord record = AcccurrentDAO.createAcccurrent(row);
                // Amounts written off after the booked date are added back, so the simulation
                // starts from the balances as they stood on that date.
                SimulateRecord back = simulateMap == null ? null : simulateMap.get(record.getMasterId());
                if (back != null) {
                    record.addBalFor(back.getAmountFor());
                    record.addBalLocal(back.getAmount());
                }
                records.add(record);
            }
        }
        // The context has no user and its flag is true, the opposite of the real FIFO run in
        // WriteOff, which passes false.
        ReciprocalContext ctx = new ReciprocalContext(scheme, task, null, true);
        ctx.addRecords(records);
        // If only equal amounts may be written off, only the equal unit runs. With equal-amount
        // priority, both units run with the equal unit first. With neither flag set, only the
        // unequal unit runs.
        if (scheme.isEqualamountpriority() || scheme.isEquaCanVerfi()) {
            new AmtEqlWriteOffLogicUnit().run(ctx);
        }
        if (!scheme.isEquaCanVerfi()) {
            new AmtNoEqlWriteOffLogicUnit().run(ctx);
        }
        // Copies the context's remaining records so the returned list is separate from the
        // context's own list.
        List<ReciprocalRecord> open = new ArrayList<>(ctx.getRecords("-1"));
        for (ReciprocalRecord record : open) {
            record.setLeavingAmountFor(record.getAmountBalFor());
            record.setLeavingAmount(record.getAmountBal());
        }
        return open;
    }
}
