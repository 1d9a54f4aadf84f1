/*
 * Plain static fields shared by every class, with no locking. UtilNtrip.getGGA reads the position,
 * and the RTK tests set droneFlyState to allow or forbid connecting.
 */
package com.evralix.gdusocketmodel;

import com.evralix.drone.PlanType;

/**
 * The drone's state as the app last saw it. The app sets these from its telemetry.
 */
public class GlobalVariable {
    //1: the drone may connect RTK
    public static int droneFlyState;
    //self-check bits
    public static int CheckSelfResult;
    public static byte CheckSelfResult_C;
    public static PlanType planType;
    //0x02: gimbal error
    public static byte HolderIsErr;
    public static boolean HadNearWarnZone;
    public static boolean isBatteryCellWaring;
    //position: degrees, metres
    public static double droneLatitude;
    public static double droneLongitude;
    public static double droneAltitude;
}
