/*
 * Seeds balances of one account across several periods and checks which periods PeriodService
 * reports before an init period. It also checks a period's end date and the real-time write-off
 * parameter as read through BillParamService.
 */
package kd.fi.gl.business.service;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.gl.business.service.common.BillParamService;

/**
 * Period helpers and the real-time write-off switch.
 */
class PeriodServiceTest {

    @Test
    void periodsWithBalanceBeforeTheInitPeriod() {
        periods(2025);
        periods(2026);
        long org = 300L, account = 3001L;
        // Balance ids are period * 10 + 3, for example 20260013 for 2026001, so they do not clash.
        for (long period : new long[] {2025012L, 2026001L, 2026002L, 2026004L, 2026006L}) {
            save(obj("gl_balance", period * 10 + 3, "org", org, "booktype", BOOKTYPE, "account", account, "period", period,
                    "currency", CNY));
        }
        // from the start of the init period's year, before the init period
        assertEquals(new java.util.TreeSet<>(Arrays.asList(2026001L, 2026002L, 2026004L)),
                new java.util.TreeSet<>(PeriodService.getAvailablePeriodIds(org, BOOKTYPE, 0L, 2026005L, account)));
        // A start period of 2026002 also cuts off 2026001.
        assertEquals(Arrays.asList(2026002L, 2026004L),
                PeriodService.getAvailablePeriodIds(org, BOOKTYPE, 2026002L, 2026005L, account));
        // February 2026 is not a leap month, so the period ends on the 28th.
        assertEquals(date(2026, 2, 28), PeriodService.getEndDate(2026002L));
    }

    @Test
    void realTimeWriteOffSwitch() {
        assertFalse(BillParamService.isEnableRealTimeWriteOff());
        save(obj("gl_bill_param", 1L, "appid", "83bfebc8000017ac", "paramkey", "fi.gl.realtimeWriteOff.enable",
                "paramvalue", "true"));
        // The finally block sets the parameter back to false, so later tests that read the same
        // row start from off.
        try {
            assertTrue(BillParamService.isEnableRealTimeWriteOff());
        } finally {
            save(obj("gl_bill_param", 1L, "appid", "83bfebc8000017ac", "paramkey", "fi.gl.realtimeWriteOff.enable",
                    "paramvalue", "false"));
        }
    }
}
