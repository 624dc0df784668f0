/*
 * Checks three report settings. It reads each one first at its default, then with a system
 * property set under its key, and clears the properties afterwards.
 */
package kd.fi.gl.configuration;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Report settings read under their keys, converted to the type of their default.
 */
class ReportConfigurationTest {

    @Test
    void settingsWithDefaults() {
        String rows = "fi.gl.report.subsidiary.rowSizePerBatch", query = "fi.gl.balance.enableacctbalquery",
                trace = "fi.gl.report.accbal.traceaction";
        assertEquals(1, ReportConfiguration.SUBSIDIARY_ROW_SIZE_PER_BATCH.getValue());
        assertFalse(ReportConfiguration.ENABLE_ACC_BAL_QUERY.getValue());
        assertEquals("", ReportConfiguration.ACCBAL_TRACE_ACTION.getValue());
        try {
            // The surrounding spaces are trimmed, so the value reads as the integer 500.
            System.setProperty(rows, " 500 ");
            // The upper-case "TRUE" is read as true.
            System.setProperty(query, "TRUE");
            System.setProperty(trace, "balance");
            assertEquals(500, ReportConfiguration.SUBSIDIARY_ROW_SIZE_PER_BATCH.getValue());
            assertTrue(ReportConfiguration.ENABLE_ACC_BAL_QUERY.getValue());
            assertEquals("balance", ReportConfiguration.ACCBAL_TRACE_ACTION.getValue());
        } finally {
            // Clearing in finally restores the defaults for later tests, even if an assertion
            // fails.
            System.clearProperty(rows);
            System.clearProperty(query);
            System.clearProperty(trace);
        }
    }
}
