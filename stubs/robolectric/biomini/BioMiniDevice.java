/*
 * Stand-in for the BioMini Plus USB fingerprint reader (vendor 0x16D1, product 0x0407), which can't
 * be had: attach() lists it in UsbManager with permission, with one interface and a bulk IN and OUT
 * endpoint; its connection (ShadowBioMiniConnection) answers the control transfers and the bulk
 * reads of the capture loops with 896x432 frames of the finger image placed on it, or of an empty
 * (white) glass.
 */
package biomini;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;

public class BioMiniDevice {

    private static volatile byte[] frame = blank();

    private static byte[] blank() {
        byte[] glass = new byte[ShadowBioMiniAndroid.RAW_WIDTH * ShadowBioMiniAndroid.RAW_HEIGHT];
        Arrays.fill(glass, (byte) 0xFF);
        return glass;
    }

    public static UsbDevice attach(Context context) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "BioMini", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "BioMini", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x16D1, 0x0407, 0, 0, 0, "Suprema", "BioMini Plus",
                "1.0", new UsbConfiguration[]{configuration}, "SN0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usbManager)).addOrUpdateUsbDevice(device, true);
        liftFinger();
        return device;
    }

    /** Places a finger: a grey image, row by row, that the sensor sees over its whole area. */
    public static void placeFinger(byte[] image, int width, int height) {
        byte[] raw = new byte[ShadowBioMiniAndroid.RAW_WIDTH * ShadowBioMiniAndroid.RAW_HEIGHT];
        ShadowBioMiniAndroid.scale(image, width, height, raw, ShadowBioMiniAndroid.RAW_WIDTH, ShadowBioMiniAndroid.RAW_HEIGHT);
        frame = raw;
    }

    public static void liftFinger() {
        frame = blank();
    }

    static byte[] frame() {
        return frame;
    }
}
