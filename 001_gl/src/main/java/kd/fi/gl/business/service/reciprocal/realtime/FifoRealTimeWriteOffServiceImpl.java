/*
 * Recomputes the FIFO write-off state of reciprocal records per account, currency and accounting
 * dimension group. It is driven either by uncalculated balance-log rows or by a direct request for
 * one account. Log rows are read in key order and gathered into RealTimeWriteOffContext batches.
 * For each batch, origin points derived from the log and origin points held by stored
 * unwritten-off records are both loaded into the context, which then yields the groups to simulate
 * and the groups whose unwritten-off records are only rebuilt from source records. Simulation
 * output is merged with existing records by UnAcccurrentHandle, and processed log rows are flagged
 * as calculated.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.dao.balance.BalanceLogDAO;
import kd.fi.gl.business.dao.recip.AcccurrentDAO;
import kd.fi.gl.business.dao.recip.UnAcccurrentDAO;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.constant.AccCurrent;
import kd.fi.gl.constant.reciprocal.UnAcccurrent;
import kd.fi.gl.interfaces.service.reciprocal.IFifoRealTimeWriteOffService;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalRecord;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.tuple.Pair;

public class FifoRealTimeWriteOffServiceImpl implements IFifoRealTimeWriteOffService {

    private static final Log LOGGER = LogFactory.getLog(FifoRealTimeWriteOffServiceImpl.class);

    /**
     * Supplies the FIFO simulation result set that realTimeWriteOff merges with the stored
     * unwritten-off records.
     */
    private IFifoSimulateService simulateService = GLServiceFactory.getService(IFifoSimulateService.class);

    /**
     * Used only by queryUnAcccurrent to read stored unwritten-off records up to a period.
     */
    private final IReciprocalService reciprocalService = GLServiceFactory.getService(IReciprocalService.class);

    @Override
    public void calculateBalanceLog(Long orgId, Long bookTypeId) {
        RealTimeWriteOffContext ctx = new RealTimeWriteOffContext(orgId, bookTypeId);
        //平衡单 原始点计算
        balLogOriPointBatchHandle(ctx);
    }

    @Override
    public void calculateUnAcccurrentStatus(Long orgId, Long bookTypeId, Long acctTableId, Long acctMasterId, Long currencyId, Set<Long> assgrpIds) {
        RealTimeWriteOffContext ctx = new RealTimeWriteOffContext(orgId, bookTypeId);
        ctx.setAcctTableId(acctTableId);
        ctx.getAcctMasterIds().add(acctMasterId);
        if (Objects.nonNull(currencyId) && currencyId > 0) {
            ctx.getCurrencyIds().add(currencyId);
        }
        if (Objects.nonNull(assgrpIds)) {
            ctx.getAssgrpIds().addAll(assgrpIds);
        }
        //待核销
        realTimeWriteOff(ctx);
        //回写余额日志已计算标识
        BalanceLogDAO.updateAcccalculated(ctx.getOrgId(), ctx.getBookTypeId(), ctx.getAcctTableId(), ctx.getAcctMasterIds());
    }

    protected void balLogOriPointBatchHandle(RealTimeWriteOffContext cxt) {
        String selectFields = "id,org,booktype,accounttable,account,currency,accassgrp,bizdate,debitfor,debitlocal,creditfor,creditlocal,voucherid";
        QFilter filter = new QFilter("org", "=", cxt.getOrgId());
        filter.and(new QFilter("booktype", "=", cxt.getBookTypeId()));
        filter.and(new QFilter("accassgrp", ">", 0));
        // Only rows whose calculated flag is still "0" are read; the flag update after each
        // write-off keeps rows from being picked up twice.
        filter.and(new QFilter("acccalculated", "=", "0"));
        // Sorting by account, currency and group keeps all rows of one key adjacent, which the
        // batch cut below relies on.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(), "gl_balance_log", selectFields,
                filter.toArray(), "account asc, currency asc, accassgrp asc")) {
            Set<String> handleKey = new HashSet<>(32);
            String preRowKey = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long account = row.getLong("account");
                Long currency = row.getLong("currency");
                Long accassgrp = row.getLong("accassgrp");
                String currentRowKey = account + "-" + currency + "-" + accassgrp;
                // A batch is cut only after more than 2000 distinct keys are held, and only where
                // the key changes, so rows sharing a key never straddle two contexts. For example,
                // the first row of key 2002 triggers the write-off of keys 1 to 2001 and then
                // starts the new context.
                if (handleKey.size() > 2000 && !Objects.equals(preRowKey, currentRowKey)) {
                    //批量核销
                    batchRealTimeWriteOff(cxt);
                    // The new context keeps only org and book type; the account table is read
                    // again from the next row.
                    cxt = new RealTimeWriteOffContext(cxt.getOrgId(), cxt.getBookTypeId());
                    handleKey.clear();
                }

                // Log ids are kept per (account, group) and voucher, so later steps can pick
                // exactly the log rows to flag.
                cxt.addAcctToBalLogIds(Pair.of(account, accassgrp), row.getLong("voucherid"), row.getLong("id"));

                // The account table comes from the first row of each batch; later rows' values are
                // not compared with it.
                if (cxt.getAcctTableId() == 0) {
                    cxt.setAcctTableId(row.getLong("accounttable"));
                }

                cxt.getAcctMasterIds().add(account);
                cxt.getCurrencyIds().add(currency);
                cxt.getAssgrpIds().add(accassgrp);
                Date bizdate = row.getDate("bizdate");
                // The query already excludes groups not above zero; this guard also covers a null
                // group.
                if (Objects.nonNull(accassgrp) && accassgrp > 0) {
                    BaseKey baseKey = BaseKey.of(account, currency);
                    String lastAmtDc = getBalAmtDc(row, "debitfor", "creditfor");
                    //1.原币原始点
                    OriginPoint originPointFor =
                            cxt.getBalLogOriPoint().computeIfAbsent(baseKey, x -> new HashMap<>(16))
                                    .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.FOR), y -> OriginPoint.of(bizdate, lastAmtDc));
                    // The first row of a group seeds the point with its date and direction. A
                    // later row with the same direction can only pull the date earlier. A row with
                    // a different direction sets the direction to "0" and the date to its own, and
                    // since "0" never equals "1" or "-1", each further row then overwrites the
                    // date. Example: debit 100 on day 5 gives (day 5, "1"), debit 30 on day 2
                    // gives (day 2, "1"), credit 200 on day 8 gives (day 8, "0").
                    if (!originPointFor.getBalDc().equals(lastAmtDc)) {
                        //后面分录突破前面的核销点变成了相反方向
                        originPointFor.setLastWriteOffDate(bizdate);
                        originPointFor.setBalDc("0");
                    } else if (originPointFor.getLastWriteOffDate().compareTo(bizdate) > 0) {
                        originPointFor.setLastWriteOffDate(bizdate);
                    }

                    // Local amounts follow the same rule in a separate point, so foreign and local
                    // points of one group can differ.
                    String lastAmtLocalDc = getBalAmtDc(row, "debitlocal", "creditlocal");
                    //2.本位币原始点
                    OriginPoint originPointLocal =
                            cxt.getBalLogOriPoint().computeIfAbsent(baseKey, x -> new HashMap<>(16))
                                    .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.LOCAL), y -> OriginPoint.of(bizdate, lastAmtLocalDc));
                    if (!originPointLocal.getBalDc().equals(lastAmtLocalDc)) {
                        //后面分录突破前面的核销点变成了相反方向
                        originPointLocal.setLastWriteOffDate(bizdate);
                        originPointLocal.setBalDc("0");
                    } else if (originPointLocal.getLastWriteOffDate().compareTo(bizdate) > 0) {
                        originPointLocal.setLastWriteOffDate(bizdate);
                    }
                }
                preRowKey = currentRowKey;
                // handleKey counts distinct keys of the current batch only and is cleared on every
                // flush.
                handleKey.add(preRowKey);
            }
            // Flushes the last partial batch; when no log row matched, nothing is written off.
            if (handleKey.size() > 0) {
                //批量核销
                batchRealTimeWriteOff(cxt);
                handleKey.clear();
            }
        }
    }

    protected void batchRealTimeWriteOff(RealTimeWriteOffContext cxt) {
        // A context without collected log ids has nothing to process.
        if (cxt.getAcctToBalLogIds().size() == 0) {
            return;
        }
        // Stored origin points are loaded before the two group maps are read, so the context holds
        // both log-derived and stored points when asked for them.
        setCtxUnAccOriPoint(cxt);
        Map<BaseKey, Set<Long>> needCalAssgrp = cxt.getNeedCalAssgrp();
        if (needCalAssgrp.size() > 0) {
            if (DebugTrace.enable()) {
                LOGGER.info("FifoRealWriteOffService#simulateWriteOff: needCalAssgrp:{}", needCalAssgrp);
            }
            //模拟核销
            realTimeWriteOff(cxt);
        }
        // A batch can send groups to both the simulation and the rebuild in the same call.
        Map<BaseKey, Set<Long>> noNeedCalAssgrp = cxt.getNoNeedCalAssgrp();
        if (noNeedCalAssgrp.size() > 0) {
            if (DebugTrace.enable()) {
                LOGGER.info("FifoRealWriteOffService#simulateWriteOff: noNeedCalAssgrp:{}", noNeedCalAssgrp);
            }
            saveObjectData(cxt, noNeedCalAssgrp);
        }
    }

    protected void saveObjectData(RealTimeWriteOffContext cxt, Map<BaseKey, Set<Long>> noNeedCalAssgrp) {
        int size = noNeedCalAssgrp.size();
        Set<Long> vchIds = new HashSet<>(size);
        Set<Long> assgrpIds = new HashSet<>(size);
        List<Long> balLogIds = new ArrayList<>(size);
        // A log entry matches when its account equals a key's account and its group lies in that
        // key's set. The key's currency is not compared, and the whole group set of a matching key
        // is added.
        cxt.getAcctToBalLogIds().forEach((pair, vchToBalLogIds) -> {
            noNeedCalAssgrp.forEach((baseKey, keyAssgrpIds) -> {
                if (Objects.equals(baseKey.getAcctId(), pair.getLeft()) && keyAssgrpIds.contains(pair.getRight())) {
                    assgrpIds.addAll(keyAssgrpIds);
                    for (Map.Entry<Long, List<Long>> entry : vchToBalLogIds.entrySet()) {
                        vchIds.add(entry.getKey());
                        balLogIds.addAll(entry.getValue());
                    }
                }
            });
        });
        // Delete, rebuild and flag run in a new transaction of their own, so a failure in any step
        // rolls back all three and is rethrown to the caller.
        try (TXHandle txHandle = TX.requiresNew(FifoRealTimeWriteOffServiceImpl.class.getName() + "saveObjectData")) {
            try {
                // Existing unwritten-off records of these vouchers and groups are removed before
                // newUnAcccurrent recreates them from the source records.
                QFilter filter = new QFilter("voucherid", "in", vchIds);
                filter.and(new QFilter("assgrp", "in", assgrpIds));
                DeleteServiceHelper.delete(UnAcccurrent.ENTITY, filter.toArray());

                newUnAcccurrent(cxt.getOrgId(), cxt.getBookTypeId(), vchIds, assgrpIds);

                cxt.getAcctToBalLogIds().forEach((pair, vchToBalLogIds) -> {
                    noNeedCalAssgrp.forEach((k, v) -> {
                        if (Objects.equals(k.getAcctId(), pair.getLeft()) && v.contains(pair.getRight())) {
                            balLogIds.addAll(vchToBalLogIds.entrySet().stream().flatMap(x -> x.getValue().stream()).collect(Collectors.toSet()));
                        }
                    });
                });
                // Flagged rows no longer match the acccalculated = "0" filter of the balance-log
                // pass.
                BalanceLogDAO.updateAcccalculated(balLogIds.toArray(new Long[0]));
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 重新生成未核销单
     *
     * @param orgId
     * @param bookTypeId
     * @param vchIds
     * @param assgrpIds
     */
    protected void newUnAcccurrent(Long orgId, Long bookTypeId, Set<Long> vchIds, Set<Long> assgrpIds) {
        QFilter accFilter = new QFilter("org", "=", orgId);
        accFilter.and(new QFilter("booktype", "=", bookTypeId));
        accFilter.and(new QFilter("voucherid", "in", vchIds));
        accFilter.and(new QFilter("assgrp", "in", assgrpIds));
        // Ids come in blocks of 999, matching the flush size below, so index never passes 998
        // before a flush resets it. For example, rows 1 to 999 use longIds[0..998], row 999
        // triggers a save and a fresh block, and row 1000 takes the new longIds[0]. With no source
        // rows nothing is saved.
        List<ReciprocalRecord> records = new ArrayList<>(128);
        // 获取分配的id
        long[] longIds = DB.genLongIds(UnAcccurrent.Table, 999);
        // 当前rrecords list 序列号从 0 开始
        int index = 0;
        String selFields = "id, org, booktype, account,assgrp.id assgrpid,assgrp.value assval, sourcetype, currency, localcurrency, amountfor, amount , amountbalfor, amountbal, voucherid, voucherentry, description, biznum, entrydc,bizdate,expiredate, bookeddate, status,accounttable,masterid,period";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(), AccCurrent.ENTITY, selFields, accFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                ReciprocalRecord acccurrent = AcccurrentDAO.createAcccurrent(row);
                acccurrent.setId(longIds[index++]);
                // Leaving amounts start at the full local and foreign amounts, so each rebuilt
                // record counts as entirely unwritten off.
                acccurrent.setLeavingAmount(row.getBigDecimal("amount"));
                acccurrent.setLeavingAmountFor(row.getBigDecimal("amountfor"));
                records.add(acccurrent);
                // End of data is tested right after reading, so the last partial batch is saved
                // inside the loop and records is empty afterwards.
                boolean isLastRow = !dataSet.hasNext();
                if (records.size() >= 999 || isLastRow) {
                    SaveServiceHelper.save(UnAcccurrentDAO.createUnAcccurrent(records).toArray(new DynamicObject[0]));
                    records.clear();
                    // 重新获取 ids
                    if (!isLastRow) {
                        longIds = DB.genLongIds(UnAcccurrent.Table, 999);
                        // 因为是重新获取，序号从0开始
                        index = 0;
                    }
                }
            }
        }
    }

    /**
     * 模拟核销
     *
     * @param ctx
     */
    public void realTimeWriteOff(RealTimeWriteOffContext ctx) {
        // The dc field of each account view gives the account's balance direction used for the
        // simulation.
        Map<Object, DynamicObject> acctMaps = BusinessDataServiceHelper.loadFromCache(
                "bd_accountview",
                "id, dc, checkitementry.asstactitem, checkitementry.enaccheck",
                new QFilter[]{new QFilter("id", "in", ctx.getAcctMasterIds().toArray(new Long[0]))});

        Map<Long, Date> acctToEndDate = queryAcctLastPeriod(ctx);
        for (Long acctId : ctx.getAcctMasterIds()) {
            if (Objects.isNull(acctMaps)) {
                continue;
            }
            DynamicObject acctDyn = acctMaps.get(acctId);
            if (Objects.isNull(acctDyn)) {
                continue;
            }
            // A dc of "1" gives direction 1; every other value gives -1.
            int acctDc = "1".equals(acctDyn.getString("dc")) ? 1 : -1;

            //取该科目最后一个非调汇期间的期间结束日期处理核销
            Date bookedDate = new Date();
            // When at least one account has a balance row at the maximum period, accounts without
            // one are skipped. Only when none has one does the current date serve as the booked
            // date.
            if (!acctToEndDate.isEmpty()) {
                bookedDate = acctToEndDate.get(acctId);
                if (null == bookedDate) {
                    DebugTrace.action(() -> LOGGER.info("FifoRealTimeWriteOffServiceImpl#realTimeWriteOff acctId:{}", acctId));
                    continue;
                }
            }
            // The book's period type turns the booked date into the period whose id bounds both
            // the simulation and the query of existing records.
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(ctx.getOrgId(), ctx.getBookTypeId());
            DynamicObject periodByDate = PeriodUtil.getPeriodByDate(bookedDate, bookInfo.getPeriodTypeId(), true);
            //取最后一个非调汇期间
            long periodId = periodByDate.getLong("id");
            //需要模拟计算的参数
            FiFoSimulateParam fifoParam = new FiFoSimulateParam().setOrgId(ctx.getOrgId()).setBookTypeId(ctx.getBookTypeId()).setAcctTableId(ctx.getAcctTableId())
                    .setAccountId(acctId).setCurrencyIds(ctx.getCurrencyIds()).setAcctDc(acctDc)
                    .setBookedDate(bookedDate).setQueryEndPeriodId(periodId);

            //管理维度和需要计算的核算维度组需要处理的核销记录,维度组合方式是： bd_currency与assgrpId笛卡尔积; 同时需要把有变更的核算维度组合进去
            Map<Long, Set<Long>> needCalAssgrp = new HashMap<>(8);
            // Every context currency is paired with every context group, and then groups the
            // context marks as needing calculation for this account are added under their
            // currency. Example: currencies {1,2} and groups {7} give {1:[7], 2:[7]}, and a marked
            // key (this account, currency 3) with {9} adds 3:[9].
            for (Long currencyId : ctx.getCurrencyIds()) {
                needCalAssgrp.computeIfAbsent(currencyId, x -> new HashSet<>(8)).addAll(ctx.getAssgrpIds());
            }
            ctx.getNeedCalAssgrp().forEach((k, v) -> {
                if (k.getAcctId().equals(acctId)) {
                    needCalAssgrp.computeIfAbsent(k.getCurrencyId(), x -> new HashSet<>(10)).addAll(v);
                }
            });

            // Currency keys are dropped here; the simulation and the existing-record query get the
            // flat group set, and currencies travel in fifoParam.
            Set<Long> assgrpIds = needCalAssgrp.entrySet().stream().flatMap(x -> x.getValue().stream()).collect(Collectors.toSet());
            //查询出相关的余额日志主键
            List<Long> balLogIds = new ArrayList<>(32);
            // Only log ids of this account and these groups reach the handle, so other accounts'
            // rows are left untouched.
            for (Map.Entry<Pair<Long, Long>, Map<Long, List<Long>>> entry : ctx.getAcctToBalLogIds().entrySet()) {
                if (Objects.equals(acctId, entry.getKey().getLeft()) && assgrpIds.contains(entry.getKey().getRight())) {
                    balLogIds.addAll(entry.getValue().entrySet().stream().flatMap(x -> x.getValue().stream()).collect(Collectors.toSet()));
                }
            }

            Set<Long> assgrpIdSet = needCalAssgrp.entrySet().stream().flatMap(x -> x.getValue().stream()).collect(Collectors.toSet());
            DebugTrace.action(() -> LOGGER.info("FifoRealTimeWriteOffServiceImpl.realTimeWriteOff_fifoParam:{} assgrpIdSet:{}", fifoParam, assgrpIdSet));
            //核销计算
            try (DataSet dataSet = simulateService.executeSimulateDetailResult(fifoParam, assgrpIdSet)) {
                //核销结果按未核销单主键升序排序，用于计算出的未核销单合并时使用
                try (DataSet newUnAccDs = dataSet.orderBy(new String[]{"id asc"});
                     //已存在的未核销单
                     DataSet oldUnAccDs = queryUnAcccurrent(fifoParam, assgrpIds);) {
                    // The existing records arrive sorted by recordid from queryUnAcccurrent. The
                    // handle receives both ordered streams plus this account's log ids, and all
                    // three datasets close when the try blocks end.
                    new UnAcccurrentHandle().handle(newUnAccDs, oldUnAccDs, balLogIds);
                }
            }
        }
    }

    /**
     * 查询存量未核销单据
     *
     * @param fifoParam
     * @param assgrpIds
     * @return
     */
    protected DataSet queryUnAcccurrent(FiFoSimulateParam fifoParam, Set<Long> assgrpIds) {
        QFilter filter = new QFilter("org", "=", fifoParam.getOrgId());
        filter.and(new QFilter("booktype", "=", fifoParam.getBookTypeId()));
        filter.and(new QFilter("accounttable", "=", fifoParam.getAcctTableId()));
        filter.and(new QFilter("account", "=", fifoParam.getAccountId()));
        // With an empty group set no group condition is added, so every group of the account is
        // returned.
        if (assgrpIds.size() > 0) {
            filter.and(new QFilter("assgrp", "in", assgrpIds));
        }
        // The period bound is the simulation's query end period, and the account list is limited
        // to the single account.
        AcccuQueryParam param = new AcccuQueryParam().setOrgId(fifoParam.getOrgId()).setAccountTableId(fifoParam.getAcctTableId())
                .setPeriodId(fifoParam.getQueryEndPeriodId()).setAccountMIdList(Collections.singleton(fifoParam.getAccountId()));
        String selectFields = "id, recordid, masterid, account accountid, currency currencyid, assgrp, amountbalfor, amountbal, forwriteoffdate, localwriteoffdate, isoriginpoint";
        return reciprocalService.queryUnAcccuDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(), param, Collections.singleton(filter), selectFields, "recordid asc");
    }

    protected Map<Long, Date> queryAcctLastPeriod(RealTimeWriteOffContext ctx) {
        // Only balance rows whose end period equals GLUtil.MAX_PERIOD are read. Accounts without
        // such a row are absent from the map, and if several rows match, the last one read sets
        // the date.
        QFilter filter = new QFilter("org", "=", ctx.getOrgId());
        filter.and(new QFilter("booktype", "=", ctx.getBookTypeId()));
        filter.and(new QFilter("account", "in", ctx.getAcctMasterIds()));
        //到达最大期间
        filter.and(new QFilter("endperiod", "=", GLUtil.MAX_PERIOD));
        Map<Long, Date> acctToEndDate = new HashMap<>(ctx.getAcctMasterIds().size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(),
                "gl_acctbalance", "account,period.enddate", filter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                acctToEndDate.put(row.getLong("account"), row.getDate("period.enddate"));
            }
        }
        return acctToEndDate;
    }

    protected void setCtxUnAccOriPoint(RealTimeWriteOffContext simulateCxt) {
        // Loads stored unwritten-off records flagged as origin points into the context's second
        // origin-point map. The filter is the cross product of the batch's accounts, currencies
        // and groups, so it can return combinations that never appeared together in the log.
        String selectFields = "account, currency, assgrp, amountbalfor, amountbal, bizdate, forwriteoffdate, localwriteoffdate";
        QFilter unAccFilter = new QFilter("org", "=", simulateCxt.getOrgId());
        unAccFilter.and(new QFilter("booktype", "=", simulateCxt.getBookTypeId()));
        unAccFilter.and(new QFilter("account", "in", simulateCxt.getAcctMasterIds()));
        unAccFilter.and(new QFilter("currency", "in", simulateCxt.getCurrencyIds()));
        unAccFilter.and(new QFilter("assgrp", "in", simulateCxt.getAssgrpIds()));
        unAccFilter.and(new QFilter(UnAcccurrent.ISORIGINPOINT, "=", "1"));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(FifoRealTimeWriteOffServiceImpl.class.getName(),
                UnAcccurrent.ENTITY, selectFields, unAccFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long accassgrp = row.getLong("assgrp");
                if (Objects.nonNull(accassgrp) && accassgrp > 0) {
                    Long account = row.getLong("account");
                    Long currency = row.getLong("currency");
                    //原币核销点
                    Date forWriteOffDate = row.getDate("forwriteoffdate");
                    BaseKey baseKey = new BaseKey(account, currency);
                    // Direction comes from the sign of the remaining foreign balance: zero or
                    // positive gives "1", negative gives "-1".
                    String lastAmtBalForDc = row.getBigDecimal("amountbalfor").compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1";
                    OriginPoint originPointFor = simulateCxt.getUnAccOriPoint().computeIfAbsent(baseKey, x -> new HashMap<>(16))
                            .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.FOR), y -> OriginPoint.of(forWriteOffDate, lastAmtBalForDc));

                    // This merge keeps the latest date, unlike the log side. With the same
                    // direction a later date, or any date over a null, replaces the stored one; a
                    // different direction sets "0" with this row's date. Example: stored (day 3,
                    // "1") and a row of balance 40 dated day 6 give day 6, while a row of balance
                    // -10 gives (its date, "0").
                    if (!originPointFor.getBalDc().equals(lastAmtBalForDc)) {
                        originPointFor.setLastWriteOffDate(forWriteOffDate);
                        originPointFor.setBalDc("0");
                    } else if (Objects.isNull(originPointFor.getLastWriteOffDate())
                            || originPointFor.getLastWriteOffDate().compareTo(forWriteOffDate) <= 0) {
                        originPointFor.setLastWriteOffDate(forWriteOffDate);
                    }

                    //本位币核销点
                    Date localWriteOffDate = row.getDate("localwriteoffdate");
                    // The local balance gets the same sign rule and merge, kept in its own point.
                    String lastAmtBalDc = row.getBigDecimal("amountbal").compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1";
                    OriginPoint originPointLocal = simulateCxt.getUnAccOriPoint().computeIfAbsent(baseKey, x -> new HashMap<>(16))
                            .computeIfAbsent(GroupKey.of(accassgrp, GroupKey.CurrencyType.LOCAL), y -> OriginPoint.of(localWriteOffDate, lastAmtBalDc));

                    if (!originPointLocal.getBalDc().equals(lastAmtBalDc)) {
                        originPointLocal.setLastWriteOffDate(localWriteOffDate);
                        originPointLocal.setBalDc("0");
                    } else if (Objects.isNull(originPointLocal.getLastWriteOffDate())
                            || originPointLocal.getLastWriteOffDate().compareTo(localWriteOffDate) <= 0) {
                        originPointLocal.setLastWriteOffDate(localWriteOffDate);
                    }
                }
            }
        }
    }

    protected String getBalAmtDc(Row row, String debitAmtField, String creditAmtField) {
        // The debit side decides first: zero or positive gives "1", negative gives "-1". Only an
        // exactly zero debit falls back to credit, with reversed signs. For example, credit 50
        // gives "-1", credit -50 gives "1", and both zero give "-1".
        BigDecimal amt = row.getBigDecimal(debitAmtField);
        String amtDc = amt.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1";
        //借方金额为0时取贷方金额判断方向
        if (amt.compareTo(BigDecimal.ZERO) == 0) {
            amt = row.getBigDecimal(creditAmtField);
            amtDc = amt.compareTo(BigDecimal.ZERO) >= 0 ? "-1" : "1";
        }
        return amtDc;
    }
}
