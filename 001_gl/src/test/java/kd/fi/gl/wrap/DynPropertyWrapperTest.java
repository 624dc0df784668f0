/*
 * Checks DynPropertyWrapper on a saved account with id 36001 and master 36000. Its index of a
 * property equals that property's ordinal in the object's type, and it reads values by name. An
 * unknown name gives -1 as index but a KDBizException on read.
 */
package kd.fi.gl.wrap;

import static kd.fi.gl.GLTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Fast property reads: property values of an account object by name and index.
 */
class DynPropertyWrapperTest {

    @Test
    void accountPropertiesByNameAndIndex() {
        account(36001L, 36000L, 36L, 36L, BEGIN, END);
        DynamicObject account = BusinessDataServiceHelper.loadSingle(36001L, "bd_accountview");
        DynPropertyWrapper wrapper = new DynPropertyWrapper(account);
        assertEquals(account.getDynamicObjectType().getProperty("masterid").getOrdinal(), wrapper.getPropertyIndex("masterid"));
        assertEquals(36000L, wrapper.getValueByPropertyName("masterid"));
        assertEquals("acct36000", wrapper.getValueByPropertyName("number"));
        // The wrapper is expected to keep returning the number read before this change.
        account.set("number", "changed");
        assertEquals("acct36000", wrapper.getValueByPropertyName("number"));
        assertEquals(-1, wrapper.getPropertyIndex("nope"));
        assertThrows(KDBizException.class, () -> wrapper.getValueByPropertyName("nope"));
    }
}
