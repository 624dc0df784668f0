/*
 * Base write-off unit for reciprocal records, run through RcpWriteOffUtils.writeOff(this).
 * invokeWriteOff loads the records for getWriteOffSourceType and stops when there are none;
 * otherwise it runs the beforeWriteOffEvent hook and then a batch loop that ends only when the
 * subclass's getBatchRecords returns an empty list. In real mode, each batch runs in its own new
 * transaction: it locks the batch's vouchers, calls doEveryWriteOff, saves the log, writes
 * balances to T_GL_ACCCURRENT and drops zero-balance records from the context. Simulate mode
 * repeats only doEveryWriteOff and the in-memory removal, with no locks or database writes.
 */
package kd.fi.gl.reciprocal;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;

public abstract class AbstractRcpWriteOffLoginUnit extends AbstractReciprocalLogicUnit {
    /**
     * Initial size of the update parameter list built in reWriteReciprocalRecord.
     */
    protected final static int INIT_CAPACITY = 1024;

	
	private static final DBRoute GL = new DBRoute("gl");
	protected static final int BATCH_COUNT = 1000;
    private static final String RECIPROCAL_LOG = "gl_reciprocal_log";


    /**
     * Placeholder order must match the Object[] built in reWriteReciprocalRecord: balance, foreign
     * balance, status, modify time, writer, master id.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?";
    /**
     * Filled by initCurUnitVariables; null until invokeWriteOff runs.
     */
    private List<ReciprocalRecord> lstCurUnitRecords;
    /**
     * Holds per org and book type counters of written-off records, kept as strings.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.writeoff);


    protected List<ReciprocalRecord> getAllRecords() {
        return lstCurUnitRecords;
    }

    /**
     * Returns null when the id is not in the context's entry map.
     */
    protected ReciprocalRecord getRecordById(Long id) {
        return context.getEntryAndRecordMap().get(id);
    }

    private static final Log logger = LogFactory.getLog(AbstractRcpWriteOffLoginUnit.class);

    /**
     * Entry ids with no record in the entry map are skipped; an unknown voucher id gives an empty
     * list, not null.
     */
    protected List<ReciprocalRecord> getRecordsByVchId(Long vchId) {
        Set<Long> lstIds = context.getVoucherAndEntryMap().get(vchId);
        Map<Long, ReciprocalRecord> entryAndRecordMap = context.getEntryAndRecordMap();
        List<ReciprocalRecord> lstRecords = new ArrayList<>();
        if (lstIds != null) {
            for (Long id : lstIds) {
                ReciprocalRecord record = entryAndRecordMap.get(id);
                if (record == null) {
                    continue;
                }
                lstRecords.add(record);
            }
        }
        return lstRecords;
    }

    protected abstract String getQuerySourceType();

    protected abstract String getWriteOffSourceType();

    public abstract Boolean isNeedSplit();

    public Boolean reLoadRecords() {
        return true;
    }

    @Override
    protected void execute() {
        RcpWriteOffUtils.writeOff(this);
    }

    /**
     * 每个核销前置事件
     */
    protected abstract void beforeWriteOffEvent();

    /**
     * 核销事件
     */
    private void writeOffEvent() {
        if (context.isSimulate()) {
            simulateWriteOffEvent();
        } else {
            autoWriteOffEvent();
        }
    }

    public void invokeWriteOff() {
        // The hook and the write-off run only when this unit found records.
        if (initCurUnitVariables()) {
            beforeWriteOffEvent();
            writeOffEvent();
        }

    }

    private boolean initCurUnitVariables() {
        lstCurUnitRecords = context.getRecords(getWriteOffSourceType());
        if (DebugTrace.enable()) {
            ReciprocalScheme scheme = context.getScheme();
            String sourceType = getWriteOffSourceType();
            if (DebugTrace.enable()) {
                logger.info("=====reciprocalAging_taskId:{}_AbstractRcpWriteOffLoginUnit_initCurUnitVariables_当前方案:{}_组织:{}_执行单元:{}_sourceType:{}_unitRecordsSize:{}_unitRecords:{}=====", context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), this.getClass()
                        .getName(), sourceType, lstCurUnitRecords == null ? 0 : lstCurUnitRecords.size(), lstCurUnitRecords == null ? 0 : JSON.toJSON(lstCurUnitRecords));
            }
        }

        boolean isSuccessInit = true;
        // A null or empty list counts as failure, so the unit is skipped after logging.
        if (lstCurUnitRecords == null || lstCurUnitRecords.isEmpty()) {
            isSuccessInit = false;
            logInfo(String.format(ResManager.loadKDString("执行单元%s，获取往来账记录失败，即将跳过本单元执行逻辑。", "AbstractRcpWriteOffLoginUnit_0", "fi-gl-common", new Object[0]), this.getClass().getName()));
        } else {
            logInfo(String.format(ResManager.loadKDString("执行单元%1$s，获取往来账记录数量%2$s。", "AbstractRcpWriteOffLoginUnit_1", "fi-gl-common", new Object[0]), this.getClass().getName(), lstCurUnitRecords.size()));
        }

