/*
 * Sets up one master account with two versions split at 2026-07-01, plus two single-version
 * accounts. It adds records and open items on both sides of that date and one write-off log. The
 * tests check that IReciprocalService queries pick the version in force at the asked period. One
 * end-init state has ended, one has not, and NEW has none, which drives the end-init queries. The
 * service is fetched once and shared by all tests.
 */
package kd.fi.gl.business.service.reciprocal;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.vo.AcccuQueryParam;
import kd.fi.gl.reciprocal.vo.AcccuSegParam;

/**
 * Reciprocal data across account versions, end-init status, accounts still to end init.
 * Account 2001 has an old version 2002 (until 2026-07-01, one assist type) and the current
 * version 2001 (from then on, two assist types), so the two versions form two segments.
 */
class ReciprocalServiceImplTest {

    static final long ORG = 200L, TABLE = 20L, MASTER = 2001L, OLD = 2002L, OPEN = 2101L, NEW = 2201L;
    /**
     * July 1 is the first day of period 2026007, so the old version covers periods up to 2026006.
     */
    static final Date SWITCH = date(2026, 7, 1);
    static final IReciprocalService service = GLServiceFactory.getService(IReciprocalService.class);

    @BeforeAll
    static void putBook() {
        periods(2026);
        book(ORG, TABLE, 2026003L);
        account(OLD, MASTER, ORG, TABLE, BEGIN, SWITCH, 61L);
        account(MASTER, MASTER, ORG, TABLE, SWITCH, END, 61L, 62L);
        account(OPEN, OPEN, ORG, TABLE, BEGIN, END, 61L);
        account(NEW, NEW, ORG, TABLE, BEGIN, END, 61L);
        // Only the old version has ended init. OPEN has a state that has not ended, while NEW and
        // the current version 2001 have no state at all.
        initState(2301L, ORG, TABLE, OLD, true, 2026001L);
        initState(2302L, ORG, TABLE, OPEN, false, 2026001L);
        // Periods 2 and 5 fall in the old version's segment and period 8 in the current one.
        record("gl_acccurrent", 2401L, ORG, TABLE, MASTER, 2026002L, date(2026, 2, 5), 100);
        record("gl_acccurrent", 2402L, ORG, TABLE, MASTER, 2026005L, date(2026, 5, 5), 200);
        record("gl_acccurrent", 2403L, ORG, TABLE, MASTER, 2026008L, date(2026, 8, 5), 300);
        // Both open items are in period 6, but one is booked on 06-30 and the other on 07-02,
        // after the old version ends.
        record("gl_unacccurrent", 2501L, ORG, TABLE, MASTER, 2026006L, date(2026, 6, 30), 10);
        record("gl_unacccurrent", 2502L, ORG, TABLE, MASTER, 2026006L, date(2026, 7, 2), 20);
        save(obj("gl_reciprocal_log", 2601L, "org", ORG, "booktype", BOOKTYPE, "account", MASTER, "period", 2026005L,
                "currency", CNY, "buyerentry", 2401L, "writeoffentry", 2402L));
    }

    static AcccuQueryParam param(long periodId) {
        return new AcccuQueryParam().setOrgId(ORG).setAccountTableId(TABLE)
                .setAccountMIdList(Collections.singleton(MASTER)).setPeriodId(periodId);
    }

    static List<QFilter> orgFilter() {
        return Collections.singletonList(new QFilter("org", "=", ORG));
    }

    @Test
    void recordsFollowTheVersionInForceAtThePeriod() {
        // Period 2026003 lies in the old segment, so only the records of periods 2 and 5 come
        // back.
        assertEquals(Arrays.asList(2401L, 2402L), ids(service.queryAcccuDataSet("t", param(2026003L), orgFilter(),
                "id, amount", "id asc"), "id"));
        assertEquals(Collections.singletonList(2403L), ids(service.queryAcccuDataSet("t", param(2026009L), orgFilter(),
                "id, amount", "id"), "id"));
        // The log of period 5 belongs to the old segment and is found only there.
        assertEquals(Collections.singletonList(2601L), ids(service.queryReciLogDataSet("t", orgFilter(), param(2026003L),
                "id", null), "id"));
        assertTrue(ids(service.queryReciLogDataSet("t", orgFilter(), param(2026009L), "id", null), "id").isEmpty());
    }

