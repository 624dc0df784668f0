/*
 * Checks how CashFlowQueryParam turns a report filter into orgs, period ids, assist-group ids and
 * cash-flow item ids. putData seeds the 2029 periods, a book for org 29, a child org 29001 in view
 * 29, two assist types, three assist groups and six cash-flow items. param builds the filter, once
 * by date and once by period, and the test reads each result back. Every expected set is fixed by
 * that seed data, so changing an id, type list or end date in putData changes the assertions.
 */
package kd.fi.gl.report;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.gl.util.FlexUtils;

/**
 * Cash-flow report parameters. Org 29 has child org 29001 in org view 29; assist types f29001 and f29002.
 */
class CashFlowQueryParamTest {

    /**
     * Ids of the groups that the assertions expect back; the group holding only f29001 is also
     * saved but is left out of every expected set.
     */
    static Long hgA, hgC;

    /**
     * Saves one flex combination and returns its id, looked up in the returned map by the same
     * values map that was saved.
     */
    static Long assgrp(Map<String, Object> values) {
        return FlexUtils.batchSaveFlexData(List.of(values), false).get(values);
    }

    /**
     * Saves an assist cash-flow item whose masterid equals its id and whose number equals its long
     * number, created and used by one org, valid from BEGIN to end, with one assist entry per
     * given type.
     */
    static void item(long id, long org, String longNumber, boolean leaf, Date end, long... types) {
        DynamicObject item = obj("gl_cashflowitem", id, "masterid", id, "number", longNumber, "longnumber", longNumber,
                "createorg", org, "useorg", org, "isleaf", leaf, "isassist", true, "startdate", BEGIN, "enddate", end);
        for (long type : types) {
            item.getDynamicObjectCollection("assistentry").addNew().set("asstypeid", type);
        }
        save(item);
    }

    @BeforeAll
    static void putData() {
        periods(2029);
        book(29L, 29001L, 2029003L);
        save(obj("bos_org", 29001L, "number", "org29001"));
        save(obj("bos_org_structure", 29001L, "view", 29L, "org", 29001L, "parent", 29L));
        save(obj("bd_asstacttype", 29001L, "number", "t29001", "flexfield", "f29001"));
        save(obj("bd_asstacttype", 29002L, "number", "t29002", "flexfield", "f29002"));
        hgA = assgrp(Map.of("f29001", 29101L, "f29002", 29201L));
        assgrp(Map.of("f29001", 29101L));
        hgC = assgrp(Map.of("f29001", 29102L, "f29002", 29201L));
        // CF01 is a leaf of org 29 with both types and is valid through April, so it is the one
        // item the date query expects.
        item(29301L, 29L, "CF01", true, END, 29001L, 29002L);
        // CF02 carries only f29001 and appears in no expected set.
        item(29302L, 29L, "CF02", true, END, 29001L);
        // CF03 ends on March 15, before the date query's end of April 15 but after the end of
        // period 2029002, so only the period query includes it.
        item(29303L, 29L, "CF03", true, date(2029, 3, 15), 29001L, 29002L);
        // CF06 is not a leaf and appears in no expected set.
        item(29306L, 29L, "CF06", false, END, 29001L, 29002L);
        // CF01.01 of child org 29001 sits below CF01 by long number and joins getCashflowItems;
        // CF05 of the same org has no such parent and is left out.
        item(29304L, 29001L, "CF01.01", true, END, 29001L, 29002L);
        item(29305L, 29001L, "CF05", true, END, 29001L, 29002L);
    }

    /**
     * Filter for org 29 in view 29 with periods 2029002 to 2029003 and dates 15 January to 15
     * April; byPeriod picks which pair the getters use, and f29001 gets the given values while
     * f29002 gets none.
     */
    static CashFlowQueryParam param(boolean byPeriod, Set<Long> f29001Values) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", 29L);
        filter.addFilterItem("orgview", 29L);
        filter.addFilterItem("booktype", BOOKTYPE);
        filter.addFilterItem("startperiod", 2029002L);
        filter.addFilterItem("endperiod", 2029003L);
        filter.addFilterItem("startdate", date(2029, 1, 15));
        filter.addFilterItem("enddate", date(2029, 4, 15));
        filter.addFilterItem("isquerybyperiod", byPeriod);
        filter.addFilterItem("showassist", true);
        filter.getFlexFilterItems().add(new FilterItemInfo("f29001", f29001Values));
        filter.getFlexFilterItems().add(new FilterItemInfo("f29002", new HashSet<Long>()));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return new CashFlowQueryParam(filter, "gl_rpt_cashflow", param);
    }

    @Test
    void periodsAssistGroupsAndItemsFromTheFilter() {
        CashFlowQueryParam byDate = param(false, Set.of(29101L));
        assertEquals(List.of(29L, 29001L), byDate.getOrgs());
        // By date the ids follow the months of the dates: 15 January gives 2029001 and 15 April
        // gives 2029004, not the filter's 2029002 and 2029003.
        assertEquals(2029001L, byDate.getPeriodIdByQueryType());
        assertEquals(2029004L, byDate.getPeriodEndIdByQueryType());
        // groups holding value 29101 of f29001 and any value of f29002
        assertEquals(Set.of(hgA), byDate.getAssgrpIds());
        // leaf assist items of the org carrying both types, valid at the end of April
        assertEquals(Set.of(29301L), byDate.getCashFlowItemIdsByAssistType());
        // the org's items and, below them by long number, its child orgs' items
        assertEquals(Set.of(29301L, 29304L), byDate.getCashflowItems());

        // by period the start period is the end too (item 29303 ends on March 15); no values chosen: every group
        // with both types, and 0 for rows without assist
        CashFlowQueryParam byPeriod = param(true, new HashSet<>());
        assertEquals(2029002L, byPeriod.getPeriodEndIdByQueryType());
        assertEquals(Set.of(29301L, 29303L), byPeriod.getCashFlowItemIdsByAssistType());
        assertEquals(Set.of(0L, hgA, hgC), byPeriod.getAssgrpIds());
    }
}
