/*
 * Tests the aging report's account tree for org 18 at 2024-03-31. The setup saves the months of
 * 2024, a book in March with init ended, account 1122 with four leaves, one enabled scheme, init
 * states for three leaves and balances for three. param builds the filter the report platform
 * would pass, and tree runs AgingTreeLeftRpt and turns each returned TreeNode into its string. The
 * tests vary currency, leaf or tree mode, level, a flex filter and chosen accounts, and one adds a
 * system parameter for full names.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The aging report's account tree for org 18 at 2024-03-31. Receivables 1122 has the
 * reciprocal leaves 112201 (checks customers f18001, balance in CNY), 112202 (balance in currency 2),
 * 112203 (init not ended) and 112204 (no balance). A scheme without accounts covers them all.
 */
class AgingTreeLeftRptTest {

    static final long ORG = 18L, TABLE = 18000L;

    /**
     * Builds an unsaved object from an id and name/value pairs; callers save it when ready.
     */
    static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            object.set((String) values[i], values[i + 1]);
        }
        return object;
    }

    static void save(DynamicObject object) {
        SaveServiceHelper.save(new DynamicObject[] {object});
    }

    static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static void account(long id, String number, String name, String longNumber, boolean leaf) {
        // level is the count of parts in the long number split on _: 1122 gives 1 and 1122_112201
        // gives 2.
        DynamicObject account = obj("bd_accountview", id, "masterid", id, "number", number, "name", name, "longnumber", longNumber,
                "level", longNumber.split("_").length, "accounttable", TABLE, "createorg", ORG, "useorg", ORG, "isleaf", leaf,
                "accheck", true, "dc", "1", "startdate", date(1900, 1, 1), "enddate", date(2999, 12, 31));
        // Only 112201 checks the customer assist type, so it alone survives the f18001 filter in
        // the second test.
        if (id == 18002L) {
            DynamicObject entry = account.getDynamicObjectCollection("checkitementry").addNew();
            entry.set("asstactitem", 18001L);
            entry.set("enaccheck", true);
        }
        save(account);
    }

    @BeforeAll
    static void putData() {
        save(obj("bd_periodtype", 1L, "number", "M"));
        for (int m = 1; m <= 12; m++) {
            LocalDate begin = LocalDate.of(2024, m, 1);
            save(obj("bd_period", 2024000L + m, "periodyear", 2024, "periodnumber", m, "periodtype", 1L, "begindate", date(2024, m, 1),
                    "enddate", Date.from(begin.plusMonths(1).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())));
        }
        save(obj("bos_org", ORG, "number", "org18"));
        // curperiod is March 2024, the month of the booked date the filters use.
        save(obj("gl_accountbook", ORG, "org", ORG, "bookstype", 1L, "accounttable", TABLE, "periodtype", 1L,
                "startperiod", 2024001L, "curperiod", 2024003L, "basecurrency", 1L, "isendinit", true));
        save(obj("bd_asstacttype", 18001L, "number", "customer", "flexfield", "f18001"));
        account(18001L, "1122", "Receivable", "1122", false);
        account(18002L, "112201", "Customer A", "1122_112201", true);
        account(18003L, "112202", "Customer B", "1122_112202", true);
        account(18004L, "112203", "Customer C", "1122_112203", true);
        account(18005L, "112204", "Customer D", "1122_112204", true);
        save(obj("gl_reciprocal_scheme", 18001L, "number", "s18", "accounttable", TABLE, "writeoffmode", "ORDER", "writeoffway", "0",
                "enable", true, "createorg", ORG, "useorg", ORG));
        // 112203 (18004) gets no init state, so it is left out unless it is chosen by hand.
        for (long account : new long[] {18002L, 18003L, 18005L}) {
            save(obj("gl_reci_init_state", account, "org", ORG, "booktype", 1L, "accounttable", TABLE, "account", account,
                    "isendinit", true, "endinitperiod", 2024001L));
        }
        // Balances: 112201 in currency 1 from January, 112202 in currency 2 from February, 112203
        // in currency 1 from February; 112204 has none.
        save(obj("gl_balance", 18002L, "org", ORG, "booktype", 1L, "accounttable", TABLE, "account", 18002L, "currency", 1L,
                "period", 2024001L, "endperiod", 999999999L, "endlocal", BigDecimal.TEN));
        save(obj("gl_balance", 18003L, "org", ORG, "booktype", 1L, "accounttable", TABLE, "account", 18003L, "currency", 2L,
                "period", 2024002L, "endperiod", 999999999L, "endlocal", BigDecimal.TEN));
        save(obj("gl_balance", 18004L, "org", ORG, "booktype", 1L, "accounttable", TABLE, "account", 18004L, "currency", 1L,
                "period", 2024002L, "endperiod", 999999999L, "endlocal", BigDecimal.TEN));
    }

    static ReportQueryParam param(String currency, boolean leaves, int level) {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", ORG);
        filter.addFilterItem("booktype", 1L);
        filter.addFilterItem("accounttable", TABLE);
        filter.addFilterItem("currency", currency);
        // true asks for a flat list of leaves; false asks for the tree down to accountlevel.
        filter.addFilterItem("showleafaccount", leaves);
        filter.addFilterItem("bookeddate", date(2024, 3, 31));
        filter.addFilterItem("accountlevel", level);
        // A null account item means no accounts were chosen; the chosen-accounts case replaces it
        // with a collection.
        filter.addFilterItem("account", null);
        // The org filter goes into the common filters under parentOrg, as a QFilter on org 18.
        filter.getCommFilter().put("parentOrg", new QFilter("org", "=", ORG));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    static List<String> tree(ReportQueryParam param) throws Throwable {
        List<String> nodes = new ArrayList<>();
        for (TreeNode node : new AgingTreeLeftRpt().query(param, null)) {
            nodes.add(node.toString());
        }
        return nodes;
    }

    @Test
    void treeOfEndedAccountsWithBalance() throws Throwable {
        // 1122 is not a leaf, 112203 has no ended init and 112204 has no balance, which leaves
        // 112201 and 112202 under root node 0.
        assertEquals(List.of("null/0 科目 (open)", "0/18002 112201 Customer A (open)", "0/18003 112202 Customer B"),
                tree(param("allcurrency", true, 0)));
    }

    @Test
    void levelsCurrencyAssistAndChosenAccounts() throws Throwable {
        // tree mode: the ancestors of the kept leaves, down to the level asked for
        assertEquals(List.of("null/0 科目 (open)", "0/18001 1122 Receivable (open)"), tree(param("allcurrency", false, 1)));
        assertEquals(List.of("null/0 科目 (open)", "0/18001 1122 Receivable (open)", "0/18002 112201 Customer A", "0/18003 112202 Customer B"),
                tree(param("basecurrency", false, 2)));
        // a currency keeps the accounts with a balance in it
        assertEquals(List.of("null/0 科目 (open)", "0/18003 112202 Customer B (open)"), tree(param("2", true, 0)));
        // an assist filter keeps the accounts checking it
        ReportQueryParam assist = param("allcurrency", true, 0);
        assist.getFilter().getFlexFilterItems().add(new FilterItemInfo("f18001", null));
        assertEquals(List.of("null/0 科目 (open)", "0/18002 112201 Customer A (open)"), tree(assist));
        // chosen accounts are taken as they are, ended init or not
        ReportQueryParam chosen = param("allcurrency", true, 0);
        // The collection is typed by bd_accountview's entity type and holds 112203, whose init has
        // not ended.
        DynamicObjectCollection accounts = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("bd_accountview"), null);
        accounts.add(BusinessDataServiceHelper.loadSingle(18004L, "bd_accountview"));
        chosen.getFilter().addFilterItem("account", accounts);
        assertEquals(List.of("null/0 科目 (open)", "0/18004 112203 Customer C (open)"), tree(chosen));
        // the org's system parameter shows the accounts' full names
        DynamicObject b = BusinessDataServiceHelper.loadSingle(18003L, "bd_accountview");
        // fullname shows only once the org's showacctfullname parameter reads true.
        b.set("fullname", "Receivable_Customer B");
        save(b);
        save(obj("gl_sys_param", 18901L, "org", ORG, "paramkey", "showacctfullname", "paramvalue", "true"));
        // The parameter is deleted in finally so that the first test, which expects short names,
        // is unaffected whichever order the tests run in.
        try {
            assertEquals(List.of("null/0 科目 (open)", "0/18003 112202 Receivable_Customer B (open)"), tree(param("2", true, 0)));
        } finally {
            DeleteServiceHelper.delete("gl_sys_param", new QFilter[] {new QFilter("id", "=", 18901L)});
        }
    }
}
