/*
 * Entry points for scheme write-off outside the ordered engine. One method runs the real first-in
 * first-out write-off. The other builds a trial aging summary: each BALANCE scheme runs the FIFO
 * balance-deduction simulation once per child org that has a book and per account, and all other
 * schemes are passed together to one ReciprocalSimulateEngine. Every partial DataSet is unioned
 * into one result.
 */
package kd.fi.gl.reciprocal.simulate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.reciprocal.baldeduct.FiFoSimulateParam;
import kd.fi.gl.business.vo.reciprocal.AccountFlexVO;
import kd.fi.gl.business.vo.reciprocal.AgeRangeVO;
import kd.fi.gl.enums.WriteOffMode;
import kd.fi.gl.interfaces.service.reciprocal.IFifoSimulateService;
import kd.fi.gl.reciprocal.FifoAutoWriteOffService;
import kd.fi.gl.reciprocal.ReciprocalContext;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;

/**
 * Runs write-off by scheme outside the ordered engine.
 */
public class WriteOff {

    /**
     * Eagerly created and holding no fields, so the instance can be shared by all callers.
     */
    private static final WriteOff INSTANCE = new WriteOff();

    public static WriteOff getWriteOffInstance() {
        return INSTANCE;
    }

    /**
     * BALANCE mode: writes off the scheme's open records first-in first-out, the current user
     * being the writer.
     */
    public void schemeAutoWriteOff(ReciprocalScheme scheme) {
        // The non-simulation context (flag false) records the current user as the one who wrote
        // off.
        ReciprocalContext ctx = new ReciprocalContext(scheme, null, RequestContext.get().getCurrUserId(), false);
        new FifoAutoWriteOffService(ctx).autoWriteOff();
    }

    /**
     * Trial write-off of the schemes at their booked date, aged into their ranges (the
     * AgingSumarryResult layout, rows of all schemes together): BALANCE schemes by FIFO balance
     * deduction per child org with a book and account, the others by the ordered simulation.
     */
    public DataSet schemeSimulateWriteOffSummary(List<ReciprocalScheme> schemes) {
        // Stays null until the first partial result, so the first DataSet is taken as it is and
        // later ones are unioned into it.
        DataSet result = null;
        List<ReciprocalScheme> orderSchemes = new ArrayList<>();
        IFifoSimulateService fifo = GLServiceFactory.getService(IFifoSimulateService.class);
        for (ReciprocalScheme scheme : schemes) {
            // Non-BALANCE schemes are set aside so that one ordered-simulation call handles them
            // all after the loop.
            if (scheme.getWriteOffMode() != WriteOffMode.BALANCE) {
                orderSchemes.add(scheme);
                continue;
            }
            List<AccountFlexVO> flexProps = new ArrayList<>();
            scheme.getAssistVOMap().forEach((k, v) -> flexProps.add(new AccountFlexVO(k, v.getAssValue())));
            List<AgeRangeVO> ranges = AgeRangeVO.convert(scheme.getOverDueRangeMap(), scheme.getUnDueRangeMap());
            // A booked date with no matching period gives period id 0 in the parameter below.
            DynamicObject period = GLUtil.getPeriodByDate(scheme.getBookedDate(), scheme.getPeriodType());
            for (Long org : scheme.getChildOrgs()) {
                // A child org with no book of the scheme's book type adds no rows.
                if (AccSysUtil.getBookFromAccSys(org, scheme.getBookType()) == null) {
                    continue;
                }
                for (Long account : scheme.getAccountList()) {
                    // The account's debit/credit side is read from its version in the scheme's
                    // account table.
                    DynamicObject acct = QueryServiceHelper.queryOne("bd_accountview", "dc", new QFilter[] {
                        new QFilter("masterid", "=", account), new QFilter("accounttable", "=", scheme.getAccountTableId())});
                    // The side is 1 only when dc is "1"; any other value, or no account found,
                    // gives -1.
                    FiFoSimulateParam param = new FiFoSimulateParam().setOrgId(org).setBookTypeId(scheme.getBookType())
                            .setAcctTableId(scheme.getAccountTableId()).setAccountId(account)
                            .setAcctDc(acct != null && "1".equals(acct.getString("dc")) ? 1 : -1)
                            .setBookedDate(scheme.getBookedDate()).setExpiredate(scheme.getExpiredate())
                            .setShowByExpireDate(scheme.isShowByExpireDate()).setCurrencyIds(new HashSet<>(scheme.getCurrencyList()))
                            .setSynCurrency(scheme.isSynCurrency()).setQueryEndPeriodId(period == null ? 0L : period.getLong("id"));
                    DataSet ds = fifo.executeSimulateSumResult(param, flexProps, ranges);
                    result = result == null ? ds : result.union(ds);
                }
            }
        }
        if (!orderSchemes.isEmpty()) {
            DataSet ds = new ReciprocalSimulateEngine(orderSchemes).orderWriteOff();
            result = result == null ? ds : result.union(ds);
        }
        // When no scheme produced rows (for example an empty list, or no org with a book), an
        // empty DataSet is returned instead of null.
        return result == null ? DataSetHelper.createEmptyDataSet() : result;
    }
}
