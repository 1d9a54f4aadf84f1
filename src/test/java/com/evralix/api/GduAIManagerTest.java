/*
 * Drives GduAIManager against the shared TestDrone. The listener records each report in events,
 * either as a string or as the list of targets, and the tests wait for entries with awaitEvent.
 * Meanwhile the drone records requests and pushes result frames with cmd 76. The tests cover the
 * start and stop requests, how the packets of one cycle join into one list, and that a stopped or
 * destroyed manager reports no more results.
 */
package com.evralix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evralix.drone.TargetMode;
import com.evralix.drone.TargetType;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GduAIManagerTest {

    /**
     * Written by the listener and read by the test, which can be on different threads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private TestDrone drone;
    private GduAIManager manager;

    @Before
    public void setUp() throws Exception {
        drone = TestDrone.get();
        manager = new GduAIManager();
        manager.setOnTargetDetectListener(new GduAIManager.OnTargetDetectListener() {
            @Override
            public void onTargetDetecting(List<TargetMode> modelList) {
                // A null list is recorded as "nothing" so that tests can wait for it.
                events.add(modelList == null ? "nothing" : modelList);
            }

            @Override
            public void onTargetDetectFailed(int err) {
                events.add("failed " + err);
            }

            @Override
            public void onTargetDetectStart(boolean isSucceed) {
                events.add("start " + isSucceed);
            }

            @Override
            public void onTargetDetectFinished(boolean isSucceed) {
                events.add("finished " + isSucceed);
            }
        });
    }

    @After
    public void tearDown() {
        // The drone link is shared by all tests, so each manager is destroyed before the next one
        // is built.
        manager.onDestroy();
    }

    private void awaitEvent(Object event) {
        TestDrone.await(() -> events.contains(event), 5000);
    }

    /**
     * Consumes the start request from the drone's queue and clears events, so a test sees only
     * what follows.
     */
    private void start() throws InterruptedException {
        manager.startTargetDetect();
        awaitEvent("start true");
        drone.next(0x4B);
        events.clear();
    }

    /** One packet: ten-byte records, then packet count << 4 | index and two more bytes. */
    private static byte[] packet(int info, int[]... targets) {
        // The target {1, 2, 3, 4, 50, 10, 1} becomes 01 00 02 00 03 00 04 00 32 15, where the last
        // byte is 10 << 1 | 1.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] t : targets) {
            for (int i = 0; i < 4; i++) {
                out.write(t[i]);
                out.write(t[i] >> 8);
            }
            out.write(t[4]);
            out.write(t[5] << 1 | t[6]);
        }
        out.write(info);
        out.write(0);
        out.write(0);
        return out.toByteArray();
    }

    @Test
    public void startSendsTheCommandAndReportsTheAnswer() throws Exception {
        manager.startTargetDetect();
        awaitEvent("start true");
        assertArrayEquals(new byte[]{4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, drone.next(0x4B));

        // With no answer, the 6 s wait outlasts the 3 s answer timeout, so start reports false.
        drone.answering = false;
        manager.startTargetDetect();
        TestDrone.await(() -> events.contains("start false"), 6000);
    }

    @Test
    public void resultsArriveAsOneListPerCycle() throws Exception {
        start();
        // Info bytes 0x20 and 0x21 mean two packets, with index 0 and 1; only the second completes
        // the cycle.
        drone.push(76, 0, packet(0x20, new int[]{10, 20, 300, 400, 90, 0, 0}, new int[]{1, 2, 3, 4, 50, 10, 1}));
        drone.push(76, 0, packet(0x21, new int[]{-5, 6, 7, 8, 60, 11, 0}, new int[]{9, 10, 11, 12, 70, 3, 1}));
        TestDrone.await(() -> events.size() == 1, 5000);
        @SuppressWarnings("unchecked")
        List<TargetMode> targets = (List<TargetMode>) events.get(0);
        assertEquals(4, targets.size());
        for (int i = 0; i < 4; i++) {
            // Ids run from 1 to 4 across both packets.
            assertEquals(i + 1, targets.get(i).getId());
        }
        TargetMode first = targets.get(0);
        assertEquals(10, first.getLeftX());
        assertEquals(20, first.getLeftY());
        assertEquals(300, first.getWidth());
        assertEquals(400, first.getHeight());
        assertEquals(90, first.getTargetConfidence());
        // Type field 0 maps to TOWER, 10 to BIRD_NEST and 11 to HIVE.
        assertEquals(TargetType.TOWER, first.getTargetType());
        assertEquals(1, targets.get(1).getFlawType());
        assertEquals(TargetType.BIRD_NEST, targets.get(1).getTargetType());
        assertEquals(-5, targets.get(2).getLeftX());
        assertEquals(TargetType.HIVE, targets.get(2).getTargetType());

        // from eight packets on, the count sets the info byte's high bit
        for (int i = 0; i < 8; i++) {
            drone.push(76, 0, packet(0x80 | i, new int[]{i, 0, 1, 1, 50, 0, 0}));
        }
        TestDrone.await(() -> events.size() == 2, 5000);
        assertEquals(8, ((List<?>) events.get(1)).size());

        // A cycle of zero packets reports a null list.
        drone.push(76, 0, packet(0x00));
        awaitEvent("nothing");
        // A push with status 1 reports failure with the asserted code 532.
        drone.push(76, 1, new byte[0]);
        awaitEvent("failed 532");
    }

    @Test
    public void stopReportsAndDropsResultsStillInFlight() throws Exception {
        start();
        manager.stopTargetDetect();
        awaitEvent("finished true");
        assertArrayEquals(new byte[]{4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, drone.next(0x4B));
        // This result push must not be reported; the exact events checked below show that only the
        // failure push got through.
        drone.push(76, 0, packet(0x10, new int[]{1, 2, 3, 4, 50, 1, 0}));
        drone.push(76, 1, new byte[0]);
        awaitEvent("failed 532");
        assertEquals(List.of("finished true", "failed 532"), events);
    }

    @Test
    public void destroyReleasesTheResultCallback() throws Exception {
        start();
        manager.onDestroy();
        // After onDestroy, these pushes must not reach the listener.
        drone.push(76, 0, packet(0x10, new int[]{1, 2, 3, 4, 50, 1, 0}));
        drone.push(76, 1, new byte[0]);
        // the drone answers this after the pushes, so the pushes have been read once it arrives
        manager.startTargetDetect();
        awaitEvent("start true");
        // Only the new start shows, so neither push was reported.
        assertEquals(List.of("start true"), events);
    }
}
