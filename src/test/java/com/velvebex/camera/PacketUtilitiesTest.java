/*
 * Feeds PacketUtilities hand-built datagrams in both header layouts through one shared buffer,
 * checking whole frames, two-byte packet numbers past 255, a gap that returns the expected index
 * and drops the rest of its frame, and a new frame number that abandons an unfinished one.
 */
package com.velvebex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketUtilitiesTest {

    /** UDPListenThread's receive buffer: larger than a datagram, and reused for each. */
    private final byte[] data = new byte[64];

    /**
     * Layout: frame byte, low index byte, high index byte only when type is true, last flag,
     * payload; type true, frame 7, index 2, last, "e" gives 07 02 00 01 65.
     */
    private byte[] packet(boolean type, int frame, int index, boolean last, String payload) {
        int at = 0;
        data[at++] = (byte) frame;
        data[at++] = (byte) index;
        if (type) {
            data[at++] = (byte) (index >> 8);
        }
        data[at++] = (byte) (last ? 1 : 0);
        System.arraycopy(payload.getBytes(), 0, data, at, payload.length());
        return data;
    }

    private byte[] send(PacketUtilities frames, boolean type, int frame, int index, boolean last, String payload) {
        // The length is the header (4 or 3) plus the payload, leaving out leftover buffer bytes.
        return frames.setPacket(packet(type, frame, index, last, payload), (type ? 4 : 3) + payload.length());
    }

    @Test
    public void framesOverSeveralPacketsForEachType() {
        for (boolean type : new boolean[]{true, false}) {
            PacketUtilities frames = new PacketUtilities();
            frames.setType(type);
            assertNull(send(frames, type, 7, 0, false, "ab"));
            assertNull(send(frames, type, 7, 1, false, "cd"));
            assertArrayEquals("abcde".getBytes(), send(frames, type, 7, 2, true, "e"));
            // Frame 8 starts fresh after frame 7 has completed.
            assertArrayEquals("xy".getBytes(), send(frames, type, 8, 0, true, "xy"));
        }
        // Two-byte packet numbers past 255.
        PacketUtilities frames = new PacketUtilities();
        frames.setType(true);
        for (int i = 0; i < 300; i++) {
            assertNull(send(frames, true, 1, i, false, "a"));
        }
        // 301 packets of "a" with indices 0 to 300; from 256 on the high byte matters, e.g. 300 is
        // sent as 2C 01.
        assertArrayEquals(new String(new char[301]).replace('\0', 'a').getBytes(), send(frames, true, 1, 300, true, "a"));
    }

    @Test
    public void aSkippedPacketGivesTheExpectedIndexAndDropsTheFrame() {
        PacketUtilities frames = new PacketUtilities();
        frames.setType(true);
        assertNull(send(frames, true, 3, 0, false, "ab"));
        assertNull(send(frames, true, 3, 1, false, "cd"));
        // Index 3 arrives while 2 is expected, so the result is {2} and frame 3 is dropped.
        assertArrayEquals(new byte[]{2}, send(frames, true, 3, 3, false, "gh"));
        // Later packets of the dropped frame, its last one included, return null.
        assertNull(send(frames, true, 3, 4, true, "ij"));
        assertArrayEquals("kl".getBytes(), send(frames, true, 4, 0, true, "kl"));
    }

    @Test
    public void aNewFrameNumberDropsAnUnfinishedFrame() {
        PacketUtilities frames = new PacketUtilities();
        frames.setType(false);
        assertNull(send(frames, false, 255, 0, false, "ab"));
        // Frame number 0 after 255 counts as a new frame, so "ab" is discarded and frame 0 starts
        // from its first packet.
        assertNull(send(frames, false, 0, 0, false, "cd"));
        assertArrayEquals("cdef".getBytes(), send(frames, false, 0, 1, true, "ef"));
    }
}
