/*
 * Merges duplicate rows of t_gl_assist. For each remove id and the replace id it maps to, every
 * reference is rewritten to the replace id, the derived balances are rebuilt, and the remove rows
 * are deleted. work reads the pairs that an IAssistIdFinder prepares, groups them into batches,
 * and passes each batch to processAssistReplace, which runs in its own new transaction. Within
 * that transaction, repairOtherBills rewrites fields of other entities that reference gl_assist;
 * repairVoucherAndBalance rewrites init balances and voucher entries, then deletes and
 * recalculates balance and cashflow rows per org and book type; a final check confirms nothing
 * still points at a remove id before the delete. Each rewritten row is logged through
 * ReplaceLogDAO, and fixUniqueIndex rebuilds a unique index on FVALUE, which cannot be created
 * while duplicate values remain.
 */
package kd.fi.gl.tools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.balcal.repair.BalanceRepairService;
import kd.fi.gl.balcal.repair.CashflowRepairService;
import kd.fi.gl.balcal.repair.OrgPeriodVO;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.tools.dao.AssistReplaceLogVO;
import kd.fi.gl.tools.dao.ReplaceLogDAO;
import kd.fi.gl.tools.dao.ReplaceRecordDAO;
import kd.fi.gl.util.GLUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 合并重复的核算维度组合：替换引用、重算余额后删除重复记录
 */
public class AssistDuplicateRepairTool {

    private static final Log LOG = LogFactory.getLog(AssistDuplicateRepairTool.class);

    /**
     * Package-visible and also listed in EXCLUDE_TABLES, so the metadata scan never rewrites the
     * assist table itself; its remove rows are deleted at the end of processAssistReplace instead.
     */
    static final String TABLE_GL_ASSIST = "t_gl_assist";
    /**
     * 排除需要处理的表
     */
    private static final List<String> EXCLUDE_TABLES = Arrays.asList(
            "t_gl_assist_txt", "t_gl_assist_bd", TABLE_GL_ASSIST, "t_gl_cashflow",
            "T_GL_VOUCHERENTRY", "T_GL_BALANCE", "T_GL_INITBALANCE");

    /**
     * 无效表，忽略
     */
    private static final List<String> INVALID_TABLES = Arrays.asList(
            "ghj",
            "t_yx_flextest", "T_isv_test123456", "T_isv_test123456entry", "t_wxy_bill", "t_wxy_billentry",
            "t_yx_purapplyentryentity", "t_yx_purchaseapply", "t_yx_subentryentity", "kd_mobile_biz");

    /**
     * Soft limit used by work: a batch is flushed only when the replace id changes, so a batch
     * keeps all consecutive rows of one replace id together and can exceed this count.
     */
    private static final int REPLACE_BATCH = 500;

    /**
     * One shared instance each, used by repairVoucherAndBalance to rebuild balance and cashflow
     * rows after the stale rows are deleted.
     */
    private static final BalanceRepairService balanceService = new BalanceRepairService();

    private static final CashflowRepairService cashflowService = new CashflowRepairService();

    /**
     * Runs the whole merge and returns how many remove-to-replace rows were read. Being static
     * synchronized, it shares the class lock with fixUniqueIndex, so the two never run at the same
     * time in one JVM.
     */
    public synchronized static int work(IAssistIdFinder finder) {
        // Taken before the finder runs and passed to ReplaceRecordDAO.list to select the records
        // to process.
        Date beginDate = new Date();
        // Both tables are created before the finder prepares ids and before any batch writes
        // replace logs.
        ReplaceRecordDAO.createTable();
        ReplaceLogDAO.createTable();
        finder.prepareReplaceAssistIds();

        long replaceId = 0;
        Map<Long, List<Long>> replacePairs = new HashMap<>(8);

        int replaceCount = 0, totalReplaceCount = 0;

        // The dataset is closed by try-with-resources before the last batch is processed.
        try (DataSet replaceDs = ReplaceRecordDAO.list(beginDate)) {
            while (replaceDs.hasNext()) {
                Row row = replaceDs.next();
                long curRemoveId = row.getLong("FREMOVEID");
                long curReplaceId = row.getLong("FREPLACID");

                // Flushing only when the replace id changes keeps every consecutive row of that id
                // in one batch. Example: 499 rows for replace id A and 3 for B give a count of
                // 502; when C arrives, 502 > 500, so A and B are processed together and counting
                // restarts with C.
                if (curReplaceId != replaceId) {
                    if (replaceCount > REPLACE_BATCH) {
                        processAssistReplace(replacePairs);
                        replacePairs.clear();
                        totalReplaceCount += replaceCount;
                        replaceCount = 0;
                    }
                    replaceId = curReplaceId;
                }
                // Groups remove ids under their replace id; a replace id seen again after a flush
                // starts a fresh list in the cleared map.
                List<Long> removeIds = replacePairs.get(curReplaceId);
                if (null == removeIds) {
                    removeIds = new ArrayList<>(8);
                    replacePairs.put(curReplaceId, removeIds);
                }
                removeIds.add(curRemoveId);
                replaceCount++;
            }
        }
        // Handles the rows left after the loop; processAssistReplace returns at once on an empty
        // map, as when no rows were read and 0 is returned.
        processAssistReplace(replacePairs);
        totalReplaceCount += replaceCount;
        return totalReplaceCount;
    }

