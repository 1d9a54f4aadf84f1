/*
 * Lazily creates one GduCommunication for the whole process, and every caller of getInstance
 * shares it. The link starts connecting as soon as the instance is built.
 */
package com.evralix.api;

import com.evralix.gdusocket.GduCommunication;

/**
 * Holds the one link to the drone, at the system properties drone.host and drone.port.
 */
public class GduDroneApi {

    private static GduDroneApi mGduDroneApi;

    private final GduCommunication mGduCommunication;

    public static synchronized GduDroneApi getInstance() {
        if (mGduDroneApi == null) {
            mGduDroneApi = new GduDroneApi();
        }
        return mGduDroneApi;
    }

    private GduDroneApi() {
        // The properties are read only once, on the first getInstance, and later changes have no
        // effect. A missing or non-numeric port falls back to 7700.
        mGduCommunication = new GduCommunication(System.getProperty("drone.host", "127.0.0.1"),
                Integer.getInteger("drone.port", 7700));
    }

    public GduCommunication getGduCommunication() {
        return mGduCommunication;
    }
}
