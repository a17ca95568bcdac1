/*
 * One callback, invoked when a device is attached.
 */
package com.android.biomini;

public interface IBioMiniDeviceCallback {
    void onDeviceAttached();
}
