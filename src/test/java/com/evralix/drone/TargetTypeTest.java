/*
 * Checks that TargetType.get maps key 0 to TOWER and key 11 to HIVE, and gives null for key 12.
 */
package com.evralix.drone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TargetTypeTest {

    @Test
    public void getFindsTheTypeByKey() {
        assertEquals(TargetType.TOWER, TargetType.get(0));
        assertEquals(TargetType.HIVE, TargetType.get(11));
        assertNull(TargetType.get(12));
    }
}