    /**
     * Drops the index and recreates it as unique on FVALUE. Creating a unique index fails while
     * any two rows share a value, so this belongs after work has removed the duplicates.
     */
    public synchronized static void fixUniqueIndex() {
        String dropIndexSql = "EXEC p_DropIdx 'IDX_GL_T_GL_ASSIST', 'T_GL_ASSIST'; ";
        DB.execute(DBRoute.of("fi"), dropIndexSql);

        // The existence test turns the create step into a no-op when the index is still listed
        // after the drop.
        String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_GL_T_GL_ASSIST') " +
                " CREATE UNIQUE INDEX IDX_GL_T_GL_ASSIST ON T_GL_ASSIST ( FVALUE );";
        DB.execute(DBRoute.of("fi"), createIndexSql);
    }

    /**
     * Runs one batch inside a new transaction. Any failure marks it for rollback, so the rewrites
     * and balance rebuild of the batch are undone and nothing is deleted.
     */
    private static void processAssistReplace(Map<Long, List<Long>> replacePairs) {

        if (replacePairs.isEmpty()) {
            return;
        }
        // Inverts the batch so each remove id points to its replace id. If one remove id were
        // listed under two replace ids, the pair iterated last would win.
        Map<Long, Long> removeToReplaceMap = new HashMap<>(8);
        for (Map.Entry<Long, List<Long>> entry : replacePairs.entrySet()) {
            Long replaceId = entry.getKey();
            List<Long> removeIds = entry.getValue();

            for (Long removeId : removeIds) {
                removeToReplaceMap.put(removeId, replaceId);
            }
        }
        try (TXHandle txh = TX.requiresNew()) {
            try {
                // Order matters: other bills first, then init balances, vouchers and rebuilt
                // balances, and only after both of these the reference check and the delete.
                repairOtherBills(removeToReplaceMap);
                repairVoucherAndBalance(removeToReplaceMap);

                // 删除前确认被替换的维度已无任何引用
                List<Object> removeAssistIds = new ArrayList<>(removeToReplaceMap.keySet());
                // Each check uses top 1 with exist, so only presence is tested. Together the
                // checks cover voucher entries in either assist column, balances, init balances,
                // cashflow rows and balance log rows not yet calculated.
                SqlBuilder existVoucherSql = new SqlBuilder();
                existVoucherSql.append("select top 1 ve.fid from t_gl_voucherentry ve where");
                existVoucherSql.appendIn(" ve.fassgrpid ", removeAssistIds);
                existVoucherSql.appendIn(" or ve.fmaincfassgrpid ", removeAssistIds);
                boolean isExistVoucher = exist(existVoucherSql);

                SqlBuilder existBalanceSql = new SqlBuilder();
                existBalanceSql.append("select top 1 fid from t_gl_balance where");
                existBalanceSql.appendIn(" fassgrpid ", removeAssistIds);
                boolean isExistBalance = exist(existBalanceSql);
                // Before the batch fails, the ids of the leftover balance rows are logged so the
                // stale rows can be found.
                if (isExistBalance) {
                    SqlBuilder queryBalanceSQL = new SqlBuilder();
                    queryBalanceSQL.append("select fid from t_gl_balance where");
                    queryBalanceSQL.appendIn(" fassgrpid ", removeAssistIds);
                    try (DataSet ds = DB.queryDataSet("queryBalances",
                            DBRoute.of("fi"),
                            queryBalanceSQL)) {
                        StringBuilder fids = new StringBuilder("balance ids: ");
                        while (ds.hasNext()) {
                            fids.append(ds.next().getLong("fid")).append(",");
                        }
                        LOG.error("exist_balance ids: " + fids);
                    }
                }

                SqlBuilder existInitBalanceSql = new SqlBuilder();
                existInitBalanceSql.append("select top 1 fid from t_gl_initbalance where");
                existInitBalanceSql.appendIn(" fassgrpid ", removeAssistIds);
                boolean isExistInitBalance = exist(existInitBalanceSql);

                SqlBuilder existCashflowSql = new SqlBuilder();
                existCashflowSql.append("select top 1 fid from t_gl_cashflow where");
                existCashflowSql.appendIn(" fassgrpid ", removeAssistIds);
                boolean isExistCashflow = exist(existCashflowSql);

                SqlBuilder existBalanceLogSql = new SqlBuilder();
                existBalanceLogSql.append("select top 1 fid from t_gl_balance_log where ");
                existBalanceLogSql.append(" fcalculated = '0' and ");
                existBalanceLogSql.appendIn(" fassgrpid ", removeAssistIds);
                boolean isExistBalanceLog = exist(existBalanceLogSql);

                // Any leftover reference aborts the batch; the exception is caught below, wrapped
                // as a system error, and the transaction is rolled back.
                if (isExistVoucher || isExistBalance || isExistInitBalance || isExistCashflow || isExistBalanceLog) {
                    throw new KDBizException(
                            "exist voucher/balance/initbalance/balancelog refer after replacement: " +
                                    "voucher: " + isExistVoucher +
                                    ", balance:" + isExistBalance +
                                    ", initbalance:" + isExistInitBalance +
                                    ", balancelog: " + isExistBalanceLog +
                                    ", isExistCashflow:" + isExistCashflow
                    );
                }

                // Reached only when no checked table refers to a remove id; the replace rows are
                // left untouched.
                SqlBuilder deleteSql = new SqlBuilder();
                deleteSql.append("delete from t_gl_assist where ");
                deleteSql.appendIn(" fid ", new ArrayList(removeToReplaceMap.keySet()));
                DB.execute(DBRoute.of("fi"), deleteSql);
                LOG.error("DELETE T_GL_ASSIST ID for repair duplicate value: " + removeToReplaceMap.keySet());
            } catch (Exception e) {
                LOG.error("process voucher assist replace failed on :" + e.getMessage(), e);
                // Calling markRollback before the rethrow makes closing the handle roll back
                // instead of commit.
                txh.markRollback();
                throw new KDBizException(e, GLErrorCode.SYS_ERR);
            }
        }
    }

