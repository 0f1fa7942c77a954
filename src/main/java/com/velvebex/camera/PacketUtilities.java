package com.velvebex.camera;

import java.io.ByteArrayOutputStream;

/**
 * Puts one camera frame together from its datagrams. Each datagram holds the frame number (one
 * byte), the packet's number within the frame (two bytes little-endian for SNC7312, one byte for
 * SNC7300), a byte that is 1 on the frame's last packet, then the payload.
 */
public class PacketUtilities {
    private boolean type = false;
    private int frameNumber = -1;
    private int expectedIndex = 0;
    private boolean dropped = false;
    private ByteArrayOutputStream frame = new ByteArrayOutputStream();

    /**
     * true for SNC7312 (two-byte packet numbers), false for SNC7300 (one byte).
     */
    public void setType(boolean ic_type) {
        type = ic_type;
    }

    /**
     * Returns null while the frame is incomplete, the whole frame on its last packet, or a
     * one-byte array holding the low byte of the packet number that was expected when one is
     * missing; that frame is then dropped.
     */
    public byte[] setPacket(byte[] data, int length) {
        // A header is the frame number, the packet number (two bytes or one) and the last-packet
        // flag. A shorter datagram is ignored and leaves the frame state as it was.
        int header = type ? 4 : 3;
        if (length < header) {
            return null;
        }
        int number = data[0] & 0xFF;
        // Little-endian: the bytes 0x2C, 0x01 give packet 300.
        int index = type ? (data[1] & 0xFF) | (data[2] & 0xFF) << 8 : data[1] & 0xFF;
        boolean last = data[header - 1] == 1;
        // A new frame number drops whatever is left of the previous frame.
        if (number != frameNumber) {
            frameNumber = number;
            expectedIndex = 0;
            dropped = false;
            frame.reset();
        }
        if (dropped) {
            return null;
        }
        if (index != expectedIndex) {
            dropped = true;
            frame.reset();
            // Only the low byte is returned, so an expected 300 reports 44. Until a new frame
            // number arrives, the rest of this frame gives null.
            return new byte[]{(byte) expectedIndex};
        }
        frame.write(data, header, length - header);
        expectedIndex++;
        if (!last) {
            return null;
        }
        byte[] jpeg = frame.toByteArray();
        frame.reset();
        // With no current frame, the next datagram starts a new frame, even under the same number.
        frameNumber = -1;
        return jpeg;
    }
}
