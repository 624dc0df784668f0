package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.AccCurrent;

/**
 * ORDER-mode write-off of one task: loads the task's records in the scheme's order and runs the
 * write-off units on them, the current user being the writer. Equal amounts go first when the
 * scheme gives them priority or allows nothing else; any amounts follow unless the scheme allows
 * only equal ones.
 */
public class SingleReciprocalEngine {

    private final ReciprocalScheme scheme;
    private final RcpTask task;

    public SingleReciprocalEngine(ReciprocalScheme scheme, RcpTask task) {
        this.scheme = scheme;
        this.task = task;
    }

    public void run() {
        // "-1" asks the task for the record ids of every source type.
        Set<Long> ids = task.getEntryIds("-1");
        Map<Long, ReciprocalRecord> records = ReciprocalUtils.queryRecordsById(ids, null, scheme.getAccountTableId());
        // "0" sorts by business date first. Any other value, null included, sorts by business
        // number first. createtime and id close the order, so equal dates and numbers still give a
        // fixed order.
        String order = "0".equals(scheme.getVerifiOrder()) ? "bizdate, biznum, createtime, id" : "biznum, bizdate, createtime, id";
        List<ReciprocalRecord> ordered = new ArrayList<>(records.size());
        // Only ids are queried here, for their order; the records themselves come from the map
        // loaded above.
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), AccCurrent.ENTITY, "id",
                new QFilter("id", "in", ids).toArray(), order)) {
            for (Row row : ds) {
                ordered.add(records.get(row.getLong("id")));
            }
        }
        // Not a trial run.
        ReciprocalContext ctx = new ReciprocalContext(scheme, task, RequestContext.get().getCurrUserId(), false);
        ctx.addRecords(ordered);
        // With equaCanVerfi, only this equal-amount unit runs. With equalamountpriority alone, it
        // runs before the other unit.
        if (scheme.isEqualamountpriority() || scheme.isEquaCanVerfi()) {
            new AmtEqlWriteOffLogicUnit().run(ctx);
        }
        if (!scheme.isEquaCanVerfi()) {
            new AmtNoEqlWriteOffLogicUnit().run(ctx);
        }
    }
}
