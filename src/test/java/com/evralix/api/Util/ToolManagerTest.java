/*
 * Tests ToolManager's static helpers: limits read from an answer frame, a DroneException built
 * from the self-check fields of GlobalVariable, time formatting and distance conversion. The
 * exception test writes that shared static state, so it sets planType back to null when it
 * finishes.
 */
package com.evralix.api.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evralix.drone.DroneException;
import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;

import org.junit.Test;

public class ToolManagerTest {

    @Test
    public void limitsAreReadFromTheAnswer() {
        GduFrame frame = new GduFrame();
        // height 12345 at offset 1, distance 50099 at offset 5, low byte first
        frame.frame_content = new byte[]{0, 0x39, 0x30, 0, 0, (byte) 0xB3, (byte) 0xC3, 0, 0};
        // Type 0x01 reads the offset-5 value and type 0x02 the offset-1 value, each divided by 100
        // with the remainder dropped: 50099 gives 500 and 12345 gives 123.
        assertEquals(500, ToolManager.getLimitHeightOrDistance((byte) 0, frame, 0x01));
        assertEquals(123, ToolManager.getLimitHeightOrDistance((byte) 0, frame, 0x02));
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 0, frame, 0x03));
        // A nonzero first argument gives -1, just as an unknown type does.
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 1, frame, 0x01));
        // The array form returns {offset-1, offset-5}, and {0, 0} wherever the single reads fail.
        assertArrayEquals(new int[]{123, 500}, ToolManager.getLimitHeightOrDistance((byte) 0, frame));
        assertArrayEquals(new int[]{0, 0}, ToolManager.getLimitHeightOrDistance((byte) 1, frame));
        frame.frame_content = new byte[]{0, 0x39, 0x30, 0, 0, (byte) 0xB3};
        // Once the offset-5 value is cut short, even the offset-1 value is not read, although all
        // its bytes are present.
        assertEquals(-1, ToolManager.getLimitHeightOrDistance((byte) 0, frame, 0x02));
        assertArrayEquals(new int[]{0, 0}, ToolManager.getLimitHeightOrDistance((byte) 0, frame));
    }

    @Test
    public void droneExceptionFollowsSelfCheckBitsAndPlanType() {
        // Bits 6, 7 and 23 of CheckSelfResult, bits 0 and 2 of CheckSelfResult_C, and HolderIsErr
        // 0x02 must together raise all seven flags asserted true.
        GlobalVariable.CheckSelfResult = 1 << 6 | 1 << 7 | 1 << 23;
        GlobalVariable.CheckSelfResult_C = 0b101;
        GlobalVariable.HolderIsErr = 0x02;
        GlobalVariable.planType = null;
        DroneException exception = ToolManager.getDroneException();
        assertTrue(exception.MAGNETOMETER_EXCEPTION);
        assertTrue(exception.isEnvironmentAbnormal);
        assertTrue(exception.OPTICAL_EXCEPTION);
        assertTrue(exception.ULTRASONIC_EXCEPTION);
        assertTrue(exception.VISION_SYS_EXCEPTION);
        assertTrue(exception.SMART_BATTERY_SYS_EXCEPTION);
        assertTrue(exception.GIMBAL_SYS_EXCEPTION);
        assertFalse(exception.BAROMETER_EXCEPTION);
        assertFalse(exception.GPS_EXCEPTION);

        // With the same bits set, SagaPro clears ultrasonic but keeps optical, and Z4B clears
        // optical and vision.
        GlobalVariable.planType = PlanType.O2Plan_SagaPro;
        exception = ToolManager.getDroneException();
        assertFalse(exception.ULTRASONIC_EXCEPTION);
        assertTrue(exception.OPTICAL_EXCEPTION);

        GlobalVariable.planType = PlanType.O2Plan_Z4B;
        exception = ToolManager.getDroneException();
        assertFalse(exception.OPTICAL_EXCEPTION);
        assertFalse(exception.VISION_SYS_EXCEPTION);
        GlobalVariable.planType = null;
    }

    @Test
    public void timeIsFormattedInGmtAndDistancesConvert() {
        // 1234567890123 ms is 2009-02-13 23:31:30.123 UTC, written as yyyyMMdd_HHmmssSSS with no
        // local zone shift.
        assertEquals("20090213_233130123", ToolManager.getTime(1234567890123L));
        assertEquals(250, ToolManager.PDFakeDistance2RealDistance(ToolManager.PDRealDidstance2FakeDistance(250)));
    }
}
