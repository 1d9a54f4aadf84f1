/*
 * Checks that RTCMPackager cuts a byte stream, fed in arbitrary pieces, into packets that begin
 * with 0xD3 0x00, and hands each finished packet to its listener.
 */
package com.evralix.api.rtk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RTCMPackagerTest {

    @Test
    public void streamFedInPiecesIsCutIntoD300Packets() throws Exception {
        BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
        RTCMPackager packager = new RTCMPackager();
        packager.setOnRTCMPackListener(packets::add);
        packager.addRawDatas(new byte[]{(byte) 0xD3, 0x00, 0x01, (byte) 0xD3});
        packager.addRawDatas(new byte[]{0x02, 0x00, 0x03, (byte) 0xD3});
        packager.addRawDatas(new byte[]{(byte) 0xD3, 0x00, 0x04, (byte) 0xD3, 0x00});

        // A 0xD3 followed by 0x02, or by another 0xD3, stays inside the packet. Only the 0xD3 0x00
        // at the start of the third piece closes it.
        assertArrayEquals(new byte[]{(byte) 0xD3, 0x00, 0x01, (byte) 0xD3, 0x02, 0x00, 0x03, (byte) 0xD3},
                packets.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{(byte) 0xD3, 0x00, 0x04}, packets.poll(5, TimeUnit.SECONDS));
        // The trailing 0xD3 0x00 opens a packet that is never delivered, since no later header
        // closes it.
        assertNull(packets.poll(100, TimeUnit.MILLISECONDS));
        packager.stop();
    }
}