    /**
     * Returns true when the query yields at least one row; the result set is not read any further.
     */
    private static boolean exist(SqlBuilder sqlBuilder) {
        return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });
    }

    /**
     * Finds every table and field that the metadata marks as referencing gl_assist, and rewrites
     * remove ids to replace ids there. Entities on routes other than fi, gl and ai are only
     * checked, and any reference to a remove id aborts the batch.
     */
    private static void repairOtherBills(Map<Long, Long> removeToReplaceMap) {
        List<Object> removeAssistIds = new ArrayList<>(removeToReplaceMap.keySet());
        Set<String> lowerExtTab = EXCLUDE_TABLES.stream().map(
                String::toLowerCase
        ).collect(Collectors.toSet());

        // Selecting distinct table, field and entity number means a table used by several fields
        // yields one row per field.
        try (DataSet entityDs = DB.queryDataSet("queryScope",
                DBRoute.of("sys.meta"),
                "select distinct ftablename , ffieldname, p.fnumber from t_meta_objecttyperef " +
                        "r inner join t_meta_entitydesign p on r.fentityid = p.fid " +
                        "WHERE frefobjecttypeid='gl_assist';"
        )) {

            while (entityDs.hasNext()) {
                Row row = entityDs.next();
                String tableName = row.getString("ftablename");
                String fieldName = row.getString("ffieldname");
                String entityId = row.getString("fnumber");

                if (StringUtils.isNotBlank(tableName) && INVALID_TABLES.contains(
                        tableName.trim()
                )) {
                    continue;
                }

                // Skips rows with a blank table, field or entity number, and tables handled
                // elsewhere.
                if (!StringUtils.isNotBlank(tableName) ||
                        !StringUtils.isNotBlank(fieldName) ||
                        !StringUtils.isNotBlank(entityId) ||
                        lowerExtTab.contains(tableName.trim().toLowerCase())) {
                    continue;
                }

                // Loads the entity's metadata by its number; its route key decides between
                // rewriting and checking.
                MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
                LOG.info("process other bill: " + entityId);

                String routeKey = entity.getDBRouteKey();
                // 'fi' and 'gl' match in any case, 'ai' only exactly; the rewrite branch below
                // queries and updates through the fi route.
                if (!"fi".equalsIgnoreCase(routeKey) &&
                        !"gl".equalsIgnoreCase(routeKey) &&
                        !"ai".equals(routeKey)) {
                    // 其他库的单据只校验是否引用，不做替换
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("select count(1) cnt from " + tableName.trim() + " where ");
                    sqlBuilder.appendIn(" " + fieldName, removeAssistIds);

                    try {
                        // Counts references on the entity's own route; the handler reads the
                        // single count row.
                        int count = DB.query(DBRoute.of(
                                routeKey
                        ), sqlBuilder, new ResultSetHandler<Integer>() {
                            @Override
                            public Integer handle(ResultSet rs) throws Exception {
                                rs.next();
                                return rs.getInt("cnt");
                            }
                        });
                        // Thrown inside the try, so the catch below receives it; its error code is
                        // not the missing-table code, so it leaves as the generic exception.
                        if (count > 0) {
                            throw new KDBizException("entity: " + entityId + ", field name: " + fieldName + " had referred.");
                        }
                        continue;
                    } catch (Exception e) {
                        // 引用表可能不存在，忽略
                        if (e instanceof KDException) {
                            // A table named in the metadata but absent from the database only
                            // causes this pair to be skipped.
                            if (((KDException) e).getErrorCode().getCode().equals("bos.sQLTableNotExist")) {
                                continue;
                            }
                        }
                        throw new KDBizException("logic error on replace other bills.");
                    }
                }

                try {
                    // The table is matched against the alias of the main entity or any sub-entity;
                    // if none matches, the pair is skipped without a rewrite.
                    Optional<EntityType> entityType = entity.getAllEntities().values().stream().filter(
                            e -> tableName.equalsIgnoreCase(e.getAlias())
                    ).findFirst();
                    if (entityType.isPresent()) {
                        Optional<IDataEntityProperty> property = entityType.get().getProperties().stream().filter(
                                p -> fieldName.equalsIgnoreCase(p.getAlias())
                        ).findFirst();

                        if (!property.isPresent()) {
                            throw new KDBizException(" can not find the field name : " + fieldName + " on table: " + tableName);
                        }

                        // The key column is taken from the main entity's primary key, even when
                        // the table belongs to a sub-entity.
                        String pkField = entity.getPrimaryKey().getAlias();

                        // Putting the old value in the where clause limits each update to rows
                        // that still hold that remove id. Parameters go in the order replace id,
                        // key, remove id, matching the three placeholders.
                        String updateStr = String.format("update %s set %s = ? where %s = ? and %s = ?;", tableName, fieldName, pkField, fieldName);

                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("select " + pkField + ", " + fieldName + " from " + tableName.trim() + " where ");
                        sqlBuilder.appendIn(" " + fieldName, removeAssistIds);

                        List<AssistReplaceLogVO> logVOS = new ArrayList<>(8);
                        List<Object[]> params = new ArrayList<>(8);

                        // Both the read and the batched updates go through the fi route.
                        try (DataSet ds = DB.queryDataSet("queryRepairOtherBill", DBRoute.of(
                                "fi"
                        ), sqlBuilder)) {
                            while (ds.hasNext()) {
                                Row billRow = ds.next();
                                long pk = billRow.getLong(pkField);
                                long removeId = billRow.getLong(fieldName);
                                // The select returns only rows whose field holds one of the remove
                                // ids, so this lookup finds an entry.
                                long replaceId = removeToReplaceMap.get(removeId);
                                logVOS.add(new AssistReplaceLogVO(tableName, fieldName, pk, removeId, replaceId));
                                params.add(new Object[]{
                                        replaceId, pk, removeId
                                });

                                // Flushes once more than 1000 rows are buffered, writing the
                                // updates and their log rows, then clears both lists.
                                if (logVOS.size() > 1000) {
                                    DB.executeBatch(
                                            DBRoute.of("fi"),
                                            updateStr,
                                            params
                                    );
                                    LOG.info("execute batch: {}, params: {}", updateStr, params);
                                    ReplaceLogDAO.insert(logVOS);
                                    logVOS.clear();
                                    params.clear();
                                }
                            }
                            // Writes whatever remains below the threshold.
                            if (logVOS.size() > 0) {
                                DB.executeBatch(
                                        DBRoute.of("fi"),
                                        updateStr,
                                        params
                                );
                                LOG.info("execute batch: {}, params: {}", updateStr, params);
                                ReplaceLogDAO.insert(logVOS);
                            }
                        } catch (Exception e) {
                            // A SQL error only logs and skips this pair, and so does a missing fid
                            // column reported in the message checked next; any other error stops
                            // the batch, naming the table and the query.
                            if (e instanceof SQLException) {
                                LOG.error("other bill failed on " + e.getMessage(), e);
                                continue;
                            }
                            if (e.getMessage().startsWith("ERROR: column \"fid\" does not exist")) {
                                // 此类表没有fid字段，忽略
                                continue;
                            }
                            throw new KDBizException(e, new ErrorCode(tableName + "failed", sqlBuilder.toString()));
                        }
                    }
                } catch (Exception e) {
                    // The outer handler wraps every error from this pair with the entity and field
                    // named, so processAssistReplace rolls the batch back.
                    LOG.error("failed to process entity: " + entityId + ", field name: " + fieldName
                            + " encounter exception: " + e.getMessage(), e);
                    throw new KDBizException("entity: " + entityId + ", field name: " + fieldName + " encounter exception: "
                            + e.getMessage());
                }
            }
        }
    }

    /**
     * Rewrites init balances and voucher entries from remove ids to replace ids, recording which
     * org, book type and period each change touches. It then deletes and recalculates balance and
     * cashflow rows in those scopes.
     */
    private static void repairVoucherAndBalance(Map<Long, Long> removeToReplaceMap) {
        List<Object> removeAssistIds = new ArrayList<>(removeToReplaceMap.keySet());
        // Holds both sides so the duplicate check sees init balances already on a replace id as
        // well as those about to be moved.
        List<Object> fullAssgrpIds = new ArrayList<>(8);
        fullAssgrpIds.addAll(removeToReplaceMap.keySet());
        fullAssgrpIds.addAll(removeToReplaceMap.values());

        // 期初余额表
        SqlBuilder initBalanceCheckSqlBuilder = new SqlBuilder();
        initBalanceCheckSqlBuilder.append("select forgid from T_GL_INITBALANCE where ");
        initBalanceCheckSqlBuilder.appendIn(" fassgrpid ", fullAssgrpIds);
        initBalanceCheckSqlBuilder.append(" group by " +
                "forgid , fbooktypeid , faccounttableid , faccountid , fcurrencyid , fmeasureunitid , case ");
        // Rows count together only when they end up under the same replace id.
        removeToReplaceMap.forEach((removeId, replaceId) -> initBalanceCheckSqlBuilder.append(" when fassgrpid = ? then ?", removeId, replaceId));
        // Example: remove id 11 maps to 10. Init balances with fassgrpid 10 and 11 under the same
        // org, book type, account table, account, currency and unit both group as 10. That gives a
        // count of 2 and aborts the batch, rather than leaving two init balances for one key.
        initBalanceCheckSqlBuilder.append(" else fassgrpid end having COUNT(1) > 1 ");
        try (DataSet ds = DB.queryDataSet("queryExistWrongInitBalance",
                DBRoute.of("fi"),
                initBalanceCheckSqlBuilder
        )) {
            if (ds.hasNext()) {
                throw new KDBizException(GLErrorCode.BIZ_ERR, new Object[]{"exist mix init balance"});
            }
        }

        SqlBuilder initBalanceQueryBuilder = new SqlBuilder();
        initBalanceQueryBuilder.append("select fid,fbooktypeid,forgid,fassgrpid from T_GL_INITBALANCE where");
        initBalanceQueryBuilder.appendIn(" fassgrpid ", removeAssistIds);
        // Maps each org and book type, stored under period 0, to the replace ids its init balances
        // moved to.
        Map<OrgPeriodVO, Set<Long>> initBalanceOrgPeriodKeys = new HashMap<>(8);

        List<Object[]> initBalanceRepairBuff = new ArrayList<>(100);
        try (DataSet ds = DB.queryDataSet("queryRepairInitBalance",
                DBRoute.of("fi"),
                initBalanceQueryBuilder
        )) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long fid = row.getLong("fid");
                long orgId = row.getLong("forgid");
                long bookTypeId = row.getLong("fbooktypeid");
                long removeAssistId = row.getLong("fassgrpid");

                // Init balances have no period, so period 0 is used. These keys are logged below,
                // and the balances of the replace ids are recalculated over every period.
                OrgPeriodVO key = new OrgPeriodVO(orgId, bookTypeId, 0);
                LOG.info("init_balance org: {}, booktypeid: {} need calculate start period.", orgId, bookTypeId);

                // Always true here, since the query filters on remove ids. Buffer entries are
                // replace id, fid, remove id, the order of the update placeholders.
                if (removeToReplaceMap.containsKey(removeAssistId)) {
                    Set<Long> ids = initBalanceOrgPeriodKeys.get(key);
                    if (null == ids) {
                        ids = new HashSet<>(8);
                        initBalanceOrgPeriodKeys.put(key, ids);
                    }
                    long replaceId = removeToReplaceMap.get(removeAssistId);
                    ids.add(replaceId);
                    initBalanceRepairBuff.add(new Object[]{
                            replaceId,
                            fid, removeAssistId
                    });
                }
                // persistInitBalanceDB clears the buffer after writing, so the size check starts
                // again from zero.
                if (initBalanceRepairBuff.size() > 1000) {
                    persistInitBalanceDB(initBalanceRepairBuff);
                }
            }
            if (initBalanceRepairBuff.size() > 0) {
                persistInitBalanceDB(initBalanceRepairBuff);
            }
        }

        if (!initBalanceOrgPeriodKeys.isEmpty()) {
            // Logged as org-booktype pairs; these keys also widen the balance scopes below.
            String orgInfo = String.join(",", initBalanceOrgPeriodKeys.keySet().stream()
                    .map(x -> String.valueOf(x.orgId) + "-" + String.valueOf(x.bookTypeId))
                    .collect(Collectors.toList()));
            LOG.info("init balance need recalculated: {}", orgInfo);
        }

        LOG.info("had been processed initbalance.");

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Vouchers supply org, book type and period; entries supply the two assist columns, either
        // of which may hold a remove id.
        sqlBuilder.append("select v.fid,v.fbooktypeid,v.forgid,v.fperiodid,ve.fentryid,ve.fassgrpid,ve.fmaincfassgrpid ");
        sqlBuilder.append(" from t_gl_voucherentry ve inner join t_gl_voucher v on ve.fid = " +
                "v.fid where");
        sqlBuilder.appendIn(" ve.fassgrpid ", removeAssistIds);
        sqlBuilder.appendIn(" or ve.fmaincfassgrpid ", removeAssistIds);

        // Kept separate because fassgrpid changes drive balance rebuilds and fmaincfassgrpid
        // changes drive cashflow rebuilds.
        Map<OrgPeriodVO, Set<Long>> voucherOrgPeriodKeys = new HashMap<>(8);
        Map<OrgPeriodVO, Set<Long>> cfOrgPeriodKeys = new HashMap<>(8);

        List<Object[]> voucherRepairBuff = new ArrayList<>(100);
        List<Object[]> cashflowRepairBuff = new ArrayList<>(100);

        try (DataSet ds = DB.queryDataSet("queryRepairVoucher",
                DBRoute.of("fi"),
                sqlBuilder
        )) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long orgId = row.getLong("forgid");
                long bookTypeId = row.getLong("fbooktypeid");
                long periodId = row.getLong("fperiodid");
                long entryId = row.getLong("fentryid");
                long removeAssistId = row.getLong("fassgrpid");
                long removeMaincfAssistId = row.getLong("fmaincfassgrpid");
                OrgPeriodVO key = new OrgPeriodVO(orgId, bookTypeId, periodId);
                // One entry can need both columns rewritten; each change goes into its own buffer
                // as replace id, entry id, remove id.
                if (removeToReplaceMap.containsKey(removeAssistId)) {
                    Set<Long> ids = voucherOrgPeriodKeys.get(key);
                    if (null == ids) {
                        ids = new HashSet<>(8);
                        voucherOrgPeriodKeys.put(key, ids);
                    }
                    long replaceId = removeToReplaceMap.get(removeAssistId);
                    ids.add(replaceId);
                    voucherRepairBuff.add(new Object[]{
                            replaceId,
                            entryId, removeAssistId
                    });
                }
                if (removeToReplaceMap.containsKey(removeMaincfAssistId)) {
                    Set<Long> ids = cfOrgPeriodKeys.get(key);
                    if (null == ids) {
                        ids = new HashSet<>(8);
                        cfOrgPeriodKeys.put(key, ids);
                    }
                    long replaceId = removeToReplaceMap.get(removeMaincfAssistId);
                    ids.add(replaceId);
                    cashflowRepairBuff.add(new Object[]{
                            replaceId,
                            entryId, removeMaincfAssistId
                    });
                }
                // The flush threshold counts both buffers together; persistVoucherDB empties both
                // of them.
                if ((voucherRepairBuff.size() + cashflowRepairBuff.size()) > 1000) {
                    persistVoucherDB(voucherRepairBuff, cashflowRepairBuff);
                }
            }
            if ((voucherRepairBuff.size() + cashflowRepairBuff.size()) > 0) {
                persistVoucherDB(voucherRepairBuff, cashflowRepairBuff);
            }
        }

        LOG.info("had been processed voucher.");
        // Balance rows keyed by remove ids are deleted and then rebuilt for the replace ids. This
        // must happen after the voucher update, so the recalculation reads the new ids.
        // Balance rows built from the moved init balances are rebuilt too: their scope spans every period.
        initBalanceOrgPeriodKeys.forEach((k, ids) -> {
            // Example: an init balance moved for org 5 and book type 7 adds keys at period 1 and
            // MAX_PERIOD - 1, so the scope for that book spans from 1 to MAX_PERIOD - 1 whatever
            // voucher periods it has.
            voucherOrgPeriodKeys.computeIfAbsent(new OrgPeriodVO(k.orgId, k.bookTypeId, 1L), x -> new HashSet<>()).addAll(ids);
            voucherOrgPeriodKeys.computeIfAbsent(new OrgPeriodVO(k.orgId, k.bookTypeId, GLUtil.MAX_PERIOD - 1), x -> new HashSet<>()).addAll(ids);
        });
        // Yields one scope per org and book type, holding the lowest and highest touched period
        // and every replace id seen there.
        Collection<BookScope> balanceScopes = groupEffectiveScope(voucherOrgPeriodKeys);
        for (BookScope bookScope : balanceScopes) {
            // Every key received at least one id when it was created, so an empty set is not
            // expected here.
            if (bookScope.assistIds.isEmpty()) {
                throw new KDBizException("logic error");
            }
            // Deletes only the remove ids whose replace ids are recalculated in this org and book type.
            Set<Object> scopeRemoveIds = removeToReplaceMap.entrySet().stream().filter(e -> bookScope.assistIds.contains(e.getValue()))
                    .map(Map.Entry::getKey).collect(Collectors.toSet());
            deleteBalance(bookScope.orgId, bookScope.bookTypeId, bookScope.startPeriod, bookScope.endPeriod, scopeRemoveIds);
            // Recalculation covers every replace id of the scope across the full period range,
            // including periods where a given id had no change.
            balanceService.reCalculateByAssist(bookScope.orgId, bookScope.bookTypeId, bookScope.assistIds, bookScope.startPeriod, bookScope.endPeriod);
        }

        // Cashflow rows follow the same delete-then-recalculate steps, scoped by the
        // fmaincfassgrpid changes only.
        Collection<BookScope> cfScopes = groupEffectiveScope(cfOrgPeriodKeys);
        for (BookScope bookScope : cfScopes) {
            if (bookScope.assistIds.isEmpty()) {
                throw new KDBizException("logic error");
            }
            Set<Object> scopeRemoveIds = removeToReplaceMap.entrySet().stream().filter(e -> bookScope.assistIds.contains(e.getValue()))
                    .map(Map.Entry::getKey).collect(Collectors.toSet());
            deleteCashflow(bookScope.orgId, bookScope.bookTypeId, bookScope.startPeriod, bookScope.endPeriod, scopeRemoveIds);
            cashflowService.reCalculateByAssist(bookScope.orgId, bookScope.bookTypeId, bookScope.assistIds, bookScope.startPeriod, bookScope.endPeriod);
        }
    }

    /**
     * Folds period keys into one BookScope per org and book type. Start and end begin at 0,
     * meaning unset: the first nonzero period sets end, then start copies it. Example: periods
     * 202403 then 202401 give start and end 202403 first, then start 202401. A null or empty map
     * yields an empty collection.
     */
    private static final Collection<BookScope> groupEffectiveScope(Map<OrgPeriodVO, Set<Long>> orgPeriodMap) {
        if (null == orgPeriodMap || orgPeriodMap.isEmpty()) {
            return new HashSet<>(8);
        }
        Map<String, BookScope> scopes = new HashMap<>(8);
        for (Map.Entry<OrgPeriodVO, Set<Long>> entry : orgPeriodMap.entrySet()) {
            OrgPeriodVO vo = entry.getKey();
            // The org and book type joined by an underscore identify the scope.
            String key = String.format("%s_%s", vo.orgId, vo.bookTypeId);
            BookScope scope = scopes.get(key);
            if (null == scope) {
                scope = new BookScope(vo.orgId, vo.bookTypeId);
                scopes.put(key, scope);
            }
            if (vo.periodId < scope.getStartPeriod()) {
                scope.setStartPeriod(vo.periodId);
            }
            if (vo.periodId > scope.getEndPeriod()) {
                scope.setEndPeriod(vo.periodId);
            }
            // Copying the other bound stops a scope from spanning down to period 0 once it has a
            // nonzero period.
            if (scope.getStartPeriod() == 0) {
                scope.setStartPeriod(scope.getEndPeriod());
            }
            if (scope.getEndPeriod() == 0) {
                scope.setEndPeriod(scope.getStartPeriod());
            }

            scope.addAll(entry.getValue());
        }

        for (BookScope scope : scopes.values()) {
            LOG.error("scope is: {}", scope);
        }
        // The returned view is backed by the local map, which nothing else holds.
        return scopes.values();
    }

    /**
     * Deletes balance rows of one org and book type whose period lies in the inclusive range and
     * whose assist id is in the given set; recalculation then rebuilds them under the replace ids.
     */
    private static final void deleteBalance(long orgId, long bookTypeId, long startPeriodId, long endPeriodId, Set<Object> assgrpIds) {
        LOG.info("delete balance: org: {}, booktypeid: {}, startperiod: {}, endperiod: {}, assistid: {}",
                orgId,bookTypeId,startPeriodId,endPeriodId,assgrpIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("DELETE FROM T_GL_BALANCE WHERE ");
        sqlBuilder.append(" forgid = ?", new Object[]{orgId});
        sqlBuilder.append(" and fbooktypeid = ?", new Object[]{bookTypeId});
        sqlBuilder.append(" and fperiodid >= ?", new Object[]{startPeriodId});
        sqlBuilder.append(" and fperiodid <= ?", new Object[]{endPeriodId});
        sqlBuilder.appendIn(" and fassgrpid ", new ArrayList(assgrpIds));

        boolean isSuc = DB.execute(DBRoute.of("fi"), sqlBuilder);
        LOG.error("delete balance success? " + isSuc);
    }

    /**
     * Same as deleteBalance, but on t_gl_cashflow; its log line reuses the balance wording.
     */
    private static final void deleteCashflow(long orgId, long bookTypeId, long startPeriodId, long endPeriodId, Set<Object> assgrpIds) {
        LOG.info("delete cashflow: org: {}, booktypeid: {}, startperiod: {}, endperiod: {}, assistid: {}",
                orgId,bookTypeId,startPeriodId,endPeriodId,assgrpIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("DELETE FROM t_gl_cashflow WHERE ");
        sqlBuilder.append(" forgid = ?", new Object[]{orgId});
        sqlBuilder.append(" and fbooktypeid = ?", new Object[]{bookTypeId});
        sqlBuilder.append(" and fperiodid >= ?", new Object[]{startPeriodId});
        sqlBuilder.append(" and fperiodid <= ?", new Object[]{endPeriodId});
        sqlBuilder.appendIn(" and fassgrpid ", new ArrayList(assgrpIds));

        boolean isSuc = DB.execute(DBRoute.of("fi"), sqlBuilder);
        LOG.error("delete balance success? " + isSuc);
    }

    /**
     * Writes the buffered init balance rewrites in one batch, logs each one through ReplaceLogDAO,
     * then clears the buffer that the caller keeps filling. An empty buffer does nothing.
     */
    private static void persistInitBalanceDB(List<Object[]> initBalanceRepairBuff) {
        if (!initBalanceRepairBuff.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"), "update T_GL_INITBALANCE set fassgrpid = ? where fid = ? and fassgrpid = ?;",
                    initBalanceRepairBuff
            );
            ReplaceLogDAO.insert(
                    initBalanceRepairBuff.stream().map(
                            x -> {
                                LOG.info("replace initbalance: fid: {}, fassigrpid: {}", x[2], x[0]);
                                // Buffer entries are replace id, fid, remove id, so indexes 1, 2
                                // and 0 give the log the same key, remove id, replace id order as
                                // the other-bill logs.
                                return new AssistReplaceLogVO("T_GL_INITBALANCE", "fassgrpid", (long) x[1],
                                        (long) x[2], (long) x[0]
                                );
                            }
                    ).collect(Collectors.toList())
            );
            initBalanceRepairBuff.clear();
        }
    }

    /**
     * Writes each voucher entry buffer as its own batch, one per column, then logs each rewrite
     * and clears that buffer. The old value in each where clause limits the update to entries that
     * still hold the remove id.
     */
    private static void persistVoucherDB(List<Object[]> voucherRepairBuff, List<Object[]> cashflowRepairBuff) {
        if (!voucherRepairBuff.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"), "update t_gl_voucherentry set fassgrpid = ? where fentryid = ? and fassgrpid = ?;",
                    voucherRepairBuff
            );
            ReplaceLogDAO.insert(
                    voucherRepairBuff.stream().map(
                            x -> {

                                LOG.info("replace voucher: entry id: {}, fassigrpid: {}", x[2], x[0]);
                                return new AssistReplaceLogVO("gl_voucherentry", "fassgrpid", (long) x[1], (long) x[2], (long) x[0]);
                            }
                    ).collect(Collectors.toList())
            );
            voucherRepairBuff.clear();
        }
        if (!cashflowRepairBuff.isEmpty()) {
            DB.executeBatch(DBRoute.of("fi"),
                    "update t_gl_voucherentry set fmaincfassgrpid = ? where fentryid = ? and fmaincfassgrpid = ?;",
                    cashflowRepairBuff
            );
            ReplaceLogDAO.insert(
                    cashflowRepairBuff.stream().map(
                            x -> {
                                LOG.info("replace voucher: entry id: {}, fmaincfassgrpid: {}", x[2], x[0]);
                                return new AssistReplaceLogVO("gl_voucherentry", "fmaincfassgrpid", (long) x[1],
                                        (long) x[2], (long) x[0]
                                );
                            }
                    ).collect(Collectors.toList())
            );
            cashflowRepairBuff.clear();
        }
    }

    /**
     * Holds the period range and replace ids for one org and book type, built by
     * groupEffectiveScope. Equality and hashing use only org and book type, not periods or ids.
     */
    static class BookScope {
        private long orgId;
        private long bookTypeId;
        /**
         * 0 means unset; groupEffectiveScope replaces it with the first nonzero period it sees.
         */
        private long startPeriod = 0;
        private long endPeriod = 0;
        private Set<Long> assistIds = new HashSet<>(8);

        public BookScope(long orgId, long bookTypeId) {
            this.orgId = orgId;
            this.bookTypeId = bookTypeId;
        }

        public long getStartPeriod() {
            return startPeriod;
        }

        public void setStartPeriod(long startPeriod) {
            this.startPeriod = startPeriod;
        }

        public long getEndPeriod() {
            return endPeriod;
        }

        public void setEndPeriod(long endPeriod) {
            this.endPeriod = endPeriod;
        }

        /**
         * Ignores null or empty input; duplicate ids merge in the set.
         */
        public void addAll(Collection<Long> ids) {
            if (null == ids || ids.isEmpty()) {
                return;
            }
            assistIds.addAll(ids);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BookScope bookScope = (BookScope) o;
            return orgId == bookScope.orgId && bookTypeId == bookScope.bookTypeId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, bookTypeId);
        }

        @Override
        public String toString() {
            return "BookScope{" +
                    "orgId=" + orgId +
                    ", bookTypeId=" + bookTypeId +
                    ", startPeriod=" + startPeriod +
                    ", endPeriod=" + endPeriod +
                    ", assistIds=" + assistIds +
                    '}';
        }
    }

}
