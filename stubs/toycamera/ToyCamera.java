// Stand-in for the Wi-Fi toy camera, a device, on 127.0.0.1. It speaks the project's UDP protocol:
// commands on UDP 30863 (0x42 0x76 starts the stream to the sender's port 30865, 0x42 0x77 stops
// it), heartbeats on UDP 30864, and its buttons to the phone's UDP 29456 (press). It streams the
// JPEG files it is given in a loop, 25 frames a second, each with the 2-byte frame counter that
// the camera adds, in PacketUtilities' SNC7312 packets.
package toycamera;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToyCamera implements Closeable {
    public static final int COMMAND_PORT = 30863;
    public static final int HEARTBEAT_PORT = 30864;
    public static final int STREAM_PORT = 30865;
    public static final int BUTTON_PORT = 29456;
    public static final int SNAPSHOT = 0x01;
    public static final int RECORD = 0x02;
    public static final int END_RECORD = 0x00;
    private static final int PAYLOAD = 1456;

    /** Every command and heartbeat received, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    public final List<byte[]> heartbeats = new CopyOnWriteArrayList<>();

    private final List<byte[]> jpegs;
    private final DatagramSocket commandSocket;
    private final DatagramSocket heartbeatSocket;
    private final DatagramSocket sendSocket;
    private final List<Thread> threads = new ArrayList<>();
    private volatile InetAddress phone = InetAddress.getLoopbackAddress();
    private volatile boolean streaming = false;
    private volatile boolean running = true;
    private volatile int framesSent = 0;

    public ToyCamera(List<byte[]> jpegs) throws SocketException {
        this.jpegs = jpegs;
        commandSocket = bind(COMMAND_PORT);
        heartbeatSocket = bind(HEARTBEAT_PORT);
        sendSocket = new DatagramSocket();
        start(() -> listen(commandSocket, commands));
        start(() -> listen(heartbeatSocket, heartbeats));
        start(this::stream);
    }

    private static DatagramSocket bind(int port) throws SocketException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        socket.setSoTimeout(200);
        return socket;
    }

    private void start(Runnable work) {
        Thread thread = new Thread(work, "ToyCamera");
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private void listen(DatagramSocket socket, List<byte[]> received) {
        byte[] buffer = new byte[64];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(buffer, 0, data, 0, data.length);
            received.add(data);
            if (socket == commandSocket && data.length >= 2 && data[0] == 0x42) {
                if (data[1] == 0x76) {
                    phone = packet.getAddress();
                    streaming = true;
                } else if (data[1] == 0x77) {
                    streaming = false;
                }
            }
        }
    }

    private void stream() {
        int counter = 0;
        while (running) {
            if (streaming && !jpegs.isEmpty()) {
                byte[] jpeg = jpegs.get(counter % jpegs.size());
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(jpeg, 0, jpeg.length);
                frame.write(counter & 0xFF);
                frame.write((counter >> 8) & 0xFF);
                send(counter & 0xFF, frame.toByteArray());
                counter++;
                framesSent = counter;
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame as packets: frame number, packet number (2 bytes LE), last-packet flag, payload. */
    private void send(int frameNumber, byte[] frame) {
        int packets = Math.max(1, (frame.length + PAYLOAD - 1) / PAYLOAD);
        for (int i = 0; i < packets; i++) {
            int from = i * PAYLOAD;
            int size = Math.min(PAYLOAD, frame.length - from);
            byte[] packet = new byte[4 + size];
            packet[0] = (byte) frameNumber;
            packet[1] = (byte) i;
            packet[2] = (byte) (i >> 8);
            packet[3] = (byte) (i == packets - 1 ? 1 : 0);
            System.arraycopy(frame, from, packet, 4, size);
            try {
                sendSocket.send(new DatagramPacket(packet, packet.length, phone, STREAM_PORT));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The camera stops streaming on its own, as when it drops off the air. */
    public void stopStreaming() {
        streaming = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int framesSent() {
        return framesSent;
    }

    /** Presses one of the camera's buttons: SNAPSHOT, RECORD or END_RECORD. */
    public void press(int button) throws IOException {
        byte[] data = {0x55, (byte) button};
        sendSocket.send(new DatagramPacket(data, data.length, phone, BUTTON_PORT));
    }

    @Override
    public void close() {
        running = false;
        for (Thread thread : threads) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        commandSocket.close();
        heartbeatSocket.close();
        sendSocket.close();
    }
}
