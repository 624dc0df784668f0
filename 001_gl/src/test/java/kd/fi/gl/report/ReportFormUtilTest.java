/*
 * Checks two ReportFormUtil helpers: account-level combo items built from an account table's max
 * level and level pattern, and the account tables in force for a list of orgs at an end period,
 * worked out from each org's book and its book versions.
 */
package kd.fi.gl.report;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboItem;

/**
 * Account-level combo items and the account tables in force per org. Org 28 switched from table 28001 to
 * 28002 in 2028-04 and to 28003 in 2028-08; org 28500 never switched and keeps 28009 on its book.
 */
class ReportFormUtilTest {

    /**
     * Renders each item as value:caption so lists compare as strings.
     */
    static List<String> values(List<ComboItem> items) {
        return items.stream().map(i -> i.getValue() + ":" + i.getCaption().getLocaleValue()).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void accountLevelsAndTablesInForce() {
        save(obj("bd_accounttable", 28001L, "number", "t28001", "maxlevel", 3, "accountlevel", "4-2-2-2"));
        save(obj("bd_accounttable", 28002L, "number", "t28002", "maxlevel", 0, "accountlevel", "4"));
        // Table 28001 has max level 3 and yields three items with default 1; createAcctLevel below
        // yields four, as many as the parts of 4-2-2-2.
        Map<String, Object> levels = ReportFormUtil.createAccountLevel(28001L);
        assertEquals(List.of("1:1", "2:2", "3:3"), values((List<ComboItem>) levels.get("levelList")));
        assertEquals("1", ((ComboItem) levels.get("defaultItem")).getValue());
        // A max level of 0 yields null, not an empty map.
        assertNull(ReportFormUtil.createAccountLevel(28002L));
        assertEquals(List.of("1:1", "2:2", "3:3", "4:4"), values(ReportFormUtil.createAcctLevel(28001L)));

        book(28L, 28003L, 2028009L);
        book(28500L, 28009L, 2028009L);
        // Org 28 switches at 2028004 and 2028008: 2028002 is before both and gives old table
        // 28001, 2028006 falls between and gives 28002, 2028010 gives the book's 28003; org 28500
        // has no version and gets its book's 28009 in each case.
        save(obj("gl_book_version", 28001L, "org", 28L, "booktype", BOOKTYPE, "enableperiod", 2028004L, "oldaccttab", 28001L, "accounttable", 28002L));
        save(obj("gl_book_version", 28002L, "org", 28L, "booktype", BOOKTYPE, "enableperiod", 2028008L, "oldaccttab", 28002L, "accounttable", 28003L));
        assertEquals(Set.of(28001L, 28009L), tables(2028002L));
        assertEquals(Set.of(28002L, 28009L), tables(2028006L));
        assertEquals(Set.of(28003L, 28009L), tables(2028010L));
        assertEquals(List.of(28009L), ReportFormUtil.getVerAcctTable(new ArrayList<>(List.of(28500L)), BOOKTYPE, 2028006L));
    }

    static Set<Long> tables(long endPeriod) {
        return new HashSet<>(ReportFormUtil.getVerAcctTable(new ArrayList<>(List.of(28L, 28500L)), BOOKTYPE, endPeriod));
    }
}
