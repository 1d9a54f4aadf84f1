/*
 * Plain holder with one public flag per fault kind. All flags start false, and the class has no
 * behaviour of its own.
 */
package com.evralix.drone;

/**
 * The drone's self-check state, filled by ToolManager.getDroneException().
 */
public class DroneException {
    public boolean MAGNETOMETER_EXCEPTION;
    public boolean isEnvironmentAbnormal;
    public boolean BAROMETER_EXCEPTION;
    public boolean OPTICAL_EXCEPTION;
    public boolean ULTRASONIC_EXCEPTION;
    public boolean IMU_EXCEPTION;
    public boolean GPS_EXCEPTION;
    public boolean VISION_SYS_EXCEPTION;
    public boolean GIMBAL_SYS_EXCEPTION;
    public boolean SMART_BATTERY_SYS_EXCEPTION;
    public boolean FORBIDEN_ZONE_EXCEPTION;
    public boolean HadNearWarnZone;
    public boolean SINGLE_CORE_ALARM;
}
