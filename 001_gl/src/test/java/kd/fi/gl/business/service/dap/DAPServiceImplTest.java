/*
 * Stores four bill-to-voucher relation rows and checks three IDAPService lookups against them.
 * Each result is a map from bill id to its voucher ids.
 */
package kd.fi.gl.business.service.dap;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.dap.IDAPService;

/**
 * Bill-to-voucher relations by voucher ids, by bill type and ids, by bill type and voucher ids.
 */
class DAPServiceImplTest {

    @Test
    void relationsOfVouchersAndBills() {
        Object[][] relations = {{"ar_finarbill", 35101L, 35201L}, {"ar_finarbill", 35102L, 35201L}, {"ap_finapbill", 35103L, 35202L},
                {"ar_finarbill", 35104L, 35203L}};
        for (int i = 0; i < relations.length; i++) {
            save(obj("ai_billtovch_relation", 35001L + i, "billtype", relations[i][0], "billid", relations[i][1],
                    "voucherid", relations[i][2]));
        }
        IDAPService service = GLServiceFactory.getService(IDAPService.class);
        // Looking up by voucher ids leaves out 35104, because its voucher 35203 is not asked for.
        assertEquals(Map.of(35101L, Set.of(35201L), 35102L, Set.of(35201L), 35103L, Set.of(35202L)),
                service.getBillToVchRelationDtoByVchIDSet(Set.of(35201L, 35202L)).getBillToVchMap());
        // Bill 35103 is an ap_finapbill, so only 35102 matches the type.
        assertEquals(Map.of(35102L, Set.of(35201L)),
                service.getBillToVchReDtoByBillTypeAndIds("ar_finarbill", Set.of(35102L, 35103L)).getBillToVchMap());
        // Of the two vouchers, only 35202 belongs to an ap_finapbill bill.
        assertEquals(Map.of(35103L, Set.of(35202L)),
                service.getBillToVchReDtoByBillTypeVchIDSet("ap_finapbill", Set.of(35201L, 35202L)).getBillToVchMap());
    }
}