        return isSuccessInit;

    }

    private void logInfo(String msg) {
        context.logInfo(msg);
    }

    public void autoWriteOffEvent() {
        List<Long> vchids = getBatchRecords();
        // Subclasses must eventually return an empty list or this loop never ends; the ids are
        // used here only for locking.
        while (!vchids.isEmpty()) {
            // Each batch commits on its own, so a failure rolls back only the current batch and
            // earlier batches stay written.
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    lockVoucher(vchids);//核销中不锁分录
                    doEveryWriteOff(); //每次 核销
                    // Balances are written before zero-balance records are dropped from memory, so
                    // the update still sees every successful record.
                    RcpWriteOffUtils.saveReciprocalLog(context);
                    reWriteReciprocalRecord();
                    delBalZeroRecords();
                } catch (Exception e) {
                    // The rollback is marked before rethrowing so the caller still sees the
                    // failure.
                    handler.markRollback();
                    throw e;
                }
            }
            vchids = getBatchRecords();

        }
    }


    public void simulateWriteOffEvent() {
        // Unlike the real path, nothing is locked, logged or written to the database; an error is
        // recorded in the context log and rethrown.
        List<Long> vchids = getBatchRecords();
        while (!vchids.isEmpty()) {
            try {
                doEveryWriteOff(); //每次 核销
                delBalZeroRecords();
            } catch (Exception e) {
                logInfo(e.getMessage());
                throw e;
            }
            vchids = getBatchRecords();
        }
        if (DebugTrace.enable()) {
            ReciprocalScheme scheme = context.getScheme();
            List<ReciprocalRecord> records = context.getRecords("-1");
            logger.info("=====reciprocalAging_taskId:{}_AbstractRcpWriteOffLoginUnit_simulateWriteOffEvent_当前方案:{}_组织:{}_执行单元:{}_执行该单元后内存数据recordsSize:{}_records:{}=====", this.context.getCurTask().getTaskId(), scheme.getNumber(), scheme.getOrg(), this.getClass()
                    .getName(), records == null ? 0 : records.size(), records == null ? 0 : JSON.toJSON(records));
        }


    }

    protected abstract List<Long> getBatchRecords();


    private void lockVoucher(List<Long> vchids) {
        GLUtil.lockVouchers(vchids);
    }


    protected abstract void doEveryWriteOff();


    /**
     * 更新核销后的余额
     */
    protected void reWriteReciprocalRecord() {
        List<ReciprocalRecord> lstSuccessRecords = context.getSuccessRecords();
        // One timestamp is shared by all rows of the batch.
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(INIT_CAPACITY);
        Long zeroId = 0L;
        for (ReciprocalRecord record : lstSuccessRecords) {
            // Records with master id 0 get no UPDATE; for three records of which one has master id
            // 0, two rows are updated.
            if (zeroId.equals(record.getMasterId())) {
                continue;
            }
            updateParams.add(new Object[]{record.getAmountBal(), record.getAmountBalFor(), record.getStatus(), modifyDate, context.getWriter(), record.getMasterId()});
        }
        // The success list is cleared only after a write, so a batch where every record was
        // skipped keeps its records for the next call.
        if (!updateParams.isEmpty()) {
            DB.executeBatch(GL, UPDATE_ACCCURRENT_SQL, updateParams);
            lstSuccessRecords.clear();
        }
    }

    /**
     * 清除0余额的数据
     */
    protected void delBalZeroRecords() {
        List<ReciprocalRecord> balZeroRecords = context.getBalZeroRecords();
        // Counter key: the org followed by the book type and a fixed suffix, e.g. org 100 and book
        // type 7 give "1007haswriteoffcount". A missing value counts as 0, so a stored "5" plus 3
        // successes becomes "8".
        if (context.getScheme().getWriteOffType() == 1) {//按组织+账簿类型累计已核销的记录数
            String key = context.getScheme().getOrg() + "" + context.getScheme().getBookType() + "haswriteoffcount";
            String writeOffCount = cache.get(key);
            int num = StringUtils.isEmpty(writeOffCount) ? 0 : Integer.parseInt(writeOffCount);
            cache.put(key, num + context.getSuccessWriteOffSize().get() + "");
        }
        Set<Long> excludeIds = null;
        // Records with a nonzero balance are passed as exclusions, so in simulate mode only those
        // at exactly zero leave memory; in real mode the exclusion set stays null.
        if (context.isSimulate()) {//试算状态下只删除余额为0的记录
            excludeIds = balZeroRecords.stream().filter(x -> x.getAmountBal().compareTo(BigDecimal.ZERO) != 0).map(x -> x.getId()).collect(Collectors.toSet());
        }
        context.removeRecords(balZeroRecords, excludeIds);

        // Cleared so the next batch starts with an empty list.
        balZeroRecords.clear();
    }

    protected void generateWriteOffLog(ReciprocalRecord srcRecord, ReciprocalRecord targetRecord) {
        // The flag is true for any AmtNoEqlWriteOffLogicUnit, subclasses included, and false for
        // every other unit.
        if (this instanceof AmtNoEqlWriteOffLogicUnit) {
            RcpWriteOffUtils.generateWriteOffLog(srcRecord, targetRecord, context, true);
        } else {
            RcpWriteOffUtils.generateWriteOffLog(srcRecord, targetRecord, context, false);
        }
    }


}
