/*
 * Stand-in for the BioMini USB fingerprint readers (vendor 0x16D1), which can't be had: the BioMini
 * Plus (product 0x0407) and the small sensor (0x0406). attach() lists one in UsbManager with
 * permission, with one interface and a bulk IN and OUT endpoint; its connection
 * (ShadowBioMiniConnection) answers the control transfers and the bulk reads of the capture loops
 * with frames of the finger image placed on it (896x432 for the Plus, 656x480 for the small
 * sensor), or of an empty (white) glass.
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

    private static int rawWidth = ShadowBioMiniAndroid.RAW_WIDTH, rawHeight = ShadowBioMiniAndroid.RAW_HEIGHT;
    private static volatile byte[] frame = blank();

    private static byte[] blank() {
        byte[] glass = new byte[rawWidth * rawHeight];
        Arrays.fill(glass, (byte) 0xFF);
        return glass;
    }

    public static UsbDevice attach(Context context) {
        return attach(context, 0x0407);
    }

    public static UsbDevice attach(Context context, int nProductId) {
        rawWidth = nProductId == 0x0406 ? ShadowBioMiniAndroid.SMALL_RAW_WIDTH : ShadowBioMiniAndroid.RAW_WIDTH;
        rawHeight = nProductId == 0x0406 ? ShadowBioMiniAndroid.SMALL_RAW_HEIGHT : ShadowBioMiniAndroid.RAW_HEIGHT;
        UsbInterface usbInterface = new UsbInterface(0, 0, "BioMini", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "BioMini", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x16D1, nProductId, 0, 0, 0, "Suprema", "BioMini",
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

    /** Places a finger: a grey image, row by row, over the sensor's whole frame. */
    public static void placeFinger(byte[] image, int width, int height) {
        byte[] raw = new byte[rawWidth * rawHeight];
        ShadowBioMiniAndroid.scale(image, width, height, raw, rawWidth, rawHeight);
        frame = raw;
    }

    public static void liftFinger() {
        frame = blank();
    }

    static byte[] frame() {
        return frame;
    }
}
