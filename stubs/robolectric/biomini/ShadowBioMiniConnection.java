/*
 * Part of the BioMini reader stand-in (BioMiniDevice): the device's side of UsbDeviceConnection.
 * A frame command starts a new sensor frame; the queued bulk reads (ShadowBioMiniRequest) are then
 * filled, in order, with consecutive 16 KiB blocks of it. Each frame takes 100 ms of the app's clock.
 * Like the platform's connection, it refuses a transfer longer than its buffer.
 */
package biomini;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class ShadowBioMiniConnection {

    private static final long FRAME_MILLIS = 100;
    private static final int CMD_GET_SN = 0xC9, CMD_READ_FRAME = 0xC6, CMD_READ_FRAME_N = 0xE1, CMD_READ_FRAME_A = 0xE2;

    private final ArrayDeque<Object[]> queued = new ArrayDeque<>();
    private byte[] frame = new byte[0];
    private int nOffset;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // As the platform's connection does, a length past the buffer is refused.
        if (length < 0 || length > (buffer != null ? buffer.length : 0))
            throw new IllegalArgumentException("Buffer start or length out of bounds.");
        if (request == CMD_READ_FRAME || request == CMD_READ_FRAME_N || request == CMD_READ_FRAME_A) {
            // The sensor takes time for each frame: it passes on the app's (Robolectric's) clock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MILLIS));
            frame = BioMiniDevice.frame();
            nOffset = 0;
        }
        if ((requestType & 0x80) != 0 && buffer != null) {
            byte[] answer = request == CMD_GET_SN ? "BIOMINI-STANDIN-0000000000000001".getBytes() : new byte[0];
            for (int i = 0; i < Math.min(length, buffer.length); i++) buffer[i] = i < answer.length ? answer[i] : 0;
        }
        return length;
    }

    synchronized void queue(UsbRequest request, ByteBuffer buffer, int length) {
        queued.add(new Object[]{request, buffer, length});
    }

    /** Completes the oldest queued read with the next block of the frame (a USB transfer takes time). */
    @Implementation
    protected UsbRequest requestWait() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            Object[] read = queued.poll();
            if (read == null) return null;
            ByteBuffer buffer = (ByteBuffer) read[1];
            int nLength = Math.min((Integer) read[2], buffer.remaining());
            for (int i = 0; i < nLength; i++) buffer.put(nOffset < frame.length ? frame[nOffset++] : (byte) 0xFF);
            return (UsbRequest) read[0];
        }
    }
}
