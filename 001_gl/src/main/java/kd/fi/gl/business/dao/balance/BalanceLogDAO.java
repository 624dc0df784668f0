package kd.fi.gl.business.dao.balance;

import java.util.Arrays;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Access to the balance change log (gl_balance_log).
 */
public class BalanceLogDAO {

    /** Marks the log rows of the accounts of the org, book type and account table as calculated into the open items. */
    public static void updateAcccalculated(long orgId, long bookTypeId, long acctTableId, Set<Long> acctMasterIds) {
        SqlBuilder sql = new SqlBuilder();
        // faccountid is matched against account master ids here, not version ids.
        sql.append("update t_gl_balance_log set facccalculated = '1' where forgid = ?", orgId)
                .append(" and fbooktypeid = ?", bookTypeId)
                .append(" and faccounttableid = ?", acctTableId)
                .appendIn(" and faccountid", acctMasterIds);
        DB.execute(DBRoute.of("fi"), sql);
    }

    /** Marks the log rows as calculated into the open items. */
    public static void updateAcccalculated(Long[] balLogIds) {
        SqlBuilder sql = new SqlBuilder();
        // "1 = 1" lets the IN clause be appended with a leading " and".
        sql.append("update t_gl_balance_log set facccalculated = '1' where 1 = 1")
                .appendIn(" and fid", Arrays.asList(balLogIds));
        DB.execute(DBRoute.of("fi"), sql);
    }
}
