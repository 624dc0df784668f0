/*
 * Seeds a customer and a supplier assist type, the cfflexbyacct parameter for org 34, and
 * customers and suppliers that differ in partner, internal company, enable flag and creating org.
 * It then checks which supplier a customer value maps to.
 */
package kd.fi.gl.assistitem;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Account assist values mapped to cash-flow assist values when the system parameter is on.
 */
class AccountItemValueMappingHelperTest {

    static final long ORG = 34L;

    /**
     * Saves a customer or supplier whose master id equals its id; 0L is passed where a merchant
     * has no partner or no internal company.
     */
    static void merchant(String entity, long id, long partner, long company, boolean enable, long org) {
        save(obj(entity, id, "masterid", id, "number", "m" + id, "bizpartner", partner, "internal_company", company,
                "enable", enable, "createorg", org));
    }

    @BeforeAll
    static void putData() {
        save(obj("bd_asstacttype", 34001L, "number", "t34a", "flexfield", "f34a", "valuesource", "bd_customer", "valuetype", "1"));
        save(obj("bd_asstacttype", 34002L, "number", "t34b", "flexfield", "f34b", "valuesource", "bd_supplier", "valuetype", "1"));
        save(obj("gl_sys_param", 34501L, "org", ORG, "paramkey", "cfflexbyacct", "paramvalue", "1, 3"));
        merchant("bd_customer", 34011L, 34300L, 0L, true, ORG);
        merchant("bd_customer", 34012L, 0L, 34400L, true, ORG);
        merchant("bd_supplier", 34018L, 0L, 0L, true, ORG);
        // Suppliers 34019 to 34021 share partner 34300 with customer 34011, but only 34021 is both
        // enabled and created in ORG, so it is the one expected.
        merchant("bd_supplier", 34019L, 34300L, 0L, true, 999L);
        merchant("bd_supplier", 34020L, 34300L, 0L, false, ORG);
        merchant("bd_supplier", 34021L, 34300L, 0L, true, ORG);
        merchant("bd_supplier", 34022L, 0L, 34400L, true, ORG);
    }

    static Map<String, Object> map(long org, Map<String, Object> source, String... targets) {
        return AccountItemValueMappingHelper.getMappingValue(new AssgrpMappingParam(source, Set.of(targets), org));
    }

    @Test
    void accountValuesMapToCashFlowItems() {
        // same item, then the enabled supplier of the use org with the same partner, else with the same internal company
        assertEquals(Map.of("f34a", 34011L, "f34b", 34021L), map(ORG, Map.of("f34a", 34011L), "f34a", "f34b"));
        // Customer 34012 has no partner, so the match goes by internal company 34400, to supplier
        // 34022.
        assertEquals(Map.of("f34b", 34022L), map(ORG, Map.of("f34a", 34012L), "f34b"));
        // Org 35 has no parameter row here, and nothing is mapped, not even the same-type field.
        assertTrue(map(35L, Map.of("f34a", 34011L), "f34a", "f34b").isEmpty());
    }
}
