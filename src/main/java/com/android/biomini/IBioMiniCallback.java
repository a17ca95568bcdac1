/*
 * Two callbacks: a captured image with its dimensions and finger flag, or an error message.
 */
package com.android.biomini;

public interface IBioMiniCallback {
    void onCaptureCallback(byte[] capturedImage, int width, int height, int resolution, boolean fingerOn);

    void onErrorOccurred(String msg);
}
