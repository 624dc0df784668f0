/*
 * Checks AssgrpBatchReplacer: entries are queued with addReplace together with their target flex
 * fields and an assist value in JSON, and flush or finish saves the combinations and writes each
 * id to the entry under the property name plus _id. The test Entry only records what set receives,
 * so assertions read its map and the saved detail rows. putTypes seeds three assist types, two of
 * them sourced from base data, and two customers created by different orgs.
 */
package kd.fi.gl.util.replace;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.fi.gl.business.vo.voucher.IVoucherEntry;

/**
 * Re-deriving assist ids: entries get their assist group re-derived for a target list of flex fields.
 */
class AssgrpBatchReplacerTest {

    /**
     * Keeps every property set on it, so the test can read the ids the replacer writes.
     */
    static class Entry implements IVoucherEntry {
        final Map<String, Object> values = new HashMap<>();

        @Override
        public void set(String propertyName, Object value) {
            values.put(propertyName, value);
        }
    }

    @BeforeAll
    static void putTypes() {
        save(obj("bd_asstacttype", 32001L, "number", "t32a", "flexfield", "f32a", "valuesource", "bd_customer", "valuetype", "1"));
        save(obj("bd_asstacttype", 32002L, "number", "t32b", "flexfield", "f32b", "valuesource", "bd_supplier", "valuetype", "1"));
        save(obj("bd_asstacttype", 32003L, "number", "t32c", "flexfield", "f32c", "valuetype", "3"));
        save(obj("bd_customer", 32011L, "masterid", 32011L, "number", "c32011", "enable", true, "createorg", 32L));
        save(obj("bd_customer", 32013L, "masterid", 32013L, "number", "c32013", "enable", true, "createorg", 999L));
    }

    static String detail(Entry entry, String key) {
        // Lists the detail rows of the combination stored under key, ordered by flex field.
        return rows("select fflexfield, fvalue from t_gl_assist_bd where fid = ? order by fflexfield", entry.values.get(key));
    }

    @Test
    void entriesGetTheAssistGroupOfTheTargetFields() {
        // The default supplier gives 32021 for f32b and nothing for any other field.
        AssgrpBatchReplacer<Entry> replacer = new AssgrpBatchReplacer<>(false, "assgrp", (e, f) -> "f32b".equals(f) ? 32021L : null);
        Entry moved = new Entry(), kept = new Entry();
        // f32d is not a target and is dropped, and f32c has no value, so the stored detail holds
        // f32a and the default for f32b.
        replacer.addReplace(moved, List.of("f32a", "f32b", "f32c"), "{\"f32a\":32011,\"f32d\":\"x\"}");
        // This entry keeps the given id 32999 and is not in the set finish returns.
        replacer.addReplace(kept, List.of("f32a"), "{\"f32a\":32011}", 32999L);
        assertEquals(Set.of(moved), replacer.finish());
        assertEquals("f32a,32011;f32b,32021;", detail(moved, "assgrp_id"));
        assertEquals(32999L, kept.values.get("assgrp_id"));
    }

    @Test
    void defaultsFillOnlyMissingFieldsAndPermissionDropsValues() {
        AssgrpBatchReplacer<Entry> replacer = new AssgrpBatchReplacer<>(false, "maincfassgrp", (e, f) -> 32021L);
        Entry own = new Entry(), filled = new Entry();
        // own has its own f32b, so the default 32021 is not used for it; filled lacks f32b and
        // gets 32021.
        replacer.addReplace(own, List.of("f32a", "f32b"), "{\"f32a\":32011,\"f32b\":32022}");
        replacer.addReplace(filled, List.of("f32a", "f32b"), "{\"f32a\":32011}", 32998L);
        replacer.flush();
        assertEquals("f32a,32011;f32b,32022;", detail(own, "maincfassgrp_id"));
        assertEquals("f32a,32011;f32b,32021;", detail(filled, "maincfassgrp_id"));
        // finish after flush still returns both entries.
        assertEquals(Set.of(own, filled), replacer.finish());

        AssgrpBatchReplacer<Entry> user = new AssgrpBatchReplacer<>(false, "assgrp");
        // With permission filtering for org 32, customer 32013 of org 999 is dropped, leaving only
        // the text field f32c, while 32011 of org 32 stays.
        user.setFilterPermission(32L, BOOKTYPE);
        Entry foreign = new Entry(), visible = new Entry();
        user.addReplace(foreign, List.of("f32a", "f32c"), "{\"f32a\":32013,\"f32c\":\"y32\"}");
        user.addReplace(visible, List.of("f32a"), "{\"f32a\":32011}");
        user.finish();
        assertEquals("{\"f32c\":\"y32\"};", rows("select fvalue from t_gl_assist where fid = ?", foreign.values.get("assgrp_id")));
        assertEquals("f32a,32011;", detail(visible, "assgrp_id"));
    }
}
