/*
 * Static helpers that turn drone data into app values: flight limits from a reply frame, a
 * DroneException built from self-check words and flags in GlobalVariable, and a timestamp string.
 * They keep no state of their own, and getDroneException reflects whatever GlobalVariable holds
 * when it is called.
 */
package com.evralix.api.Util;

import com.evralix.drone.DroneException;
import com.evralix.drone.PlanType;
import com.evralix.gdusocketmodel.GduFrame;
import com.evralix.gdusocketmodel.GlobalVariable;
import com.evralix.util.DataUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ToolManager {

    /**
     * Both distance conversions return their argument unchanged.
     */
    public static int PDRealDidstance2FakeDistance(int distance) {
        return distance;
    }

    public static int PDFakeDistance2RealDistance(int distance) {
        return distance;
    }


    /**
     * 获取飞行限高，限距
     * @param type 0x01 获取AP限距(m)  0x02 获取AP限高
     */
    public static int getLimitHeightOrDistance(byte code,GduFrame bean,int type) {
        int AP_LimitHeight = -1;
        int AP_LimitDistance = -1;
        // Limits are read only for a zero status code and content longer than 8 bytes; in every
        // other case the result is -1.
        if (code == 0x00) {
            if (bean.frame_content.length > 8) {
                // DataUtil reads each limit at content offset 1 (height) or offset 5 (distance),
                // and the value is then divided by 100 with truncation, so a raw 12345 becomes
                // 123.
                AP_LimitHeight = DataUtil.byte2IntLowBefore(bean.frame_content, 1)/100;
                AP_LimitDistance = DataUtil.byte2IntLowBefore(bean.frame_content, 5)/100;
                // Any type other than 0x01 or 0x02 returns -1, even for a valid frame.
                if (type == 0x01) {
                    return  AP_LimitDistance;
                } else if (type == 0x02) {
                    return  AP_LimitHeight;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * On failure this returns {0, 0} rather than -1, because the -1 locals never reach the
     * zero-filled array; on success index 0 holds the height and index 1 the distance.
     */
    public static int[] getLimitHeightOrDistance(byte code,GduFrame bean) {
        int[] limit = new int[2];
        int AP_LimitHeight = -1;
        int AP_LimitDistance = -1;

        if (code == 0x00) {
            if (bean.frame_content.length > 8) {
                AP_LimitHeight = DataUtil.byte2IntLowBefore(bean.frame_content, 1)/100;
                AP_LimitDistance = DataUtil.byte2IntLowBefore(bean.frame_content, 5)/100;

                limit[0] = AP_LimitHeight;
                limit[1] = AP_LimitDistance;
            }
        }
        return limit;
    }


    /**
     * Every flag is set explicitly, so the result never depends on DroneException defaults; bits
     * up to index 25 are read, so the array from int2Bit must hold at least 26 entries.
     */
    public static DroneException getDroneException() {
        DroneException exception = new DroneException();
        byte bits[] = DataUtil.int2Bit(GlobalVariable.CheckSelfResult);
        //地磁异常
        if (bits[1] == 1 || bits[12] == 1 || bits[23] == 1||bits[24] == 1) {
            exception.MAGNETOMETER_EXCEPTION = true;
        } else {
            exception.MAGNETOMETER_EXCEPTION = false;
        }
        //环境异常
        if (bits[23] == 1 || bits[24] == 1) {
            exception.isEnvironmentAbnormal = true;
        } else {
            exception.isEnvironmentAbnormal = false;
        }
        //气压计异常
        if (bits[8] == 1 || bits[25] == 1) {
            exception.BAROMETER_EXCEPTION = true;
        } else {
            exception.BAROMETER_EXCEPTION = false;
        }
        //视觉异常
        if (GlobalVariable.planType == PlanType.O2Plan_Z4B)
            exception.OPTICAL_EXCEPTION = false;
        else {
            if (bits[6] == 1) {
                exception.OPTICAL_EXCEPTION = true;
            } else {
                exception.OPTICAL_EXCEPTION = false;
            }
        }

        //超声异常
        if (GlobalVariable.planType == PlanType.O2Plan_Z4B || GlobalVariable.planType == PlanType.O2Plan_SagaPro) {
            exception.ULTRASONIC_EXCEPTION = false;
        } else {
            if (bits[7] == 1 || bits[14] == 1 || bits[15] == 1 || bits[16] == 1) {
                exception.ULTRASONIC_EXCEPTION = true;
            } else {
                exception.ULTRASONIC_EXCEPTION = false;
            }
        }

        //IMU 异常
        if (bits[10] == 1 || bits[17] == 1 || bits[18] == 1) {
            exception.IMU_EXCEPTION = true;
        } else {
            exception.IMU_EXCEPTION = false;
        }

        //GPS 异常
        if (bits[4] == 1) {
            exception.GPS_EXCEPTION = true;
        } else {
            exception.GPS_EXCEPTION = false;
        }
        // A second bit array, taken from CheckSelfResult_C, drives the vision-system flag (bit 0)
        // and the smart-battery flag (bit 2).
        byte bit[] = DataUtil.getBit(GlobalVariable.CheckSelfResult_C);
        //视觉系统 状态
        if (GlobalVariable.planType == PlanType.O2Plan_Z4B)
            exception.VISION_SYS_EXCEPTION = false;
        else {
            if (bit[0] == 1) {
                exception.VISION_SYS_EXCEPTION = true;
            } else {
                exception.VISION_SYS_EXCEPTION = false;
            }
        }

        //云台
        if (GlobalVariable.HolderIsErr == 0x02) {
            exception.GIMBAL_SYS_EXCEPTION = true;
        } else {
            exception.GIMBAL_SYS_EXCEPTION = false;
        }

        //电池智能
        if (bit[2] == 1) {
            exception.SMART_BATTERY_SYS_EXCEPTION = true;
        } else {
            exception.SMART_BATTERY_SYS_EXCEPTION = false;
        }

        if (bits[5] == 1) {
            exception.FORBIDEN_ZONE_EXCEPTION = true;
        } else {
            exception.FORBIDEN_ZONE_EXCEPTION = false;
        }
        exception.HadNearWarnZone = GlobalVariable.HadNearWarnZone;

        exception.SINGLE_CORE_ALARM = GlobalVariable.isBatteryCellWaring;
        return exception;


    }

    /**
     * Produces eight date digits, an underscore and nine time digits down to milliseconds, with
     * the zone pinned to GMT so the device zone does not change the text.
     */
    public static String getTime(long time) {
        SimpleDateFormat sdr = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",
                Locale.CHINA);
        sdr.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdr.format(new Date(time));
    }

}
