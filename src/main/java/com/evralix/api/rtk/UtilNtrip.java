/*
 * Builds an NMEA GGA sentence from the position in GlobalVariable, to be sent to a caster.
 */
package com.evralix.api.rtk;

import com.evralix.gdusocketmodel.GlobalVariable;

import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Locale;

public class UtilNtrip {

    /**
     * A $GPGGA sentence for the drone's position in GlobalVariable at the current UTC time.
     */
    public static String getGGA() {
        LocalTime now = LocalTime.now(ZoneOffset.UTC);
        double lat = Math.abs(GlobalVariable.droneLatitude);
        double lon = Math.abs(GlobalVariable.droneLongitude);
        // Position is written as degrees and decimal minutes: latitude 47.5 becomes 4730.0000,N
        // and longitude -8.09 becomes 00805.4000,W. Fix quality 1, ten satellites and HDOP 1.0 are
        // fixed values.
        String body = String.format(Locale.US, "GPGGA,%02d%02d%02d.00,%02d%07.4f,%s,%03d%07.4f,%s,1,10,1.0,%.2f,M,0.0,M,,",
                now.getHour(), now.getMinute(), now.getSecond(),
                (int) lat, (lat - (int) lat) * 60, GlobalVariable.droneLatitude < 0 ? "S" : "N",
                (int) lon, (lon - (int) lon) * 60, GlobalVariable.droneLongitude < 0 ? "W" : "E",
                GlobalVariable.droneAltitude);
        int checksum = 0;
        for (char c : body.toCharArray()) {
            // The checksum is the XOR of every character between $ and *, printed as two hex
            // digits.
            checksum ^= c;
        }
        return String.format("$%s*%02X\r\n", body, checksum);
    }
}