    @Test
    void versionSegmentsBoundPeriodsAndDates() {
        // The old segment has no lower bound (0) and ends at 2026006; the current one starts at
        // 2026007 with no upper bound (0).
        List<AcccuSegParam> old = service.getAcccuQueryParams(ORG, TABLE, Collections.singleton(MASTER), 2026003L);
        assertEquals(1, old.size());
        assertEquals(0L, old.get(0).getStartPeriodId());
        assertEquals(2026006L, old.get(0).getEndPeriodId());
        assertEquals(Collections.singleton(MASTER), old.get(0).getAcctMasterIds());
        List<AcccuSegParam> current = service.getAcccuQueryParams(ORG, TABLE, Collections.singleton(MASTER), 2026009L);
        assertEquals(2026007L, current.get(0).getStartPeriodId());
        assertEquals(0L, current.get(0).getEndPeriodId());
        // open items are also bounded by booked date: the one booked after the segment end is left out
        assertEquals(Collections.singletonList(2501L), ids(service.queryUnAcccuDataSet("t", param(2026003L), orgFilter(),
                "id", "id"), "id"));
        // An unknown org with no masters is expected to throw.
        assertThrows(KDBizException.class, () -> service.getAcccuQueryParams(999L, Collections.emptySet()));
    }

    @Test
    void endInitStatusAndFilters() {
        // At 2026003 the old version, which has ended init, answers for master 2001.
        try (DataSet ds = service.queryCurEndInitDataSet(Collections.singleton(ORG), Collections.singleton(BOOKTYPE),
                TABLE, 2026003L, null)) {
            Row row = ds.next();
            assertEquals(MASTER, row.getLong("masterid"));
            assertEquals(OLD, row.getLong("account"));
            assertFalse(ds.hasNext());
        }
        // at 2026-09 the current version is in force and it has not ended init
        assertFalse(service.queryCurEndInitDataSet("t", ORG, BOOKTYPE, TABLE, 2026009L, Collections.singleton(MASTER),
                "id", null).hasNext());
        // The filter is compared as text with a masterid-in filter on the master.
        assertEquals(new QFilter("masterid", "in", Collections.singleton(MASTER)).toString(),
                service.getEndInitAcctMIdFilter(Collections.singleton(ORG), Collections.singleton(BOOKTYPE), TABLE,
                        2026003L, null).toString());
        assertTrue(service.existsEndInitState(ORG, BOOKTYPE, OLD));
        assertFalse(service.existsEndInitState(ORG, BOOKTYPE, OPEN));
        // OPEN's state has not ended, so only OLD counts.
        assertEquals(Collections.singleton(OLD), service.getAllInitAcctIds(ORG, BOOKTYPE, TABLE));
        assertEquals(Collections.singleton(MASTER), service.queryVersionAcctIds(ORG, MASTER));
        // An account with no version rows throws.
        assertThrows(KDBizException.class, () -> service.queryVersionAcctIds(ORG, 9999L));
        List<QFilter> periodFilter = service.getReciPeriodFilter(ORG, 2026009L, MASTER, TABLE);
        // At 2026009 the first filter bounds periods from the current segment's start.
        assertEquals(new QFilter("period", ">=", 2026007L).toString(), periodFilter.get(0).toString());
        // Four entries are expected, as many as the account rows set up.
        assertEquals(4, service.queryAccountVersionInfos(ORG, TABLE, 2026003L, null).size());
    }

    @Test
    void accountsStillToEndInit() {
        Set<Long> masters = null;
        try (DataSet ds = service.queryNeedEndInitByBookInfo(AccSysUtil.getBookFromAccSys(ORG, BOOKTYPE), TABLE,
                masters, false)) {
            // OPEN is listed with its own state, which has not ended init.
            Row open = ds.next();
            assertEquals(OPEN, open.getLong("id"));
            assertEquals(OPEN, open.getLong("accountid"));
            assertFalse(open.getBoolean("isendinit"));
            // NEW has no state row, so its accountid comes back null; master 2001 is not listed.
            Row fresh = ds.next();
            assertEquals(NEW, fresh.getLong("id"));
            assertNull(fresh.get("accountid"));
            assertFalse(ds.hasNext());
        }
        // No account table references exist for this book.
        assertTrue(service.queryAccountTableRefIds(ORG, BOOKTYPE, TABLE, null).isEmpty());
    }
}
