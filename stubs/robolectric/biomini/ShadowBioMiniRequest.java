/*
 * Part of the BioMini reader stand-in (BioMiniDevice): bulk reads queue on the device's connection,
 * which fills them in order (ShadowBioMiniConnection.requestWait).
 */
package biomini;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowBioMiniRequest {

    @RealObject
    private UsbRequest realRequest;
    private UsbDeviceConnection connection;

    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer, int length) {
        buffer.clear();
        ((ShadowBioMiniConnection) Shadow.extract(connection)).queue(realRequest, buffer, length);
        return true;
    }

    /**
     * Empty here, unlike the platform's UsbRequest.close, which frees the request's native
     * resources.
     */
    @Implementation
    protected void close() {
    }
}
