/*
 * Checks that UploadType.getName maps each declared type's numeric id back to its constant name,
 * and returns "UNKNOWN" for an id with no declared type.
 */
package com.obsatro.ws;

import com.google.common.primitives.UnsignedInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UploadTypeTest {

    @Test
    public void eachDeclaredUploadTypeIsNamedByItsId() {
        for (UploadType type : UploadType.values()) {
            assertEquals(type.name(), UploadType.getName(UnsignedInteger.valueOf(type.intValue())));
        }
        // The test expects id 1 not to belong to any declared type.
        assertEquals("UNKNOWN", UploadType.getName(UnsignedInteger.valueOf(1)));
    }
}
