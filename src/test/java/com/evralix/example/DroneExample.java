/*
 * Runs a live session. It prints the callbacks of about three and a half seconds of target
 * detection, then sets the RTK type and connects to an NTRIP caster, printing the RTK callbacks
 * and the connect status once a second. Finally it tears both managers down. Between steps it
 * pumps the main looper with loop, and each listener is registered before the call that can
 * trigger it.
 */
package com.evralix.example;

import com.evralix.api.GduAIManager;
import com.evralix.api.GduRtkManager;
import com.evralix.drone.RTKNetConnectStatus;
import com.evralix.drone.TargetMode;
import com.evralix.gdusocketmodel.GlobalVariable;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Uses the library as an app would, against the drone at drone.host/drone.port and the NTRIP
 * caster at ntrip.host/ntrip.port (ntrip.user, ntrip.password, ntrip.mount). Robolectric is its
 * Android host; see the README for how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneExample {

    @Test
    public void run() throws InterruptedException {
        GduAIManager ai = new GduAIManager();
        ai.setOnTargetDetectListener(new GduAIManager.OnTargetDetectListener() {
            @Override
            public void onTargetDetecting(List<TargetMode> modelList) {
                // A null list is reported as no targets instead of being iterated.
                if (modelList == null) {
                    System.out.println("targets: none");
                    return;
                }
                StringBuilder sb = new StringBuilder("targets:");
                for (TargetMode t : modelList) {
                    // Prints one line per target with its id, type, box position and size, and
                    // confidence.
                    sb.append(String.format("%n  #%d %s box (%d, %d) %dx%d confidence %d", t.getId(), t.getTargetType(),
                            t.getLeftX(), t.getLeftY(), t.getWidth(), t.getHeight(), t.getTargetConfidence()));
                }
                System.out.println(sb);
            }

            @Override
            public void onTargetDetectFailed(int err) {
                System.out.println("onTargetDetectFailed " + err);
            }

            @Override
            public void onTargetDetectStart(boolean isSucceed) {
                System.out.println("onTargetDetectStart " + isSucceed);
            }

            @Override
            public void onTargetDetectFinished(boolean isSucceed) {
                System.out.println("onTargetDetectFinished " + isSucceed);
            }
        });
        // let the link to the drone come up
        loop(1000);
        ai.startTargetDetect();
        loop(3500);
        ai.stopTargetDetect();
        loop(1000);

        GduRtkManager rtk = GduRtkManager.getInstance();
        // The lambda receives whether setting RTK type 1 succeeded. The loop that follows gives
        // that answer a chance to be delivered.
        rtk.setRTKType((byte) 1, isSucceed -> System.out.println("setRTKType onSet " + isSucceed));
        loop(1000);

        // the app's telemetry says the drone may connect RTK
        GlobalVariable.droneFlyState = 1;
        rtk.setOnRtkListener(new GduRtkManager.OnRtkListener() {
            @Override
            public void onServerConnected() {
                System.out.println("onServerConnected");
            }

            @Override
            public void onReconnect() {
                System.out.println("onReconnect");
            }

            @Override
            public void onCommunicate() {
                System.out.println("onCommunicate");
            }

            @Override
            public void onDisConnect() {
                System.out.println("onDisConnect");
            }

            @Override
            public void onConnectFailed(RTKNetConnectStatus rtkNetConnectStatus) {
                System.out.println("onConnectFailed " + rtkNetConnectStatus);
            }
        });
        // Each caster setting comes from a system property and falls back to the default shown, so
        // the example also runs without any -D options.
        rtk.initRTK(System.getProperty("ntrip.host", "127.0.0.1"), System.getProperty("ntrip.port", "2101"),
                System.getProperty("ntrip.user", "user"), System.getProperty("ntrip.password", "pass"),
                System.getProperty("ntrip.mount", "RTCM3"));
        rtk.connectRTK();
        // Gives five one-second rounds of looper time and prints the status after each, so its
        // changes during the connection attempt show.
        for (int i = 0; i < 5; i++) {
            loop(1000);
            System.out.println("status " + rtk.getConnectStatus());
        }
        // No loop follows teardown, so callbacks posted after closeRTK are never run. The last
        // status is read directly instead.
        rtk.closeRTK();
        rtk.removeListener();
        ai.onDestroy();
        System.out.println("status " + rtk.getConnectStatus());
    }

    /** Runs the main looper, where the managers deliver their callbacks, for a while. */
    private static void loop(long millis) throws InterruptedException {
        // Under Robolectric the main looper runs on the test thread, so callbacks posted to it run
        // only when it is idled here. A plain sleep would print nothing.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
