/*
 * Drives two USB fingerprint devices, told apart by product id 0x0406 and 0x0407, through
 * Android's USB host API, and hands image processing, template extraction and matching to a native
 * library. A caller finds the device (asking for USB permission when needed) and initializes it.
 * It then either captures one image with UFA_CaptureSingle, which blocks the calling thread, or
 * starts a preview with UFA_StartCapturing, which runs on two background threads. In both modes a
 * producer thread reads raw frames over bulk transfers into a five-slot ring, advances m_nTop and
 * wakes a consumer through a captured()/iwait() handshake; the consumer turns the newest slot into
 * m_ImageLast and reports it through IBioMiniCallback. bUSBisdominated marks a running capture and
 * bThreadFlag keeps both loops alive, so clearing it stops them.
 */
package com.android.biomini;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class BioMiniAndroid {
    /**
     * Notified with onDeviceAttached by PermissionReceiver once permission for a matching device
     * is granted.
     */
    private IBioMiniDeviceCallback mCallbackDeviceHandler = null;
    /**
     * Opened in UFA_Init and closed in UFA_Uninit; every control and bulk transfer below goes
     * through it, so those methods need a successful UFA_Init first.
     */
    private UsbDeviceConnection conn;
    /**
     * The last bulk IN endpoint found on interface 0 by UFA_Init; the bulk loops look theirs up
     * again from mDevice into a local of the same name.
     */
    private UsbEndpoint epIN = null;
    private UsbEndpoint epOUT = null;
    private boolean bInitialized = false;
    /**
     * Guards UFA_Uninit against a second call while one is still in progress.
     */
    private boolean bUninitSet = false;
    /**
     * Set by enumerate when a matching device is seen and reset by UFA_FindDevice right after it
     * reads it, so each search starts from false.
     */
    private boolean bDeviceFound = false;
    /**
     * True from CaptureFrameStart until CaptureFrameStop; UFA_IsCapturing reports it, and the
     * setters and capture starters refuse to act while it is set.
     */
    private boolean bUSBisdominated = false;
    /**
     * Product id of the matched device, 0 until enumerate finds one; it selects the 0x0406 or
     * 0x0407 path everywhere, including the request numbers returned by GetCmd.
     */
    private int mCurrentPIC = 0;
    /**
     * Extra pause in milliseconds added to mSleepVal between OC4 frames; StartCapturingLoop sets
     * it to 15 after a broken frame and back to 0 after a good one.
     */
    private int mSleepPlus = 0;
    private int mSleepVal = 20;
    private int mCount = 0;
    /**
     * Set by UFA_AbortCapturing and checked by StartCapturingLoop after each wake;
     * CaptureFrameStart clears it again.
     */
    private boolean bAbortCapturing = false;
    private IBioMiniCallback mCallbackHandler;
    /**
     * 1 is a single capture, 2 the preview of UFA_StartCapturing, 3 a single capture with
     * UFA_PARAM_DETECT_FAKE above 0; the 0x0407 bulk loops stop themselves on a detected finger
     * only in modes 1 and 3.
     */
    private int m_nCaptureMode;
    /**
     * Number of 16 KiB bulk requests the OC4 loops leave out: they queue 19 minus this count and
     * copy that many fewer chunks.
     */
    int mPacketsToSkip = 0;
    public static final String LOOP_TAG = "Loop";
    private Runnable mLoop;
    private Runnable mSLoop;
    public static final int OC4_GAIN_PRE = 60;
    public static final int OC4_EXP_PRE = 80;
    private int m_OC4ExpPre;
    private int m_OC4GainPre;
    private int m_UEH;
    private int m_UGH;
    private int m_LEH;
    private int m_LGH;
    private int m_NEH;
    private int m_NGH;
    private int m_AEH;
    private int m_AGH;
    private int m_NHEH;
    private int m_NHGH;
    private int m_SEH;
    private int m_SGH;
    private int m_LRCH1;
    private int m_LRCH2;
    private int m_LGCH1;
    private int m_LGCH2;
    private int m_EW;
    private int m_IntTime;
    private int m_EH;
    int m_LowerExposure;
    private int m_SecurityLevel;
    private int m_bSpeed;
    private int m_nSensorVer;
    private int m_preGain;
    private int m_nXoffsetOP5;
    private int m_nYoffsetOP5;
    private int m_nExposureOP5;
    private int m_bIsPrev;
    private int m_bIsRawPrevN;
    private int m_bIsRawPrevA;
    private boolean m_fingerOn;
    private int m_FastMode;
    private int m_nSensitivity;
    private int m_bFakeResult;
    private int m_DetectFake;
    private int m_TemplateType;
    private int m_pn;
    /**
     * Index of the newest complete slot in the five-slot frame rings; -1 means none yet, and
     * consumers spin until it becomes 0 or more. Producers fill slot (m_nTop + 1) % 5 before
     * advancing it, e.g. from 4 they write slot 0.
     */
    private int m_nTop;
    private boolean m_bOC4Half;
    /**
     * Becomes true when m_nTop wraps from 4 to 0, meaning every ring slot has held a frame; the
     * 0x0407 loops accept it in place of the slot-count checks before estimating exposure or
     * testing for a finger.
     */
    private boolean m_bTopIter;
    /**
     * Write index into the five-entry m_LCH1/m_LCH2 rings, wrapping at 5, with m_bLTopIter marking
     * the first wrap.
     */
    private int m_nLTop;
    private boolean m_bLTopIter;
    private int m_nFrameCount;
    private int[] m_LCH1;
    private int[] m_LCH2;
    int m_AdvancedExposure;
    int m_NormalExposure;
    int m_UpperExposure;
    int m_SpecialExposure;
    private boolean m_bLFDGet;
    /**
     * The producer thread of the current capture; UFA_AbortCapturing and CaptureFrameStop
     * interrupt it and drop the reference.
     */
    private Thread mUsbThread;
    private StartCapturingLoop mStartCapturingLoop;
    private Thread mStartCapturingThread;

    private final UsbManager mUsbManager;
    private UsbDevice mDevice;
    /**
     * Registered by the permission request in init and unregistered by itself on the first
     * broadcast; this listener only logs a denial, so a denied request is not asked again.
     */
    private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(new IPermissionListener() {

        @Override
        public void onPermissionDenied(UsbDevice d) {
            log("Permission denied on " + d.getDeviceId());
        }
    });
    /**
     * Action of the broadcast PendingIntent handed to requestPermission; the receiver ignores
     * broadcasts with any other action.
     */
    protected static final String ACTION_USB_PERMISSION = "com.android.biomini.USB_PERMISSION";
    /**
     * Loop condition shared by the producer and consumer of a capture; whichever side ends first
     * clears it, and the other stops at its next check.
     */
    private boolean bThreadFlag;
    /**
     * Ring of five raw 0x0407 frames read with the advanced exposure, 387081 bytes each: 896 × 432
     * = 387072 image bytes plus nine more, the last (index 387080) holding the finger flag written
     * by the bulk loop.
     */
    private final byte[][] m_pFullBufferA = new byte[5][387081];
    /**
     * Matching ring for the normal-exposure frames, indexed by the same m_nTop; the OC4 loops
     * store their cropped 640 × 480 frames here too.
     */
    private final byte[][] m_pFullBufferN = new byte[5][387081];
    /**
     * Raw background frame read by CaptureFrameStart: 22 × 16384 = 360448 bytes from the device,
     * the remaining 26624 bytes set to 0xFF.
     */
    private final byte[] m_ImageBufferBG = new byte[387072];
    /**
     * 174592 = 496 × 352 bytes, the size passed to GetPreprocessedImage; Comp writes the converted
     * N frame here, the A frame into m_ImageA and the background into m_ImageBG.
     */
    private final byte[] m_Image = new byte[174592];
    private final byte[] m_ImageA = new byte[174592];
    private final byte[] m_ImageBG = new byte[174592];
    private byte[] m_ImageRawPrevN = new byte[387081];
    private byte[] m_ImageRawPrevA = new byte[387081];
    private byte[] m_ImageRawPrevOC4 = new byte[92160];
    /**
     * Latest result image, 153600 = 320 × 480 bytes; the 288 × 320 OC4 image uses its first 92160
     * bytes. The callbacks, UFA_CaptureSingle and the BMP writer all read from it.
     */
    private final byte[] m_ImageLast = new byte[153600];
    private long m_Start;
    /**
     * The four frames filled by ReadLFDFrameInBulk, each laid out like m_ImageBufferBG.
     */
    private final byte[] m_pOffAndIRImage = new byte[387072];
    private final byte[] m_pOnAndIRImage = new byte[387072];
    private final byte[] m_pLowerIRImage = new byte[387072];
    private final byte[] m_pUpperIRImage = new byte[387072];
    private byte[] tmpBuffer = new byte[387072];
    /**
     * Set once CaptureFrameStart has taken a finger-free background; until then a finger on the
     * first frame leads to a background estimated from that frame.
     */
    private boolean isBackGround = false;
    /**
     * True once a capture found a finger; extraction and WSQ export refuse to run without it, and
     * UFA_ClearCaptureImageBuffer clears it.
     */
    private boolean isCaptured = false;
    /**
     * Capture timeout in milliseconds, measured from m_Start; 0 means the capture loops never time
     * out on their own.
     */
    private long m_TimeOut;
    /**
     * Grayscale palette, rebuilt by makeRGBQUAD on every makeBMPArray call.
     */
    static byte[] RGBA;
    private long m_loopStart;
    private long m_loopEnd;
    private long m_timeStart;
    private long m_timeEnd;
    int[] pVarOC4;
    int[] pCountOC4;
    int[] pStepsOC4;
    boolean bIwakeupYou;
    /**
     * Set by captured and consumed by iwait; bIwakeupYou keeps what the last iwait saw, false
     * meaning it timed out.
     */
    boolean bFrameSignalled;
    /**
     * Twenty-two requests and 16 KiB buffers made once in the constructor and reused by
     * CaptureFrameStart for its background frame.
     */
    UsbRequest[] requestStartCapture;
    ByteBuffer[] dataqStartCapture;

    static {
        // Runs once when the class is loaded, so the native methods below are bound before any
        // instance exists.
        System.loadLibrary("BioMiniAndroid");
        // Forty bytes each, though only the first 14 bytes of FILEHEADER are copied into a bitmap.
        FILEHEADER = new byte[40];
        FILEHEADERINFO = new byte[40];
    }

    public BioMiniAndroid(Activity parentActivity) {
        m_LCH1 = new int[5];
        m_LCH2 = new int[5];
        // Sensitivity 0–7 indexes the eight-entry threshold tables; 7 picks the last entry, the
        // smallest variance and, for the 0x0407 loops, the shortest finger count.
        m_nSensitivity = 7;
        // While true the OC4 loops write each bulk chunk one byte later in their capture buffer,
        // and UFA_SetCaptureFrame sends its 0x0406 register write.
        m_bOC4Half = true;

        // One entry a sensitivity (0-7): the variances and steps follow the Plus's pVarS5 and pCountS5.
        pVarOC4 = new int[]{200, 180, 160, 140, 120, 100, 80, 60};
        pCountOC4 = new int[]{1, 1, 2, 2, 2, 2, 3, 7};
        pStepsOC4 = new int[]{4, 3, 3, 2, 2, 2, 1, 1};
        bIwakeupYou = false;
        // Sized for one 0x0407 frame: 22 × 16384 = 360448 bytes.
        requestStartCapture = new UsbRequest[22];
        dataqStartCapture = new ByteBuffer[22];

        // The application context is kept rather than the activity; it supplies the USB service
        // and registers the permission receiver.
        mApplicationContext = parentActivity.getApplicationContext();
        mUsbManager = (UsbManager) mApplicationContext.getSystemService(Context.USB_SERVICE);
        for (int i = 0; i < 22; i++) {
            dataqStartCapture[i] = ByteBuffer.allocate(16384);
            requestStartCapture[i] = new UsbRequest();
        }
    }

    /**
     * Starts a device search; if the first matching device lacks permission, it registers
     * mPermissionReceiver and asks UsbManager for permission, whose answer arrives later as a
     * broadcast.
     */
    private void init() {
        enumerate(new IPermissionListener() {

            @Override
            public void onPermissionDenied(UsbDevice d) {
                PendingIntent pi = PendingIntent
                        .getBroadcast(mApplicationContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                mApplicationContext
                        .registerReceiver(mPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                mUsbManager.requestPermission(d, pi);
            }
        });
    }


    /**
     * 0 until enumerate has matched a device.
     */
    public int getProductId() {
        return mCurrentPIC;
    }

    /**
     * Width of the image the callbacks and UFA_CaptureSingle hand out: 288 for 0x0406, 320 for
     * 0x0407, -1 before a device is matched.
     */
    public int getTargetWidth() {
        int ret = -1;
        switch (getProductId()) {
            case 0x0406:
                ret = 288;
                break;
            case 0x0407:
                ret = BIOMINI_SLIM_WIDTH;
                break;
        }
        return ret;
    }

    /**
     * Height: 320 for 0x0406, 480 for 0x0407, -1 otherwise; width × height is the byte count
     * copied out, e.g. 288 × 320 = 92160.
     */
    public int getTargetHeight() {
        int ret = -1;
        switch (getProductId()) {
            case 0x0406:
                ret = 320;
                break;
            case 0x0407:
                ret = BIOMINI_SLIM_HEIGHT;
                break;
        }
        return ret;
    }

    /**
     * Walks the attached devices and stops at the first with vendor 0x16D1 and product 0x0406 or
     * 0x0407. It records the product id and sets bDeviceFound before checking permission, so
     * mCurrentPIC is known even while mDevice waits for the permission broadcast.
     */
    private void enumerate(IPermissionListener listener) {
        log("enumerating");
        HashMap<String, UsbDevice> devlist = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviter = devlist.values().iterator();
        while (deviter.hasNext()) {
            UsbDevice d = deviter.next();
            log("Found device: "
                    + String.format("", d.getVendorId(),
                    d.getProductId()));
            if (d.getVendorId() == 0x16D1 && (d.getProductId() == 0x0407 || d.getProductId() == 0x0406)) {
                mCurrentPIC = d.getProductId();
                bDeviceFound = true;
                log("Device under: " + d.getDeviceName());
                // Without permission the listener runs and the search ends; mDevice is then set
                // later by PermissionReceiver if the permission is granted.
                if (!mUsbManager.hasPermission(d)) {
                    log("onPermissionDenied called");
                    listener.onPermissionDenied(d);
                    break;
                } else {
                    log("startHandler_enumerate");
                    mDevice = d;
                    return;
                }
            }
        }
        if (!bDeviceFound) {
            log("no device found");
        }
    }

    /**
     * Called by a producer thread after it advanced m_nTop; sets the flag under the object lock
     * and wakes a thread blocked in iwait.
     */
    public synchronized void captured() {
        log("notify!!!!!!!!!!!!!!!!!!!!!!!!!");
        bFrameSignalled = true;
        notify();
        log("" + bFrameSignalled);
    }

    // A frame signalled while the capture loop was busy is taken at once, not waited for again.
    public synchronized void iwait() {
        // Waits at most 3000 ms; if no frame arrives, bIwakeupYou ends up false and the capture
        // loops take that as the end of the capture.
        try {
            if (!bFrameSignalled)
                wait(3000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        bIwakeupYou = bFrameSignalled;
        bFrameSignalled = false;
        log("" + bIwakeupYou);
    }

    /**
     * Reads the 0x0407 calibration block from the device EEPROM. Each read is a 4-byte request
     * (EEPROM address, 0x00, offset, length) with request 0xD6, followed by a read of that length
     * with request 0xD7 into Buffer.
     */
    private int Setting() {
        byte[] buf = new byte[64];
        byte[] Buffer = new byte[64];
        buf[0] = 0x01;
        // The EEPROM reads are bracketed by CMD_GET_SN writes of 1 here and 0 at the end, sent
        // with the raw request number rather than GetCmd's mapping.
        conn.controlTransfer(0x00, CMD_GET_SN, 0, 0, buf, 1, 0);
        buf[0] = (byte) OV_IIC_EEPROM_ADDR;
        buf[1] = 0x00;
        buf[2] = 0x04;
        buf[3] = 0x04;
        conn.controlTransfer(0x00, 0xD6, 0, 0, buf, 4, 0);
        conn.controlTransfer(0x80, 0xD7, 0, 0, Buffer, 4, 0);
        buf[0] = (byte) OV_IIC_EEPROM_ADDR;
        buf[1] = 0x00;
        buf[2] = 0x30;
        buf[3] = 0x20;
        conn.controlTransfer(0x00, 0xD6, 0, 0, buf, 4, 0);
        conn.controlTransfer(0x80, 0xD7, 0, 0, Buffer, 0x20, 0);
        // High byte shifted and kept signed, as it is not masked, low byte masked: bytes 0x01,
        // 0x2C give 300. Offsets 4, 8, 12, 16, 20 and 24 hold the N, A, S, U, L and NH exposures,
        // each followed two bytes later by its gain byte.
        m_NEH = (Buffer[4] << 8) | (Buffer[5] & 0xFF);
        m_NGH = Buffer[6];
        m_AEH = (Buffer[8] << 8) | (Buffer[9] & 0xFF);
        m_AGH = Buffer[10];
        m_SEH = (Buffer[12] << 8) | (Buffer[13] & 0xFF);
        m_SGH = Buffer[14];
        m_UEH = (Buffer[16] << 8) | (Buffer[17] & 0xFF);
        m_UGH = Buffer[18];
        m_LEH = (Buffer[20] << 8) | (Buffer[21] & 0xFF);
        m_LGH = Buffer[22];
        m_NHEH = (Buffer[24] << 8) | (Buffer[25] & 0xFF);
        m_NHGH = Buffer[26];
        log("" + m_NEH);
        log("" + m_NGH);
        log("" + m_AEH);
        log("" + m_AGH);
        log("" + m_SEH);
        log("" + m_SGH);
        log("" + m_UEH);
        log("" + m_UGH);
        log("" + m_LEH);
        log("" + m_LGH);
        log("" + m_NHEH);
        log("" + m_NHGH);


        // Second block: 0x20 bytes from EEPROM offset 0x50.
        buf[0] = (byte) OV_IIC_EEPROM_ADDR;
        buf[1] = 0x00;
        buf[2] = 0x50;
        buf[3] = 0x20;
        conn.controlTransfer(0x00, 0xD6, 0, 0, buf, 4, 0);
        conn.controlTransfer(0x80, 0xD7, 0, 0, Buffer, 32, 0);
        m_LRCH1 = (Buffer[4] << 8) | (Buffer[5] & 0xFF);
        m_LRCH2 = (Buffer[6] << 8) | (Buffer[7] & 0xFF);
        // m_LGCH1 and m_LGCH2 are 32-bit big-endian values from bytes 8–11 and 12–15.
        m_LGCH1 = (Buffer[8] << 24) | ((Buffer[9] & 0xFF) << 16) | ((Buffer[10] & 0xFF) << 8) | (Buffer[11] & 0xFF);
        m_LGCH2 = (Buffer[12] << 24) | ((Buffer[13] & 0xFF) << 16) | ((Buffer[14] & 0xFF) << 8) | (Buffer[15] & 0xFF);
        // m_EW and m_EH are handed to setESA by UFA_Init.
        m_EW = (Buffer[16] << 8) | (Buffer[17] & 0xFF);
        m_EH = (Buffer[18] << 8) | (Buffer[19] & 0xFF);
        log("" + m_LRCH1);
        log("" + m_LRCH2);
        log("" + m_LGCH1);
        log("" + m_LGCH2);
        log("" + m_EW);
        log("" + m_EH);

        buf[0] = 0x00;
        conn.controlTransfer(0x00, CMD_GET_SN, 0, 0, buf, 1, 0);

        return 1;
    }

    /**
     * Returns UFA_OK when a matching device was seen, even if permission was only just requested;
     * in that case mDevice is set only when the broadcast grants it and onDeviceAttached fires, so
     * UFA_Init before then returns UFA_ERR_NO_DEVICE.
     */
    public int UFA_FindDevice() {
        int nRet = UFA_OK;
        log("init()");
        init();
        // bDeviceFound is cleared on both branches so the next call reports only what its own
        // search sees.
        if (bDeviceFound == false) {
            nRet = UFA_ERR_NO_DEVICE;
            bDeviceFound = false;
        } else {
            bDeviceFound = false;
        }
        return nRet;
    }

    /**
     * Opens and claims the device matched earlier, finds its bulk endpoints, runs the native init
     * and then loads product settings and defaults. Returns UFA_ERR_ALREADY_INITIALIZED,
     * UFA_ERR_NO_DEVICE, UFA_ERR_PERMISSION_DENIED, UFA_ERROR or the native init code.
     */
    public int UFA_Init() {
        if (bInitialized == true) {
            log("already init");
            return UFA_ERR_ALREADY_INITIALIZED;
        }
        if (mDevice == null) {
            log("no device");
            return UFA_ERR_NO_DEVICE;
        }
        conn = mUsbManager.openDevice(mDevice);
        log("" + conn);
        if (conn == null) {
            // Probably no permission
            UFA_Uninit();
            return UFA_ERR_PERMISSION_DENIED;
        }
        // claimInterface with force true detaches any kernel driver from interface 0; on failure
        // the connection is closed and bInitialized stays false.
        if (!conn.claimInterface(mDevice.getInterface(0), true)) {
            log("can not connect device");
            conn.close();
            return UFA_ERROR;
        }

        UsbInterface usbIf = mDevice.getInterface(0);
        log("USB interface count: " + usbIf.getEndpointCount());
        // Only bulk endpoints are kept; with several of one direction, the last one found wins.
        for (int j = 0; j < usbIf.getEndpointCount(); j++) {
            if (usbIf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                log("EndPoint No : " + usbIf.getEndpoint(j).getEndpointNumber());

                if (usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                    epIN = usbIf.getEndpoint(j);
                } else {
                    epOUT = usbIf.getEndpoint(j);
                }
            }
        }
        // The native side is initialized only after the connection exists, and the product
        // calibration below runs only if it returns UFA_OK.
        int nRet = init(mDevice);
        if (nRet == UFA_OK) {
            if (mCurrentPIC == 0x0407) {
                // 0x0407 reads its calibration from the device EEPROM and passes the stored width
                // and height to setESA; 0x0406 reads its sensor version and offsets in
                // OC4_Setting.
                Setting();
                setESA(m_EW, m_EH);
            } else if (mCurrentPIC == 0x0406) {
                OC4_Setting();
                m_IntTime = 100000;
            }
            // Defaults: 10 s timeout, top sensitivity, security level 4, fast mode on, no fake
            // detection. Only the Java fields are set; the native SetParameter is not called for
            // them here.
            m_TimeOut = 10000;
            m_nSensitivity = 7;
            m_SecurityLevel = 4;
            m_FastMode = 1;
            m_DetectFake = 0;
            m_TemplateType = UFA_TEMPLATE_TYPE_SUPREMA;
            bInitialized = true;
            UFA_SetCaptureFrame(FRAME_RATE_MID);

            log(UFA_GetSerialNumber());
        }
        return nRet;
    }


    /**
     * Stops any capture, waits for it to release the device, then shuts down the native side and
     * closes the connection. A second call while one is in progress returns UFA_ERROR.
     */
    public int UFA_Uninit() {
        log("Uninit()");
        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        if (bUninitSet == true) {
            return UFA_ERROR;
        }

        bUninitSet = true;

        // When no abort has been requested, UFA_AbortCapturing is called; with no capture running
        // it returns UFA_ERROR at once, and the result is not used here.
        if (!bAbortCapturing) {
            UFA_AbortCapturing();
            Log.e(TAG, "UFA_AbortCapturing()");
        } else {
            Log.e(TAG, "UFA_AbortCapturing() passed");
        }

        // Busy-waits until CaptureFrameStop clears bUSBisdominated, so uninit and conn.close run
        // only after the loops have let go of the connection.
        while (bUSBisdominated) {
        }

        bInitialized = false;

        uninit();
        // mDevice is cleared, so UFA_FindDevice has to run again before the next UFA_Init.
        mDevice = null;

        conn.close();
        bUninitSet = false;
        return UFA_OK;
    }

    /**
     * Refused while capturing because the consumer thread reads mCallbackHandler on every frame.
     */
    public int UFA_SetCallback(IBioMiniCallback callbackHandler) {
        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        if (bUSBisdominated == true) {
            log("handle busy");
            return UFA_ERR_CAPTURE_RUNNING;
        }

        mCallbackHandler = callbackHandler;
        return UFA_OK;
    }

    /**
     * Unlike UFA_SetCallback this needs no UFA_Init, so the device callback can be in place before
     * UFA_FindDevice asks for permission.
     */
    public int UFA_SetDeviceCallback(IBioMiniDeviceCallback callbackHandler) {
        if (bUSBisdominated == true) {
            log("handle busy");
            return UFA_ERR_CAPTURE_RUNNING;
        }

        mCallbackDeviceHandler = callbackHandler;
        return UFA_OK;
    }

    /**
     * The value is stored and passed to the native side as given; the native result is not
     * returned.
     */
    public int UFA_SetTemplateType(int nTemplateType) {
        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        m_TemplateType = nTemplateType;
        SetTemplateType(nTemplateType);
        return UFA_OK;
    }

    /**
     * nTemplateType must have at least one element; the value is written to index 0.
     */
    public int UFA_GetTemplateType(int[] nTemplateType) {
        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }
        nTemplateType[0] = m_TemplateType;
        return UFA_OK;
    }


    /**
     * Clamps each value into its range before storing it; only fast mode and security level also
     * reach the native SetParameter, whose result is returned. Unknown parameters give UFA_ERROR.
     */
    public int UFA_SetParameter(int nParam, int nValue) {
        int nRet = UFA_OK;

        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        if (bUSBisdominated == true) {
            return UFA_ERR_CAPTURE_RUNNING;
        }

        switch (nParam) {
            case UFA_PARAM_TIMEOUT:
                if (nValue < 0) nValue = 0;
                m_TimeOut = nValue;
                break;
            case UFA_PARAM_SENSITIVITY:
                if (nValue < 0) nValue = 0;
                // Clamped to 0–7 because the value indexes the eight-entry tables pVarOC4,
                // pCountOC4, pStepsOC4, pVarS5 and pCountS5; e.g. 12 becomes 7.
                m_nSensitivity = nValue > 7 ? 7 : nValue;
                break;
            case UFA_PARAM_FAST_MODE:
                // Any value of 1 or more becomes 1, so 5 is stored as 1 and -3 as 0.
                if (nValue < 1) nValue = 0;
                else nValue = 1;
                m_FastMode = nValue;
                nRet = SetParameter(nParam, nValue);
                break;
            case UFA_PARAM_SECURITY_LEVEL:
                if (nValue < 1) nValue = 1;
                if (nValue > 7) nValue = 7;
                m_SecurityLevel = nValue;
                nRet = SetParameter(nParam, nValue);
                break;
            case UFA_PARAM_DETECT_FAKE:
                if (nValue < 0) nValue = 0;
                // Capped at 5; any value above 0 makes UFA_CaptureSingle run in mode 3.
                m_DetectFake = nValue > 5 ? 5 : nValue;
                break;
            default:
                nRet = UFA_ERROR;
                break;
        }

        return nRet;
    }

    /**
     * m_TimeOut is a long and is narrowed to int here.
     */
    public int UFA_GetParameter(int nParam, int[] nValue) {
        int nRet = UFA_OK;

        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        switch (nParam) {
            case UFA_PARAM_TIMEOUT:
                nValue[0] = (int) m_TimeOut;
                break;
            case UFA_PARAM_SENSITIVITY:
                nValue[0] = m_nSensitivity;
                break;
            case UFA_PARAM_FAST_MODE:
                nValue[0] = m_FastMode;
                break;
            case UFA_PARAM_SECURITY_LEVEL:
                nValue[0] = m_SecurityLevel;
                break;
            case UFA_PARAM_DETECT_FAKE:
                nValue[0] = m_DetectFake;
                break;
            default:
                nRet = UFA_ERROR;
                break;
        }

        return nRet;
    }

    /**
     * Reads 32 bytes with the product's serial-number request and decodes them with the platform
     * default charset; returns null unless exactly 32 bytes arrived.
     */
    public String UFA_GetSerialNumber() {
        byte[] cdata = new byte[34];
        int Ret = conn.controlTransfer(0x80, GetCmd(CMD_GET_SN), 0, 0, cdata, 32, 0);
        String str = new String(cdata, 0, 32);
        log(Ret + " serial: " + str);
        return (Ret == 32) ? str : null;
    }

    /**
     * For 0x0407 scales the stored exposures by 1/2, 2/3 or 4/5 for low, middle or high,
     * multiplying before dividing so 100 × 2 / 3 gives 66, then sends two register writes; for
     * 0x0406 it sends one register write while m_bOC4Half is set. Always returns 1.
     */
    public int UFA_SetCaptureFrame(int eFrameRateMode) {
        if (mCurrentPIC == 0x0407) {
            if (eFrameRateMode == FRAME_RATE_LOW) {
                log("SetFrameRate _ LOW ");
                m_NormalExposure = m_NormalExposure * 1 / 2;
                m_AdvancedExposure = m_AdvancedExposure * 1 / 2;
                m_UpperExposure = m_UpperExposure * 1 / 2;
                m_LowerExposure = m_LowerExposure * 1 / 2;
                m_LowerExposure = m_LowerExposure * 1 / 2;
                conn.controlTransfer(0x00, GetCmd(CMD_SET_REG), 0, 0, new byte[2], 2, 0);
                conn.controlTransfer(0x00, GetCmd(CMD_SET_REG), 0, 0, new byte[2], 2, 0);
            } else if (eFrameRateMode == FRAME_RATE_MID) {
                log("SetFrameRate _ MID ");
                m_NormalExposure = m_NormalExposure * 2 / 3;
                m_AdvancedExposure = m_AdvancedExposure * 2 / 3;
                m_UpperExposure = m_UpperExposure * 2 / 3;
                m_LowerExposure = m_LowerExposure * 2 / 3;
                m_LowerExposure = m_LowerExposure * 2 / 3;
                conn.controlTransfer(0x00, GetCmd(CMD_SET_REG), 0, 0, new byte[2], 2, 0);
                conn.controlTransfer(0x00, GetCmd(CMD_SET_REG), 0, 0, new byte[2], 2, 0);
            } else if (eFrameRateMode == FRAME_RATE_HIGH) {
                log("SetFrameRate _ HIGH ");
                m_NormalExposure = m_NormalExposure * 8 / 10;
                m_AdvancedExposure = m_AdvancedExposure * 8 / 10;
                m_UpperExposure = m_UpperExposure * 8 / 10;
                m_LowerExposure = m_LowerExposure * 8 / 10;
                m_LowerExposure = m_LowerExposure * 8 / 10;
                conn.controlTransfer(0x00, GetCmd(CMD_SET_REG), 0, 0, new byte[2], 2, 0);
                conn.controlTransfer(0x00, GetCmd(CMD_SET_REG), 0, 0, new byte[2], 2, 0);
            }
        } else if (mCurrentPIC == 0x0406 && m_bOC4Half) {
            logError("oc4 Setting........");
            conn.controlTransfer(0x00, GetCmd(CMD_SET_REG), 0, 0, new byte[2], 2, 0);
        }
        return 1;
    }

    /**
     * Records the five exposures in the m_*Exposure fields and sends all five exposure/gain pairs
     * in one 15-byte request 192 (0xC0). Each pair is three bytes, exposure high, exposure low,
     * gain low: exposure 300 with gain 5 gives 0x01, 0x2C, 0x05. Returns the byte count, or a
     * negative value that callers test against -1.
     */
    private int SetIntegrationTime(int nNormalExposure, int nNormalGain, int nAdvanceExposure, int nAdvanceGain, int nUpperExposure, int nUpperGain, int nLowerExposure, int nLowerGain, int nSpecialExposure, int nSpecialGain) {
        byte[] Buffer = new byte[64];
        m_NormalExposure = nNormalExposure;
        m_AdvancedExposure = nAdvanceExposure;
        m_UpperExposure = nUpperExposure;
        m_LowerExposure = nLowerExposure;
        m_SpecialExposure = nSpecialExposure;
        Buffer[0] = (byte) ((nNormalExposure >> 8) & 0x000000FF);
        Buffer[1] = (byte) (nNormalExposure & 0x000000FF);
        Buffer[2] = (byte) ((nNormalGain) & 0x000000FF);
        Buffer[3] = (byte) ((nAdvanceExposure >> 8) & 0x000000FF);
        Buffer[4] = (byte) (nAdvanceExposure & 0x000000FF);
        Buffer[5] = (byte) ((nAdvanceGain) & 0x000000FF);
        Buffer[6] = (byte) ((nUpperExposure >> 8) & 0x000000FF);
        Buffer[7] = (byte) (nUpperExposure & 0x000000FF);
        Buffer[8] = (byte) ((nUpperGain) & 0x000000FF);
        Buffer[9] = (byte) ((nLowerExposure >> 8) & 0x000000FF);
        Buffer[10] = (byte) (nLowerExposure & 0x000000FF);
        Buffer[11] = (byte) ((nLowerGain) & 0x000000FF);
        Buffer[9] = (byte) ((nLowerExposure >> 8) & 0x000000FF);
        Buffer[10] = (byte) (nLowerExposure & 0x000000FF);
        Buffer[11] = (byte) ((nLowerGain) & 0x000000FF);
        Buffer[12] = (byte) ((nSpecialExposure >> 8) & 0x000000FF);
        Buffer[13] = (byte) (nSpecialExposure & 0x000000FF);
        Buffer[14] = (byte) ((nSpecialGain) & 0x000000FF);

        int Ret = conn.controlTransfer(0x00, 192, 0, 0, Buffer, 15, 0);
        return Ret;
    }

    /**
     * Writes the exposure to sensor register 0x04 and the gain to both 0xDB and 0xDC, each cut to
     * its low 8 bits (200 becomes 0xC8); only the last write's result is returned.
     */
    private int SetOC4IntegrationTime(int Exp, int Gain) {
        int ret;
        OC4_SetRegister((byte) 0x04, (byte) Exp);
        OC4_SetRegister((byte) 0xDB, (byte) Gain);
        ret = OC4_SetRegister((byte) 0xDC, (byte) Gain);
        return ret;
    }

    /**
     * Sends the two bytes address, value with the raw CMD_SET_REG request (0xC3), not GetCmd's
     * mapping.
     */
    private int OC4_SetRegister(byte nAddr, byte nValue) {
        byte[] Buffer = new byte[64];
        Buffer[0] = nAddr;
        Buffer[1] = nValue;
        int ret = conn.controlTransfer(0x00, CMD_SET_REG, 0, 0, Buffer, 2, 0);
        return ret;
    }

    /**
     * Reads two bytes into a 64-byte buffer and returns the whole buffer.
     */
    private byte[] OC4_GetCompanyID() {
        byte[] buffer = new byte[64];
        conn.controlTransfer(0x80, CMD_GET_CID, 0, 0, buffer, 2, 0);
        return buffer;
    }

    /**
     * Reads one byte of connection info; non-zero sets m_bSpeed to USB_HI_SPEED and zero to
     * USB_FULL_SPEED. The raw reply is returned.
     */
    private byte[] OC4_Speed_Info() {
        byte[] buffer = new byte[4];
        conn.controlTransfer(0x80, CMD_CONNECT_INFO, 0, 0, buffer, 1, 0);
        m_bSpeed = USB_HI_SPEED;
        if (buffer[0] != 0) {
            m_bSpeed = USB_HI_SPEED;
        } else {
            m_bSpeed = USB_FULL_SPEED;
        }
        return buffer;
    }

    /**
     * Reads Length bytes from sAddr one byte per round trip: an address write with
     * CMD_SET_OV_EEPROM, then a one-byte read with CMD_GET_OV_EEPROM. Returns null when sAddr
     * exceeds 0xFF, Length exceeds 8 or the range passes 0x100; otherwise a 256-byte array whose
     * first Length bytes are filled, e.g. (0x08, 6) fills bytes 0–5 from offsets 8–13.
     */
    private byte[] OC4_Get_OV_EEPROM_OP5(int sAddr, int Length) {
        byte[] temp = new byte[1];
        byte[] Buf = new byte[256];
        byte[] buffer = new byte[64];
        int i;

        if (sAddr > 0xff || Length > 0x8 || (sAddr + Length) > 0x100) {
            Buf = null;
        } else {
            for (i = 0; i < Length; i++) {
                buffer[0] = (byte) OV_IIC_EEPROM_ADDR;
                buffer[1] = 0x00;
                buffer[2] = (byte) ((sAddr) + i);
                buffer[3] = 0x1;
                conn.controlTransfer(0x00, CMD_SET_OV_EEPROM, 0, 0, buffer, 4, 0);
                conn.controlTransfer(0x80, CMD_GET_OV_EEPROM, 0, 0, temp, 1, 0);
                System.arraycopy(temp, 0, Buf, i, 1);
            }
        }

        return Buf;
    }

    /**
     * Queries the 0x0406 device, echoes the speed byte back with request CMD_READ_FRAME_N and
     * reads EEPROM bytes 0–1; when they hold 0x11, 0x05 the sensor counts as version 1 and its
     * exposure and X/Y offsets are loaded. Returns 1.
     */
    private int OC4_Setting() {
        byte[] buffer;
        byte[] Buf;
        byte[] speed_value;
        OC4_GetCompanyID();
        speed_value = OC4_Speed_Info();
        conn.controlTransfer(0x00, CMD_READ_FRAME_N, 0, 0, speed_value, 1, 0);
        buffer = OC4_Get_OV_EEPROM_OP5(0x00, 2);
        if (buffer[0] == 0x11 && buffer[1] == 0x05) {
            m_nSensorVer = 1;
            Buf = OC4_Get_OV_EEPROM_OP5(0x08, 6);
            // Six bytes from offset 8: exposure in bytes 0–1, X offset in 2–3, Y offset in 4–5,
            // each high byte first and kept signed; e.g. 0x00, 0xC8 gives 200.
            m_nXoffsetOP5 = (Buf[3] & 0xFF) + (Buf[2] << 8);
            m_nYoffsetOP5 = (Buf[5] & 0xFF) + (Buf[4] << 8);
            m_nExposureOP5 = (Buf[1] & 0xFF) + (Buf[0] << 8);

        }
        return 1;
    }

    public boolean UFA_IsCapturing() {
        return bUSBisdominated;
    }

    /**
     * Fills all 153600 bytes with 0xFF and clears isCaptured, so extraction and WSQ export return
     * UFA_ERR_NOT_CAPTURED until the next successful capture.
     */
    public int UFA_ClearCaptureImageBuffer() {
        if (bInitialized == false) {
            log("no init");
            return UFA_ERR_NOT_INITIALIZED;
        }
        Arrays.fill(m_ImageLast, 0, 153600, (byte) 0xFF);
        isCaptured = false;
        log("set isCaptured false(UFA_ClearCaptureImageBuffer)");
        return UFA_OK;
    }


    boolean bIsAfterAbortCpaturing = true;

    /**
     * Returns UFA_ERROR when no capture runs. Otherwise it waits, a fixed 1 s on 0x0407 or up to
     * 20 × 100 ms on 0x0406 until the capture ends on its own, then interrupts the producer thread
     * and sets bAbortCapturing, which StartCapturingLoop sees after its next wake.
     */
    public int UFA_AbortCapturing() {
        if (bIsAfterAbortCpaturing == true) {
            if (!UFA_IsCapturing()) {
                return UFA_ERROR;
            }
            if (bInitialized == false) {
                log("no init");
                return UFA_ERR_NOT_INITIALIZED;
            }
            if (mCurrentPIC == 0x0407) {
                SystemClock.sleep(1000);
            } else if (mCurrentPIC == 0x0406) {
                for (int tiemout = 0; UFA_IsCapturing() && tiemout < 20; tiemout++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            log("abort return");
            if (mUsbThread != null) {
                log("interrupt");
                // An interrupt makes a pending Thread.sleep in the OC4 producers throw
                // InterruptedException, which they catch and print before looping on; the loops
                // themselves end when bThreadFlag is cleared.
                mUsbThread.interrupt();
                mUsbThread = null;
            }
            bAbortCapturing = true;
            bIsAfterAbortCpaturing = true;
        }
        return UFA_OK;

    }

    /**
     * Prepares the device for a capture and marks it running: sets exposure and gain, waits 70 ms
     * and stamps m_Start; 0x0406 then sends the LED command and returns, while 0x0407 also resets
     * the per-capture state and reads one background frame. Returns 1 on success and 0 when a
     * transfer returned -1, after which callers run CaptureFrameStop.
     */
    private int CaptureFrameStart() {
        logError("CaptureFrameStart()");
        // Set first, so UFA_IsCapturing reports true even if this start fails; CaptureFrameStop
        // clears it.
        bUSBisdominated = true;
        bAbortCapturing = false;
        isCaptured = false;
        int Ret = -1;

        if (mCurrentPIC == 0x0407) {
            logError("CaptureFrameStart()-1");
            Ret = SetIntegrationTime(m_NHEH, m_NHGH, m_AEH, m_AGH, m_UEH, m_UGH, m_LEH, m_LGH, m_SEH, m_SGH);
            logError("CaptureFrameStart()-2");
        } else if (mCurrentPIC == 0x0406) {
            logError("CaptureFrameStart()-1 OC4");
            SetOC4IsFingerParams(true);
            logError("CaptureFrameStart()-2 OC4");
            if (m_nSensorVer == 1)
                m_OC4ExpPre = Math.max(0xb8, (Math.min(0xd8, m_NEH - 235 + 200)));
            else m_OC4ExpPre = OC4_EXP_PRE;
            m_OC4GainPre = OC4_GAIN_PRE;
            Ret = SetOC4IntegrationTime(m_OC4ExpPre, m_OC4GainPre);
        }
        if (Ret == -1) {
            return 0;
        }
        try {
            Thread.sleep(70);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // The timeouts of the capture loops are measured from here.
        m_Start = System.currentTimeMillis();


        if (mCurrentPIC == 0x0407) {
            logError("CaptureFrameStart()-3");
            Ret = conn.controlTransfer(0x00, GetCmd(CMD_LED_CTRL), 0, 0, new byte[1], 1, 0);
            logError("CaptureFrameStart()-4");
        } else if (mCurrentPIC == 0x0406) {
            byte[] cmdBuf = new byte[64];
            cmdBuf[0] = 0x00;
            conn.controlTransfer(0x00, GetCmd(CMD_LED_CTRL), 0, 0, cmdBuf, 1, 0);
            // 0x0406 takes no background frame and returns here.
            return 1;
        }

        if (Ret == -1) {
            return 0;
        }
        logError("CaptureFrameStart()-5");

        // Per-capture state of the 0x0407 loops: rings empty with m_nTop at -1, counters and flags
        // cleared.
        m_bIsPrev = 0;
        m_bIsRawPrevN = 0;
        m_bIsRawPrevA = 0;
        m_bFakeResult = 0;
        m_nTop = -1;
        m_pn = -1;
        m_bTopIter = false;
        m_nLTop = 0;
        m_bLTopIter = false;
        m_nFrameCount = 0;
        int[] pVarS5 = new int[]{200, 180, 160, 140, 120, 100, 80, 60};
        boolean reqres = false;

        // Each request is bound to the IN endpoint before the read command is sent; only the last
        // initialize result is kept in reqres.
        for (int i = 0; i < 22; i++) {
            reqres = requestStartCapture[i].initialize(conn, epIN);
        }
        logError("req init res: " + reqres);
        logError("Send Start bulk trasfer");
        byte[] cdata2 = new byte[64];
        logError("CaptureFrameStart()-6");

        // Tells the device to send an N frame; its 6-byte reply is only logged. On -1 the 22
        // requests are closed before returning 0.
        Ret = conn.controlTransfer(0x80, CMD_READ_FRAME_N, 0, 0, cdata2, 6, 0);
        logError("Start bulk trasfer res: " + Ret + "value: " + cdata2[0] + " " + cdata2[1] + " " + cdata2[2] + " " + cdata2[3] + " " + cdata2[4] + " " + cdata2[5]);
        if (Ret == -1) {
            for (int i = 0; i < 22; i++) {
                requestStartCapture[i].close();
            }
            return 0;
        }
        logError("CaptureFrameStart()-6-1");

        // All 22 reads are queued at once and requestWait runs 22 times, so the method goes on
        // only after every queued read has completed.
        for (int i = 0; i < 22; i++) {
            UsbRequest req = requestStartCapture[i];
            req.queue(dataqStartCapture[i], 16384);
        }
        logError("CaptureFrameStart()-6-2");
        UsbRequest finalreq;
        logError("CaptureFrameStart()-6-3");
        for (int i = 0; i < 22; i++) {
            finalreq = conn.requestWait();

            logError(finalreq);
        }
        logError("CaptureFrameStart()-6-4 ");
        // Chunk i / 16384 lands at offset i: 22 chunks give 360448 bytes, and bytes 360448–387071
        // are set to 0xFF.
        for (int i = 0; i < 360448; i += 16384) {
            byte[] temp = dataqStartCapture[i / 16384].array();
            System.arraycopy(temp, 0, m_ImageBufferBG, i, 16384);
        }
        logError("CaptureFrameStart()-6-5");
        Arrays.fill(m_ImageBufferBG, 360448, 387072, (byte) 0xFF);
        for (int i = 0; i < 22; i++) {
            requestStartCapture[i].close();
        }
        logError("bulk transfer end");
        logError("CaptureFrameStart()-7");
        // Tests the background frame for a finger in the region at x 32, y 64, width 896, height
        // 432, with the threshold of the current sensitivity.
        int nFingerOn = DetectFingerprintArea(m_ImageBufferBG, m_ImageBufferBG, 32, 64, 896, 432, pVarS5[m_nSensitivity]);
        logError("CaptureFrameStart()-8");
        logError("DetectFingerprintArea");

        // Finger present and no background yet: a background is estimated from this frame by
        // BKCompensateSelf2D, and isBackGround stays false. No finger: this frame becomes the
        // background and isBackGround is set. Finger present with a background already taken:
        // neither branch runs and the earlier m_ImageBG is kept.
        if (nFingerOn == 1 && isBackGround == false) {
            byte[] test = Arrays.copyOf(m_ImageBufferBG, 387072);
            log("Make psudo");
            logError("CaptureFrameStart()-9");
            BKCompensateSelf2D(test, m_ImageBufferBG, tmpBuffer);
            logError("CaptureFrameStart()-10");
            Comp(m_ImageBufferBG, m_ImageBG);
        } else if (nFingerOn != 1 || isBackGround == false) {
            log("Get Background");
            isBackGround = true;
            Comp(m_ImageBufferBG, m_ImageBG);
            log("comp");
        }
        return 1;
    }

    /**
     * Starts a preview and returns at once: after CaptureFrameStart it sets mode 2 and starts a
     * producer (UsbPrevBulkLoop for 0x0407, UsbPrevBulkLoopOC4 for 0x0406) and a
     * StartCapturingLoop consumer, which delivers each frame through onCaptureCallback on its own
     * thread. The preview ends on timeout, abort or a stalled producer, and the consumer then
     * calls CaptureFrameStop.
     */
    public int UFA_StartCapturing() {
        log("startcapturing()");
        if (UFA_IsCapturing() == true) {
            log("but UFA_IsCapturing()");
            return UFA_ERR_CAPTURE_RUNNING;
        }
        if (bInitialized == false) {
            log("no init");
            return UFA_ERR_NOT_INITIALIZED;
        }
        if (bUSBisdominated == true) {
            log("handle busy");
            return UFA_ERR_CAPTURE_RUNNING;
        }

        int res = CaptureFrameStart();

        if (res == 0) {
            CaptureFrameStop();
            return UFA_ERR_CAPTURE_FAILED;
        }
        // Mode 2 keeps the 0x0407 producer running after a finger is found; only modes 1 and 3
        // stop it.
        m_nCaptureMode = 2;
        bThreadFlag = true;

        // The producer signals this StartCapturingLoop's own captured/iwait pair, not the outer
        // pair used by UFA_CaptureSingle.
        mStartCapturingLoop = new StartCapturingLoop(this);
        mStartCapturingThread = new Thread(mStartCapturingLoop);

        if (mCurrentPIC == 0x0407) {
            mSLoop = new UsbPrevBulkLoop(mStartCapturingLoop);
        } else if (mCurrentPIC == 0x0406) {
            mSLoop = new UsbPrevBulkLoopOC4(mStartCapturingLoop);
        }

        // The producer starts first; the consumer spins on m_nTop until the first frame is in.
        mUsbThread = new Thread(mSLoop);
        mUsbThread.start();
        mStartCapturingThread.start();

        return UFA_OK;
    }

    /**
     * Blocks the calling thread until a finger is found, the timeout passes or no frame arrives
     * for 3 s. A producer thread fills the frame rings while this method waits on iwait, processes
     * the newest slot and calls onCaptureCallback for each finger-free frame. On success it copies
     * the image into pImage, which must hold getTargetWidth() × getTargetHeight() bytes, and
     * returns UFA_OK; otherwise UFA_ERR_CAPTURE_FAILED.
     */
    public int UFA_CaptureSingle(byte[] pImage) {

        log("capturesingle()");
        int res;
        int nImageWidth, nImageHeight, nBytesImage, nBytesToRead, nBlockCount;
        if (mCurrentPIC == 0x0407) {
            nImageWidth = 896;
            nImageHeight = 432;
            // For 0x0407 nBytesImage is 896 × 432 = 387072, so the finger flag read below sits at
            // index 387080, the last byte of each ring slot.
            nBytesImage = nImageWidth * nImageHeight;
            nBytesToRead = nBytesImage - 10240;
            nBlockCount = nBytesToRead / 16384;
        } else if (mCurrentPIC == 0x0406) {
            nImageWidth = 656;
            nImageHeight = 480;
            nBytesImage = nImageWidth * nImageHeight;
            nBytesToRead = nBytesImage - 3584;
        } else {
            nImageWidth = 0;
            nImageHeight = 0;
            nBytesImage = nImageWidth * nImageHeight;
        }

        if (bInitialized == false) {
            log("no init");
            return UFA_ERR_NOT_INITIALIZED;
        }

        if (bUSBisdominated == true) {
            log("handle busy");
            return UFA_ERR_CAPTURE_RUNNING;
        }

        res = CaptureFrameStart();
        if (res == 0) {
            CaptureFrameStop();
            return UFA_ERR_CAPTURE_FAILED;
        }
        // Fake detection makes this a mode-3 capture, in which the bulk loop also reads the extra
        // frames of ReadLFDFrameInBulk before signalling.
        if (m_DetectFake > 0)
            m_nCaptureMode = 3;
        else
            m_nCaptureMode = 1;

        bThreadFlag = true;
        if (mCurrentPIC == 0x0407) {
            mLoop = new UsbBulkLoop(this);
            mUsbThread = new Thread(mLoop);
            mUsbThread.start();
            boolean bcheckCorr = false;
            byte nFingerOn;
            while (bThreadFlag) {
                // Spins without waiting until the producer has stored its first frame and m_nTop
                // leaves -1.
                if (m_nTop <= -1) continue;
                iwait();
                log("" + bIwakeupYou);
                // False means iwait timed out after 3 s without a frame, e.g. because the producer
                // stopped after a failed transfer.
                if (bIwakeupYou == false) break;
                m_pn = m_nTop;
                // Comp converts both raw frames of the newest slot into the 496 × 352 working
                // images.
                Comp(m_pFullBufferN[m_nTop], m_Image);
                Comp(m_pFullBufferA[m_nTop], m_ImageA);
                // finger flag stored by the bulk loop after the image data
                nFingerOn = m_pFullBufferN[m_nTop][nBytesImage + 8];
                // With a finger, GetPreprocessedImage merges the background with the N and A
                // images into m_ImageLast, using weights 1, 0.4 and 0.03 and offsets 176, 64.
                if (nFingerOn == 1 && bcheckCorr == false) {
                    log("GetPreprocessedImage");
                    GetPreprocessedImage(m_ImageBG, m_Image, m_ImageA, m_ImageLast,
                            496, 352, 1f, 0.4f, 0.03f, 1, 0, 176, 64);
                } else if (nFingerOn == 1) {
                    log("GetPreprocessedImage");
                    GetPreprocessedImage(m_ImageBG, m_Image, m_Image, m_ImageLast,
                            496, 352, 1f, 0.4f, 0.03f, 1, 0, 176, 64);
                } else {
                    // Without a finger m_ImageLast is not rewritten, so the callback below gets
                    // the image last stored there.
                    log("GetPreprocessedImage");
                }
                log("Check!!!!!!!!!!!!!!!!!!!!!!!!");
                if (nFingerOn == 1) {
                    log("");
                    // In modes 1 and 3 the producer has already stopped itself after setting this
                    // flag, so the loop ends here too.
                    isCaptured = true;
                    break;
                } else {
                    if (mCallbackHandler != null) {
                        mCallbackHandler.onCaptureCallback(m_ImageLast, getTargetWidth(), getTargetHeight(), 500, isCaptured);
                    }
                }
                if (m_TimeOut == 0) {
                    // This case means, capture will be end "UFA_AbortCapturing"
                } else if (m_TimeOut != 0 && System.currentTimeMillis() - m_Start > m_TimeOut) {
                    if (mCallbackHandler != null) {
                        mCallbackHandler.onErrorOccurred("Capture Timeout");
                    }
                    // Capture is timeout.
                    break;
                }
            }
            log("UFA_Capturesingle --> set bThreadFlag");
            // Clearing the flag also ends the producer loop if it is still running.
            bThreadFlag = false;
        } else if (mCurrentPIC == 0x0406) {
            mLoop = new UsbBulkLoopOC4(this);
            mUsbThread = new Thread(mLoop);
            mUsbThread.start();
            // 0x280 × 0x1E0 is 640 × 480, the cropped frame the OC4 producer stores; the extra 64
            // bytes match the size copied from each slot.
            short nTargetImgWidth = 0x280;
            short nTargetImgHeight = 0x1e0;
            while (bThreadFlag) {
                if (m_nTop <= -1) continue;
                iwait();
                if (bIwakeupYou == false) break;
                // Each frame is converted from the raw slot, tested for touch with the
                // sensitivity's variance and count, reduced to 288 × 320 (pre-filled with 220) and
                // judged by IsFingerOnOC4.
                byte[] tmpBuf1 = new byte[nTargetImgWidth * nTargetImgHeight + 64];
                Arrays.fill(tmpBuf1, (byte) 0);
                ConvertImage2(m_pFullBufferN[m_nTop], tmpBuf1, nTargetImgWidth, nTargetImgHeight);
                boolean bFingerTouch = IsOC4FingerTouch(m_pFullBufferN[m_nTop], 1, pVarOC4[m_nSensitivity], pCountOC4[m_nSensitivity], nTargetImgWidth * nTargetImgHeight + 64);
                log("IsOC4FingerTouch : " + bFingerTouch);

                int[] gainStep = new int[1];
                byte[] processedImg = new byte[288 * 320];
                Arrays.fill(processedImg, (byte) 220);

                CompOC4(tmpBuf1, processedImg, 288, 320);
                // IsFingerOnOC4 receives this object and the step count for the current
                // sensitivity; gainStep is an output array that this loop does not read.
                boolean bIsFingerOn = IsFingerOnOC4(this, processedImg, 288, 320, bFingerTouch, gainStep, pStepsOC4[m_nSensitivity]);
                log("" + bIsFingerOn);
                if (bIsFingerOn) {
                    byte[] output = new byte[288 * 320];
                    // On a finger the post-processed image goes into the first 92160 bytes of
                    // m_ImageLast and the LED command is sent with 0x01 before the loop is left.
                    OC4PostProcessing(processedImg, m_pFullBufferN[m_nTop], output);

                    System.arraycopy(output, 0, m_ImageLast, 0, 288 * 320);
                    byte[] buffer = new byte[64];
                    buffer[0] = 0x01;
                    conn.controlTransfer(0x00, GetCmd(CMD_LED_CTRL), 0, 0, buffer, 1, 0);
                    isCaptured = true;
                    break;
                }


                {
                    if (mCallbackHandler != null) {
                        mCallbackHandler.onCaptureCallback(m_ImageLast, getTargetWidth(), getTargetHeight(), 500, isCaptured);
                    }
                }
                if (m_TimeOut == 0) {
                    // This case means, capture will be end "UFA_AbortCapturing"
                } else if (m_TimeOut != 0 && System.currentTimeMillis() - m_Start > m_TimeOut) {
                    if (mCallbackHandler != null) {
                        mCallbackHandler.onErrorOccurred("Capture Timeout");
                    }
                    // Capture is timeout.
                    break;
                }
            }

            // The OC4 producer does not stop on a finger; clearing bThreadFlag here is what ends
            // it.
            bThreadFlag = false;

        }
        // Runs on every exit path of both loops, releasing the device before the result is copied
        // out.
        CaptureFrameStop();
        if (m_nCaptureMode == 3) {
            if (m_bLFDGet == true) {
                log("get lfd result");
            }

        }
        log("capture function end");
        if (isCaptured) {
            if (mCurrentPIC == 0x0407) {
                // 153600 = 320 × 480 bytes for 0x0407, 92160 = 288 × 320 for 0x0406.
                System.arraycopy(m_ImageLast, 0, pImage, 0, 153600);
            } else if (mCurrentPIC == 0x0406) {
                System.arraycopy(m_ImageLast, 0, pImage, 0, 288 * 320);
            }
            return UFA_OK;
        }
        return UFA_ERR_CAPTURE_FAILED;

    }

    /**
     * Ends a capture from the caller's or the consumer's thread: drops the thread and runnable
     * references, interrupts the producer, sends the product's LED command (0x0406 also switches
     * the native finger parameters off) and clears bUSBisdominated last, which releases
     * UFA_Uninit's wait and lets a new capture start.
     */
    private void CaptureFrameStop() {
        log("CaptureFrameStop()");

        mCount = 0;
        mStartCapturingLoop = null;
        mStartCapturingThread = null;
        if (mUsbThread != null) {
            mUsbThread.interrupt();
            mUsbThread = null;
        }
        mLoop = null;
        mSLoop = null;
        mUsbThread = null;
        log("");
        if (mCurrentPIC == 0x0407) {
            conn.controlTransfer(0x00, CMD_LED_CTRL, 0, 0, new byte[4], 1, 0);
        }
        if (mCurrentPIC == 0x0406) {
            byte[] buffer = new byte[64];
            buffer[0] = 0x01;
            SetOC4IsFingerParams(false);
            conn.controlTransfer(0x00, CMD_LED_CTRL, 0, 0, buffer, 1, 0);
        }
        bUSBisdominated = false;
        log("domi end");
    }

    /**
     * Reads four extra 0x0407 frames after a mode-3 capture. With every exposure set to the normal
     * value, it runs one sequence each for the request pairs 0xE3/0xE4, 0xE8/0xE9, 0xEA/0xEB and
     * 0xEC/0xEE, filling m_pUpperIRImage, m_pLowerIRImage, m_pOnAndIRImage and m_pOffAndIRImage in
     * that order. Returns false as soon as a start request fails, leaving the later images as they
     * were.
     */
    private boolean ReadLFDFrameInBulk() {
        int Ret;
        int i;
        byte[] Buffer = new byte[64];
        // Local requests and buffers; 24 slots are allocated but only the first 22 are used,
        // matching one 360448-byte frame.
        UsbRequest[] request = new UsbRequest[22 + 2];
        ByteBuffer[] dataq = new ByteBuffer[22 + 2];
        for (i = 0; i < 22; i++) {
            dataq[i] = ByteBuffer.allocate(16384);
            request[i] = new UsbRequest();
        }
        SetIntegrationTime(m_NEH, m_NGH, m_NEH, m_NGH, m_UEH, m_UGH, m_LEH, m_LGH, m_SEH, m_SGH);
        log("" + m_NHEH + "" + m_AEH);

//Upper
        Arrays.fill(Buffer, 0, 64, (byte) 0x00);
        // Each sequence: a 6-byte start read, 22 bulk reads queued and all waited for, the
        // requests closed, the data copied with the tail set to 0xFF, then a one-byte closing
        // write whose result is not checked.
        Ret = conn.controlTransfer(0x80, 0xE3, 0, 0, Buffer, 6, 0);
        if (Ret < 0) {
            return false;
        }

        for (i = 0; i < 22; i++) {
            request[i].initialize(conn, epIN);
        }
        for (i = 0; i < 22; i++) {
            request[i].setClientData(this);
            request[i].queue(dataq[i], 16384);
        }
        for (i = 0; i < 22; i++)
            conn.requestWait();
        for (i = 0; i < 22; i++)
            request[i].close();
        for (i = 0; i < 360448; i += 16384) {
            byte[] temp = dataq[i / 16384].array();
            System.arraycopy(temp, 0, m_pUpperIRImage, i, 16384);
        }
        Arrays.fill(m_pUpperIRImage, 360448, 387072, (byte) 0xFF);

        Ret = conn.controlTransfer(0x00, 0xE4, 0, 0, new byte[4], 1, 0);

//Lower
        Arrays.fill(Buffer, 0, 64, (byte) 0x00);
        Ret = conn.controlTransfer(0x80, 0xE8, 0, 0, Buffer, 6, 0);
        if (Ret < 0) {
            return false;
        }

        for (i = 0; i < 22; i++) {
            request[i].initialize(conn, epIN);
        }
        for (i = 0; i < 22; i++) {
            request[i].setClientData(this);
            request[i].queue(dataq[i], 16384);
        }
        for (i = 0; i < 22; i++)
            conn.requestWait();
        for (i = 0; i < 22; i++)
            request[i].close();
        for (i = 0; i < 360448; i += 16384) {
            byte[] temp = dataq[i / 16384].array();
            System.arraycopy(temp, 0, m_pLowerIRImage, i, 16384);
        }
        Arrays.fill(m_pLowerIRImage, 360448, 387072, (byte) 0xFF);
        Ret = conn.controlTransfer(0x00, 0xE9, 0, 0, new byte[4], 1, 0);

//LED ON
        Arrays.fill(Buffer, 0, 64, (byte) 0x00);
        Ret = conn.controlTransfer(0x80, 0xEA, 0, 0, Buffer, 6, 0);
        if (Ret < 0) {
            return false;
        }
        for (i = 0; i < 22; i++) {
            request[i].initialize(conn, epIN);
        }
        for (i = 0; i < 22; i++) {
            request[i].setClientData(this);
            request[i].queue(dataq[i], 16384);
        }
        for (i = 0; i < 22; i++)
            conn.requestWait();
        for (i = 0; i < 22; i++)
            request[i].close();
        for (i = 0; i < 360448; i += 16384) {
            byte[] temp = dataq[i / 16384].array();
            System.arraycopy(temp, 0, m_pOnAndIRImage, i, 16384);
        }
        Arrays.fill(m_pOnAndIRImage, 360448, 387072, (byte) 0xFF);

        Ret = conn.controlTransfer(0x00, 0xEB, 0, 0, new byte[4], 1, 0);

//LED OFF

        Arrays.fill(Buffer, 0, 64, (byte) 0x00);

        Ret = conn.controlTransfer(0x80, 0xEC, 0, 0, Buffer, 6, 0);
        if (Ret < 0) {
            return false;
        }

        for (i = 0; i < 22; i++) {
            request[i].initialize(conn, epIN);
        }
        for (i = 0; i < 22; i++) {
            request[i].setClientData(this);
            request[i].queue(dataq[i], 16384);
        }
        for (i = 0; i < 22; i++)
            conn.requestWait();
        for (i = 0; i < 22; i++)
            request[i].close();

        for (i = 0; i < 360448; i += 16384) {
            byte[] temp = dataq[i / 16384].array();
            System.arraycopy(temp, 0, m_pOffAndIRImage, i, 16384);
        }
        Arrays.fill(m_pOffAndIRImage, 360448, 387072, (byte) 0xFF);
        Ret = conn.controlTransfer(0x00, 0xEE, 0, 0, new byte[4], 1, 0);
        return true;
    }

    /**
     * Needs an initialized SDK, a captured image and nBufferSize of at least 256. The native
     * Extract, given no image argument, fills a temporary buffer; on UFA_OK its size and quality
     * are copied out and pTemplate must hold that many bytes. Other native codes are returned as
     * they are.
     */
    public int UFA_ExtractTemplate(byte[] pTemplate, int[] nTemplateSize, int[] nQuality, int nBufferSize) {
        int ret;
        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        if (!isCaptured) {
            return UFA_ERR_NOT_CAPTURED;
        }

        if (nBufferSize < 256) {
            return UFA_ERR_INVALID_PARAMETERS;
        }

        byte[] exTemplate = new byte[nBufferSize];
        int[] exTemplateSize = new int[4];
        int[] exQuality = new int[4];

        ret = Extract(exTemplate, exTemplateSize, nBufferSize, exQuality);
        if (ret == UFA_OK) {
            log("" + exTemplateSize[0]);
            System.arraycopy(exTemplate, 0, pTemplate, 0, exTemplateSize[0]);
            nTemplateSize[0] = exTemplateSize[0];
            nQuality[0] = exQuality[0];
            return UFA_OK;
        } else {
            log("extraction fail");
            return ret;
        }
    }

    /**
     * Compares two templates in the native code; unlike extraction it needs no captured image. The
     * match result is written to nResult[0] and the native return code is returned.
     */
    public int UFA_Verify(byte[] pTemplate1, int nTemplate1Size, byte[] pTemplate2, int nTemplate2Size, int[] nResult) {
        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        int[] verificationResult = new int[4];
        int ret = Verify(pTemplate1, nTemplate1Size, pTemplate2, nTemplate2Size, verificationResult);
        nResult[0] = verificationResult[0];

        return ret;
    }

    /**
     * Encodes the captured image to WSQ at fBitRate through the native side into a temporary
     * buffer of nBufferSize bytes, then copies the produced size into pWSQImage; needs UFA_Init
     * and a captured image.
     */
    public int UFA_GetCaptureImageBufferToWSQBuffer(byte[] pWSQImage, int[] nWSQImageSize, int nBufferSize, float fBitRate) {
        int ret;

        if (bInitialized == false) {
            return UFA_ERR_NOT_INITIALIZED;
        }

        if (!isCaptured) {
            return UFA_ERR_NOT_CAPTURED;
        }
        byte[] outImage = new byte[nBufferSize];
        int[] outImageSize = new int[4];

        ret = SaveCaptureImageBufferToWSQBuffer(outImage, outImageSize, nBufferSize, fBitRate);
        if (ret == UFA_OK) {
            log("" + outImageSize[0]);
            System.arraycopy(outImage, 0, pWSQImage, 0, outImageSize[0]);
            nWSQImageSize[0] = outImageSize[0];
            return UFA_OK;
        } else {
            log("wsq encoding fail");
            return ret;
        }
    }

    public String UFA_GetVersionString() {
        return "BioMini Android SDK v1.2.310";
    }

    /**
     * UFA_OK maps to an empty string, and any unlisted code, including UFA_ERR_FILE_EXIST_ALREADY,
     * to "Code Error".
     */
    public String UFA_GetErrorString(int ErrorCode) {
        String ret = "";
        switch (ErrorCode) {
            case UFA_OK:
                ret = "";
                break;
            // Common
            case UFA_ERROR:
                ret = "ERROR";
                break;
            case UFA_ERR_LICENSE_NOT_MATCH:
                ret = "License Error";
                break;
            case UFA_ERR_NOT_SUPPORTED:
                ret = "Not supported operation";
                break;
            case UFA_ERR_INVALID_PARAMETERS:
                ret = "Invalid Parameter";
                break;
            // Device
            case UFA_ERR_ALREADY_INITIALIZED:
                ret = "SDK is already initialized";
                break;
            case UFA_ERR_NOT_INITIALIZED:
                ret = "SDK is not initialized";
                break;
            case UFA_ERR_NO_DEVICE:
                ret = "No device. connecting a device, try Find Device first";
                break;
            case UFA_ERR_PERMISSION_DENIED:
                ret = "The USB permission is canceled. After re-plug the device and try Uninit > Find device > Init";
                break;
            case UFA_ERR_CAPTURE_RUNNING:
                ret = "Capture is running";
                break;
            case UFA_ERR_CAPTURE_FAILED:
                ret = "Capture failed";
                break;
            case UFA_ERR_NOT_CAPTURED:
                ret = "There is no properly captured image";
                break;
            case UFA_ERR_EXTRACTION_FAILED:
                ret = "Extraction failed";
                break;
            case UFA_ERR_TEMPLATE_TYPE:
                ret = "Template type error";
                break;
            default:
                ret = "Code Error";
                break;
        }

        return ret;
    }

    /**
     * Has an empty body, so every log call in this class is dropped; only logError and
     * logErrorTagged write to the Android log.
     */
    private void log(Object msg) {
    }

    private void logPrint(Object msg) {
    }

    /**
     * Ignores null and writes at error level under TAG, framed by >==< markers.
     */
    private void logError(Object msg) {
        if (msg == null) return;
        Log.e(TAG, ">==< " + msg.toString() + " >==<");
    }

    private void logErrorTagged(String tag, Object msg) {
        Log.e(">>" + tag + "<<", msg.toString());
    }

    /**
     * Turns a command constant into the request number of the current product. 0x0407 handles
     * five, changing CMD_SET_REG (0xC3 to 0xD1) and CMD_GET_SN (0xC9 to 0xDB) and keeping the
     * other three; 0x0406 passes four through unchanged. Any other pair, e.g. CMD_READ_FRAME on
     * 0x0407 or any command before a device is matched, gives 0x00.
     */
    private int GetCmd(int keyword) {
        if (mCurrentPIC == 0x0407) {
            switch (keyword) {
                case CMD_SET_REG:
                    return 0xd1;
                case CMD_GET_SN:
                    return 0xdb;
                case CMD_LED_CTRL:
                    return 0xc2;
                case CMD_READ_FRAME_N:
                    return 0xe1;
                case CMD_READ_FRAME_A:
                    return 0xe2;
            }
        } else if (mCurrentPIC == 0x0406) {
            switch (keyword) {
                case CMD_READ_FRAME:
                    return CMD_READ_FRAME;
                case CMD_LED_CTRL:
                    return CMD_LED_CTRL;
                case CMD_GET_SN:
                    return CMD_GET_SN;
                case CMD_SET_REG:
                    return CMD_SET_REG;
            }
        }
        return 0x00;
    }


    /*
		Function: Save captured image from memory to BMP file in Android device
        device path : /sdcard/images/<FileName>.bmp
		*/

    public int UFA_SaveCaptureImageBufferToBMP(String FileName, boolean bOverWrite) {
        if (bInitialized == false) {
            log("no init");
            return UFA_ERR_NOT_INITIALIZED;
        }

        // Dimensions come from the product: 320 × 480 for 0x0407, 288 × 320 for 0x0406, 0 × 0 if
        // no device was matched.
        short nImageWidth = 0, nImageHeight = 0;
        if (mCurrentPIC == 0x0407) {
            logError("Slim -x0407");
            nImageWidth = BIOMINI_SLIM_WIDTH;
            nImageHeight = BIOMINI_SLIM_HEIGHT;
        } else if (mCurrentPIC == 0x0406) {
            logError("");
            nImageWidth = 288;
            nImageHeight = 320;
        }

        File f = new File("sdcard/images");
        if (f.exists() == false) {
            f.mkdir();
        }
        String fileName = "/sdcard/images/" + FileName + ".bmp";
        File f1 = new File(fileName);
        // A missing file is created; an existing one is kept and UFA_ERR_FILE_EXIST_ALREADY
        // returned unless bOverWrite, in which case it is deleted and created again.
        if (f1.exists() == false) {
            try {
                f1.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                return UFA_ERROR;
            }
        } else {
            if (bOverWrite == false) {
                return UFA_ERR_FILE_EXIST_ALREADY;
            } else {
                try {
                    f1.delete();
                    f1.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return UFA_ERROR;
                }
            }
        }

        try {
            logErrorTagged("BMPUTIL", "width : " + nImageWidth + "/ height :" + nImageHeight);
            try (FileOutputStream os = new FileOutputStream(f1)) {
                // The pixel data is the whole m_ImageLast buffer as it stands; isCaptured is not
                // checked, so after UFA_ClearCaptureImageBuffer the file holds the 0xFF fill.
                os.write(BioMiniAndroid.makeBMPArray(m_ImageLast, nImageWidth, nImageHeight));
                os.flush();
            }
            logError("Save Bmp Success");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return UFA_ERROR;
        } catch (Exception e) {
            return UFA_ERROR;
        }

        return UFA_OK;
    }

    /**
     * Builds an 8-bit grayscale bitmap in memory: the file header, info header and palette are
     * regenerated into the static arrays and copied in front of the pixel bytes, which follow
     * unchanged. The output is pbImageSource.length + 1078 bytes, e.g. 153600 + 1078 = 154678.
     */
    static byte[] makeBMPArray(byte[] pbImageSource, int nImgWidth, int nImgHeight) {
        makeBITMAPFILEHEADER(nImgWidth, nImgHeight);
        makeBITMAPINFOHEADER(nImgWidth, nImgHeight);
        makeRGBQUAD(256);
        // file header (14) + info header (40) + grayscale palette (1024)
        byte[] ImgData = new byte[pbImageSource.length + 1078];
        System.arraycopy(FILEHEADER, 0, ImgData, 0, BMP_FILE_HEADER_LENGHT);
        System.arraycopy(FILEHEADERINFO, 0, ImgData, BMP_FILE_HEADER_LENGHT, BMP_INFO_HEADER_LENGHT);
        // The palette starts right after both headers, at 14 + 40 = 54.
        System.arraycopy(RGBA, 0, ImgData, 54, 1024);
        System.arraycopy(pbImageSource, 0, ImgData, 1078, pbImageSource.length);
        return ImgData;
    }

    /**
     * Entry i is blue, green and red all set to i plus a zero byte, so index 0 is black and 255
     * white; 256 entries fill 1024 bytes.
     */
    static void makeRGBQUAD(int time) {
        RGBA = new byte[time * 4];
        for (int i = 0; i < time; i++) {
            RGBA[i * 4 + 0] = (byte) i;
            RGBA[i * 4 + 1] = (byte) i;
            RGBA[i * 4 + 2] = (byte) i;
            RGBA[i * 4 + 3] = 0;
        }
    }

    /**
     * Writes the 14-byte file header little-endian: "BM", the file size, four reserved zero bytes
     * and the pixel offset 1078.
     */
    static void makeBITMAPFILEHEADER(int imgWidth, int imgHeight) {
        Arrays.fill(FILEHEADER, (byte) 0);
        // Rows are padded to a multiple of 4 bytes: 288 stays 288, 321 becomes 324.
        int nAlignedWidth = (imgWidth + 3) / 4 * 4;
        FILEHEADER[0] = 'B';
        FILEHEADER[1] = 'M';
        // e.g. 320 × 480 gives 153600 + 1078 = 154678, stored as bytes 0x36, 0x5C, 0x02, 0x00.
        int nBfSize = nAlignedWidth * imgHeight + 1078;
        FILEHEADER[2] = (byte) nBfSize;
        FILEHEADER[3] = (byte) (nBfSize >> 8);
        FILEHEADER[4] = (byte) (nBfSize >> 16);
        FILEHEADER[5] = (byte) (nBfSize >> 24);
        FILEHEADER[6] = 0;
        FILEHEADER[7] = 0;
        FILEHEADER[8] = 0;
        FILEHEADER[9] = 0;
        // 1078 is 0x0436, stored as 0x36, 0x04.
        short nBfOffBits = 1078;
        FILEHEADER[10] = (byte) nBfOffBits;
        FILEHEADER[11] = (byte) (nBfOffBits >> 8);
        FILEHEADER[12] = (byte) 0;
        FILEHEADER[13] = (byte) 0;
    }

    /**
     * Fills the 40-byte info header with little-endian values: the header size, the padded width,
     * the negated height, 8 bits per pixel at byte 14, no compression, the padded image size and,
     * at bytes 24–31, the two resolution fields; the palette counts stay 0.
     */
    static void makeBITMAPINFOHEADER(int nImgWidth, int nImgHeight) {
        int nAlignedWidth = (nImgWidth + 3) / 4 * 4;
        FILEHEADERINFO[0] = BMP_INFO_HEADER_LENGHT;
        FILEHEADERINFO[1] = 0;
        FILEHEADERINFO[2] = 0;
        FILEHEADERINFO[3] = 0;
        FILEHEADERINFO[4] = (byte) nAlignedWidth;
        FILEHEADERINFO[5] = (byte) (nAlignedWidth >> 8);
        FILEHEADERINFO[6] = (byte) (nAlignedWidth >> 16);
        FILEHEADERINFO[7] = (byte) (nAlignedWidth >> 24);
        // negative height: top-down bitmap
        int nImgHeightRevers = nImgHeight * -1;
        // e.g. height 320 gives -320, written as 0xC0, 0xFE, 0xFF, 0xFF.
        FILEHEADERINFO[8] = (byte) nImgHeightRevers;
        FILEHEADERINFO[9] = (byte) (nImgHeightRevers >> 8);
        FILEHEADERINFO[10] = (byte) (nImgHeightRevers >> 16);
        FILEHEADERINFO[11] = (byte) (nImgHeightRevers >> 24);
        FILEHEADERINFO[12] = 0;
        FILEHEADERINFO[13] = 1;
        FILEHEADERINFO[14] = 8;
        FILEHEADERINFO[15] = 0;
        FILEHEADERINFO[16] = 0;
        FILEHEADERINFO[17] = 0;
        FILEHEADERINFO[18] = 0;
        FILEHEADERINFO[19] = 0;
        // e.g. 288 × 320 gives 92160.
        int nImageSize = nAlignedWidth * nImgHeight;
        FILEHEADERINFO[20] = (byte) nImageSize;
        FILEHEADERINFO[21] = (byte) (nImageSize >> 8);
        FILEHEADERINFO[22] = (byte) (nImageSize >> 16);
        FILEHEADERINFO[23] = (byte) (nImageSize >> 24);
        FILEHEADERINFO[24] = 66;
        FILEHEADERINFO[25] = 91;
        FILEHEADERINFO[26] = 0;
        FILEHEADERINFO[27] = 0;
        FILEHEADERINFO[28] = 66;
        FILEHEADERINFO[29] = 91;
        FILEHEADERINFO[30] = 0;
        FILEHEADERINFO[31] = 0;
        FILEHEADERINFO[32] = 0;
        FILEHEADERINFO[33] = 0;
        FILEHEADERINFO[34] = 0;
        FILEHEADERINFO[35] = 0;
        FILEHEADERINFO[36] = 0;
        FILEHEADERINFO[37] = 0;
        FILEHEADERINFO[38] = 0;
        FILEHEADERINFO[39] = 0;
    }

    /**
     * Native methods are bound to the library loaded by the static block.
     */
    private native int BKCompensateSelf2D(byte[] srcImage, byte[] dstImage, byte[] workBuffer);

    private native int CheckCorrelation(byte[] image1, byte[] image2, int size);

    private native int CheckCorrelationOP(int[] result, byte[] image1, byte[] image2);

    private native int CheckCorrelationRAW(byte[] image1, byte[] image2, int size);

    private native int Comp(byte[] srcImage, byte[] dstImage);

    private native int CompOC4(byte[] srcImage, byte[] dstImage, int width, int height);

    private native int ConvertImage2(byte[] srcImage, byte[] dstImage, int width, int height);

    private native int DetectFingerprintArea(byte[] srcImage, byte[] dstImage, int x, int y, int width, int height, int threshold);

    private native int Extract(byte[] template, int[] templateSize, int bufferSize, int[] quality);

    private native int GetOptimalExposureValue(byte[] imageA, byte[] prevImageN, byte[] prevImageA, int normalExposure, int advancedExposure,
            int prevExposure, int width, int height, int fingerCount);

    private native int GetPreprocessedImage(byte[] background, byte[] imageN, byte[] imageA, byte[] output, int width, int height, float weight1,
            float weight2, float weight3, int enhance, int option, int offsetX, int offsetY);

    private native int HQS_HPFiltering(byte[] srcImage, byte[] dstImage, int width, int height);

    private native int IsFingerOn(byte[] image, int[] result, double[] score);

    private native boolean IsFingerOnOC4(BioMiniAndroid sdk, byte[] image, int width, int height, boolean fingerTouch, int[] gainStep, int steps);

    private native boolean IsOC4FingerTouch(byte[] image, int mode, int variance, int count, int size);

    private native int OC4PostProcessing(byte[] processedImage, byte[] rawImage, byte[] output);

    private native int OC4_Brightness_Compensation(byte[] image, int value);

    private native int SaveCaptureImageBufferToWSQBuffer(byte[] output, int[] outputSize, int bufferSize, float bitRate);

    private native int SetOC4IsFingerParams(boolean enable);

    private native int SetParameter(int param, int value);

    private native int SetTemplateType(int templateType);

    private native int Verify(byte[] template1, int template1Size, byte[] template2, int template2Size, int[] result);

    private native int init(UsbDevice device);

    private native int setESA(int width, int height);

    private native int uninit();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Fucntions
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class PermissionReceiver extends BroadcastReceiver {
        private final IPermissionListener mPermissionListener;

        public PermissionReceiver(IPermissionListener permissionListener) {
            mPermissionListener = permissionListener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive");
            // Unregisters itself first, so each permission request made by init registers the
            // receiver anew and later broadcasts are not handled here.
            mApplicationContext.unregisterReceiver(this);
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // Denied: the device from the intent goes to the listener. Granted: a device
                // passing the same vendor and product check as enumerate becomes mDevice and the
                // device callback hears onDeviceAttached; mCurrentPIC was already set by
                // enumerate.
                if (!intent
                        .getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                                false)) {
                    mPermissionListener
                            .onPermissionDenied((UsbDevice) intent
                                    .getParcelableExtra(UsbManager.EXTRA_DEVICE));
                } else {
                    log("Permission granted");
                    UsbDevice dev = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev != null) {
                        if (dev.getVendorId() == 0x16D1 && (dev.getProductId() == 0x0407 || dev.getProductId() == 0x0406)) {
                            log("startHandler_onReceive");
                            mDevice = dev;
                            if (mCallbackDeviceHandler != null) {
                                mCallbackDeviceHandler.onDeviceAttached();
                            }
                        }
                    } else {
                        logError("device not present!");
                    }
                }
            }
        }
    }

    private interface IPermissionListener {
        void onPermissionDenied(UsbDevice d);
    }

    private class StartCapturingLoop implements Runnable {
        BioMiniAndroid pBioMiniAndroid;
        /**
         * A handshake pair separate from the outer class's, so a preview and UFA_CaptureSingle do
         * not share a monitor; the preview producers signal this one.
         */
        boolean bIwakeupYou = false;
        boolean bFrameSignalled = false;

        StartCapturingLoop(BioMiniAndroid pBioMiniAndroid) {
            this.pBioMiniAndroid = pBioMiniAndroid;
        }

        public synchronized void captured() {
            bFrameSignalled = true;
            notify();
        }

        /**
         * Same rule as the outer iwait: a pending signal is taken without waiting, otherwise it
         * waits up to 3000 ms and bIwakeupYou records whether a frame came.
         */
        public synchronized void iwait() {
            try {
                if (!bFrameSignalled)
                    wait(3000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            bIwakeupYou = bFrameSignalled;
            bFrameSignalled = false;
        }

        /**
         * Consumer of the preview: for each signalled frame it builds m_ImageLast from the newest
         * ring slot, sets isCaptured to whether a finger is on it and calls onCaptureCallback,
         * until timeout, abort or 3 s without a frame. Unlike UFA_CaptureSingle, a finger does not
         * end the loop. On exit it clears bThreadFlag and calls CaptureFrameStop.
         */
        @Override
        public void run() {
            short nImageWidth = 0x0000;
            short nImageHeight = 0x0000;
            int nBytesImage = 0;
            int nBytesToRead, nBlockCount;
            if(mCurrentPIC == 0x0407) {
                nImageWidth = 896;
                nImageHeight = 432;
                nBytesImage = nImageWidth * nImageHeight;
                nBytesToRead = nBytesImage - 10240;
                nBlockCount = nBytesToRead / 16384;
            } else if(mCurrentPIC == 0x0406) {
                // Here 0x0406 frames are treated as 640 × 480, the cropped size stored by
                // UsbPrevBulkLoopOC4.
                nImageWidth = 640;
                nImageHeight = 480;
                nBytesImage = nImageWidth * nImageHeight;
                nBytesToRead = nBytesImage - 12288;
            }

            boolean bcheckCorr = false;
            byte nFingerOn = 0;
            byte[] tmpBuf = new byte[nImageWidth * nImageHeight + 64];
            int[] gainStep = new int[1];

            byte[] processedImg = new byte[288 * 320];
            byte[] output = new byte[288 * 320];


            while (bThreadFlag) {
                if (m_nTop <= -1) continue;
                iwait();
                // Abort is noticed only after a wake, so it takes effect when the next frame
                // arrives or iwait times out.
                if (bIwakeupYou == false || bAbortCapturing == true)
                    break;

                m_pn = m_nTop;

                if (mCurrentPIC == 0x0407) {
                    // The flag byte at 896 × 432 + 8 = 387080 is the one the 0x0407 producer
                    // writes.
                    nFingerOn = m_pFullBufferN[m_nTop][nBytesImage + 8];//finger touch
                    Comp(m_pFullBufferN[m_nTop], m_Image);
                    Comp(m_pFullBufferA[m_nTop], m_ImageA);
                    if (nFingerOn == (byte) 0x01 && !bcheckCorr) {
                        log("GetPreprocessedImage");
                        GetPreprocessedImage(m_ImageBG, m_Image, m_ImageA, m_ImageLast, 496, 352, 1.0f, 0.4f, 0.03f, 1, 0, 176, 64);
                    } else if (nFingerOn == (byte) 0x01) {
                        log("GetPreprocessedImage");
                        GetPreprocessedImage(m_ImageBG, m_Image, m_Image, m_ImageLast, 496, 352, 1.0f, 0.4f, 0.03f, 1, 0, 176, 64);
                    } else {
                        log("GetPreprocessedImage");
                        // Without a finger the images are still merged, with zero weights and
                        // enhancement off, so m_ImageLast keeps changing during the preview.
                        GetPreprocessedImage(m_ImageBG, m_Image, m_Image, m_ImageLast, 496, 352, 0f, 0f, 0f, 0, 0, 176, 64);
                    }
                }

                else if (mCurrentPIC == 0x0406) {
                    Arrays.fill(tmpBuf, (byte) 0);
                    ConvertImage2(m_pFullBufferN[m_nTop], tmpBuf, nImageWidth, nImageHeight);

                    int nCntBlacks = 0, nCntBlacksMax = 0;
                    // Scans the first quarter of the converted frame (640 × 480 / 4 = 76800 bytes)
                    // for runs of 0xFE bytes; nCntBlacksMax is the longest run.
                    for (int i = 0; i < nImageWidth * nImageHeight / 4; i++) {
                        if (tmpBuf[i] == (byte) 0xFE) {
                            nCntBlacks++;
                            nCntBlacksMax = Math.max(nCntBlacksMax, nCntBlacks);
                        } else nCntBlacks = 0;
                    }


                    // A single 0xFE byte already counts as broken: the frame is dropped without
                    // callback or timeout check, and the producer's pause grows by 15 ms.
                    if (nCntBlacksMax >= 1) {
                        mSleepPlus = 15;
                        logError("Broken Frame");
                        continue;
                    } else {
                        logError("Success Frame");
                        mSleepPlus = 0;
                    }
                    boolean bFingerTouch = IsOC4FingerTouch(m_pFullBufferN[m_nTop], 1, pVarOC4[m_nSensitivity], pCountOC4[m_nSensitivity], nImageWidth * nImageHeight + 64);
                    log("IsOC4FingerTouch : " + bFingerTouch);
                    Arrays.fill(processedImg, (byte) 220);

                    CompOC4(tmpBuf, processedImg, 288, 320);
                    boolean bIsFingerOn = IsFingerOnOC4(pBioMiniAndroid, processedImg, 288, 320, bFingerTouch, gainStep, pStepsOC4[m_nSensitivity]);
                    log("" + bIsFingerOn);

                    // Post-processing runs on every frame, finger or not, and its result is copied
                    // to m_ImageLast for the callback.
                    OC4PostProcessing(processedImg, m_pFullBufferN[m_nTop], output);

                    System.arraycopy(output, 0, m_ImageLast, 0, 288 * 320);
                    if(bIsFingerOn) nFingerOn = 1;
                    else nFingerOn = 0;
                }

                if (nFingerOn == (byte) 0x01) {
                    isCaptured = true;
                } else {
                    isCaptured = false;
                }

                // Called for every frame, with isCaptured telling whether this one had a finger.
                if (mCallbackHandler != null) {
                    mCallbackHandler.onCaptureCallback(m_ImageLast, getTargetWidth(), getTargetHeight(), 500, isCaptured);
                }
                if (m_TimeOut == 0) {
                } else if (m_TimeOut != 0 && System.currentTimeMillis() - m_Start > m_TimeOut) {
                    if (mCallbackHandler != null) {
                        mCallbackHandler.onErrorOccurred("Capture Timeout");
                    }
                    // Capture is timeout.
                    break;
                }
            }

            // Stops the producer and releases the device; this thread, not the caller of
            // UFA_StartCapturing, runs CaptureFrameStop.
            bThreadFlag = false;
            log("starcapturing thread end");
            CaptureFrameStop();
        }
    }

    private class UsbBulkLoopOC4 implements Runnable {
        BioMiniAndroid pBioMiniAndroid;


        UsbBulkLoopOC4(BioMiniAndroid pBioMiniAndroid) {
            this.pBioMiniAndroid = pBioMiniAndroid;
        }

        /**
         * Producer for a 0x0406 single capture: each pass resets exposure and gain, asks for a
         * frame, reads it in 19 - mPacketsToSkip bulk requests, crops it into the next ring slot
         * and into m_ImageRawPrevN, advances m_nTop, wakes the caller and sleeps mSleepVal +
         * mSleepPlus ms. It never tests for a finger; it ends when bThreadFlag is cleared or the
         * read command returns -1.
         */
        public void run() {
            UsbEndpoint epIN = null;
            int i, j;
            byte nFingerTrigger = 0;
            int nexp = m_NHEH;

            UsbInterface usbIf = mDevice.getInterface(0);
            log("USB interface count: " + usbIf.getEndpointCount());
            for (j = 0; j < usbIf.getEndpointCount(); j++) {
                if (usbIf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    log("EndPoint No : " + usbIf.getEndpoint(j).getEndpointNumber());

                    if (usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIN = usbIf.getEndpoint(j);
                    }
                }
            }
            short nImageWidth = 0x0290;
            short nImageHeight = 0x01e0;
            short nTargetImgWidth = 0x0280;
            // 0x290 × 0x1E0 is 656 × 480 = 314880 bytes per sensor frame; minus 3584 that leaves
            // 311296 = 19 × 16384 bytes to read.
            int nBytesImage = nImageWidth * nImageHeight;
            int nBytesToRead = nBytesImage - 3584;
            int nBlockSize = nBytesToRead / 16384;
            byte[] cdata;
            int nReadIndex, nWriteIndex;
            byte[] capBuffer = new byte[nBytesImage];

            UsbRequest[] request = new UsbRequest[19 - mPacketsToSkip];
            ByteBuffer[] dataq = new ByteBuffer[19 - mPacketsToSkip];
            for (i = 0; i < 19 - mPacketsToSkip; i++) {
                dataq[i] = ByteBuffer.allocate(16384);
                request[i] = new UsbRequest();
            }

            int t;
            // Bytes from 294912 = 18 × 16384 to the end are zeroed once, so the part past the last
            // chunk stays zero.
            Arrays.fill(capBuffer, 294912, nBytesImage, (byte) 0);
            // With m_bOC4Half each chunk is written one byte later, shifting the whole frame by
            // one byte.
            int flag = m_bOC4Half ? 1 : 0;

            while (bThreadFlag) {
                if (m_nSensorVer == 1)
                    m_OC4ExpPre = Math.max(0xb8, (Math.min(0xd8, m_NEH - 235 + 200)));
                else
                    m_OC4ExpPre = OC4_EXP_PRE;
                m_OC4GainPre = OC4_GAIN_PRE;
                SetOC4IntegrationTime(m_OC4ExpPre, m_OC4GainPre);

                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    request[i].initialize(conn, epIN);
                }

                cdata = new byte[64];
                cdata[0] = 1;
                // A single byte 1 goes with the read-frame request; -1 ends the loop and so the
                // capture.
                t = conn.controlTransfer(0x00, GetCmd(CMD_READ_FRAME), 0, 0, cdata, 1, 0);
                if (t == -1) break;
                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    request[i].setClientData(this);
                    request[i].queue(dataq[i], 16384);
                }
                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    conn.requestWait();
                }
                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    request[i].close();
                }
                // With mPacketsToSkip 0 this copies 19 chunks, covering bytes flag to 311296 +
                // flag.
                for (i = 0; i < nBytesToRead - mPacketsToSkip * 16384; i += 16384) {
                    byte[] chunk = dataq[i / 16384].array();
                    System.arraycopy(chunk, 0, capBuffer, i + flag, 16384);
                }
                // Each of the 480 rows starts at 11 + 656 × row and its 640 bytes are packed into
                // the slot, e.g. row 1 takes bytes 667–1306.
                nReadIndex = 0x0b;
                nWriteIndex = 0x00;
                // crop each sensor row to the target width
                for (i = 0; i < nImageHeight; i++) {
                    System.arraycopy(capBuffer, nReadIndex, m_pFullBufferN[(m_nTop + 1) % 5], nWriteIndex, nTargetImgWidth);
                    nReadIndex += nImageWidth;
                    nWriteIndex += nTargetImgWidth;
                }
                // 640 × 480 + 64 = 307264 bytes are copied, the size the consumer passes to
                // IsOC4FingerTouch.
                System.arraycopy(m_pFullBufferN[(m_nTop + 1) % 5], 0, m_ImageRawPrevN, 0, nTargetImgWidth * nImageHeight + 64);

                // m_nTop moves only after the slot is complete, so a consumer reading slot m_nTop
                // sees the last finished frame.
                if (m_nTop == 4) m_bTopIter = true;
                m_nTop = (m_nTop + 1) % 5;
                pBioMiniAndroid.captured();
                try {
                    // mSleepVal is 20 ms; mSleepPlus is shared with the preview path.
                    Thread.sleep(mSleepVal + mSleepPlus);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            bThreadFlag = false;
            log("bulk thread for OC4 end");
        }
    }

    private class UsbPrevBulkLoopOC4 implements Runnable {
        StartCapturingLoop pStartCapturingLoop;


        UsbPrevBulkLoopOC4(StartCapturingLoop pStartCapturingLoop) {
            this.pStartCapturingLoop = pStartCapturingLoop;
        }

        /**
         * Producer for a 0x0406 preview with the same read and crop as UsbBulkLoopOC4, except that
         * it does not reset exposure each pass, copies only the bytes each request received, and
         * signals the StartCapturingLoop.
         */
        public void run() {
            UsbEndpoint epIN = null;
            int i, j;
            byte nFingerTrigger = 0;
            short nImageWidth = 0x0290;
            short nImageHeight = 0x01e0;
            short nTargetImgWidth = 0x0280;
            int nBytesImage = nImageWidth * nImageHeight;
            int nBytesToRead = nBytesImage - 3584;
            int nBlockSize = nBytesToRead / 16384;
            byte[] capBuffer = new byte[nBytesImage];
            int nexp = m_NHEH;

            UsbInterface usbIf = mDevice.getInterface(0);
            log("USB interface count: " + usbIf.getEndpointCount());
            for (j = 0; j < usbIf.getEndpointCount(); j++) {
                if (usbIf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    log("EndPoint No : " + usbIf.getEndpoint(j).getEndpointNumber());

                    if (usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIN = usbIf.getEndpoint(j);
                    }
                }
            }

            UsbRequest[] request = new UsbRequest[19 - mPacketsToSkip];
            ByteBuffer[] dataq = new ByteBuffer[19 - mPacketsToSkip];
            for (i = 0; i < 19 - mPacketsToSkip; i++) {
                dataq[i] = ByteBuffer.allocate(16384);
                request[i] = new UsbRequest();
            }

            byte[] temp = new byte[32768];
            // The tail from 294912 is filled with 0xFF here rather than zeros.
            Arrays.fill(capBuffer, 294912, nBytesImage, (byte) 0xFF);
            int flag = m_bOC4Half ? 1 : 0;

            while (bThreadFlag) {
                // m_nLTop counts passes modulo 5 on this path.
                m_nLTop = (m_nLTop + 1);
                if (m_nLTop == 5) {
                    m_bLTopIter = true;
                    m_nLTop = 0;
                }
                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    request[i].initialize(conn, epIN);
                }
                byte[] cdata = new byte[64];
                cdata[0] = 1;
                int t = conn.controlTransfer(0x00, GetCmd(CMD_READ_FRAME), 0, 0, cdata, 1, 0);
                if (t == -1) break;
                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    request[i].setClientData(this);
                    request[i].queue(dataq[i], 16384);
                }
                log("get first frame");
                long nTimeStart = System.currentTimeMillis();
                // The time to the first completion and the end of the whole read are recorded in
                // m_loopStart and m_loopEnd and logged.
                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    conn.requestWait();
                    if (i == 0) {
                        log("[START]READ FRAME");
                        m_loopStart = System.currentTimeMillis();
                        log("reading first frame: " + (m_loopStart - nTimeStart));
                    }
                }
                m_loopEnd = System.currentTimeMillis();
                log("Duration of reading frame: " + (m_loopEnd - m_loopStart));

                log("[END]READ FRAME");
                for (i = 0; i < 19 - mPacketsToSkip; i++) {
                    request[i].close();
                }
                for (i = 0; i < nBytesToRead - mPacketsToSkip * 16384; i += 16384) {
                    // The buffer's position after completion is taken as the received length; the
                    // buffer is rewound and only that many bytes are copied, so a short read
                    // leaves the rest of that chunk's range as it was.
                    int len = dataq[i / 16384].position();
                    ((Buffer) dataq[i / 16384]).position(0);
                    dataq[i / 16384].get(temp, 0, len);
                    System.arraycopy(temp, 0, capBuffer, i + flag, len);
                }
                int nReadIndex = 0x0b;
                int nWriteIndex = 0x00;
                // crop each sensor row to the target width
                for (i = 0; i < nImageHeight; i++) {
                    System.arraycopy(capBuffer, nReadIndex, m_pFullBufferN[(m_nTop + 1) % 5], nWriteIndex, nTargetImgWidth);
                    nReadIndex += nImageWidth;
                    nWriteIndex += nTargetImgWidth;
                }
                System.arraycopy(m_pFullBufferN[(m_nTop + 1) % 5], 0, m_ImageRawPrevN, 0, nTargetImgWidth * nImageHeight + 64);

                if (m_nTop == 4) m_bTopIter = true;
                m_nTop = (m_nTop + 1) % 5;
                pStartCapturingLoop.captured();
                int nSleep = Math.max(0, (int) (166L - (m_loopEnd - nTimeStart) - 30L));
                log("nSleep: " + nSleep);
                try {
                    // The pause grows from 20 to 35 ms while StartCapturingLoop reports broken
                    // frames.
                    Thread.sleep(mSleepVal + mSleepPlus);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            log("UsbPrevBulkLoopOC4 --> set bThreadFlag");
            bThreadFlag = false;
            log("bulk thread end");
        }
    }

    private class UsbPrevBulkLoop implements Runnable {
        StartCapturingLoop pStartCapturingLoop;

        UsbPrevBulkLoop(StartCapturingLoop pStartCapturingLoop) {
            this.pStartCapturingLoop = pStartCapturingLoop;
        }

        /**
         * Producer for a 0x0407 preview: each pass reads an A frame, adapts the advanced exposure,
         * reads an N frame, tests both for a finger and flags the slot, then advances m_nTop and
         * wakes StartCapturingLoop. In mode 2 it runs until a transfer returns -1 or bThreadFlag
         * is cleared.
         */
        public void run() {
            UsbEndpoint epIN = null;
            int i, j;


            // Indexed by sensitivity: more than pCountS5 + 2 consecutive finger passes flag a
            // slot, and pVarS5 is the threshold for DetectFingerprintArea.
            int[] pCountS5 = new int[]{4, 3, 3, 2, 2, 2, 1, 1};
            int[] pVarS5 = new int[]{200, 180, 160, 140, 120, 100, 80, 60};
            boolean bFingerOn = false;
            int nFingerCount = 0;
            byte nFingerTrigger = 0;
            int prev_exp;
            int nexp;
            int Ret = 0;

            // prev_exp is the advanced exposure in use before the current one, starting at m_NHEH.
            prev_exp = m_NHEH;

            UsbInterface usbIf = mDevice.getInterface(0);
            log("USB interface count: " + usbIf.getEndpointCount());
            for (j = 0; j < usbIf.getEndpointCount(); j++) {
                if (usbIf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    log("EndPoint No : " + usbIf.getEndpoint(j).getEndpointNumber());

                    if (usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIN = usbIf.getEndpoint(j);
                    }
                }
            }
            UsbRequest[] request = new UsbRequest[22 + 2];
            boolean reqres = false;
            ByteBuffer[] dataq = new ByteBuffer[22 + 2];
            for (i = 0; i < 22; i++) {
                dataq[i] = ByteBuffer.allocate(16384);
                request[i] = new UsbRequest();
            }
            while (bThreadFlag) {
                for (i = 0; i < 22; i++) {
                    reqres = request[i].initialize(conn, epIN);
                }
                log("Send Start bulk trasfer");
                byte[] cdata = new byte[64];
                // The A frame is requested first and is read with the m_AEH sent at the end of the
                // previous pass, or by CaptureFrameStart on the first pass.
                if (mCurrentPIC == 0x0407)
                    Ret = conn.controlTransfer(0x80, GetCmd(CMD_READ_FRAME_A), 0, 0, cdata, 6, 0);
                if (mCurrentPIC == 0x0406) {
                    cdata[0] = 1;
                    Ret = conn.controlTransfer(0x80, GetCmd(CMD_READ_FRAME), 0, 0, cdata, 1, 0);
                }
                log("Start bulk trasfer res: " + cdata[0] + " " + cdata[1] + " " + cdata[2] + " " + cdata[3] + " " + cdata[4] + " " + cdata[5]);
                if (Ret == -1) break;
                for (i = 0; i < 22; i++) {
                    request[i].setClientData(this);
                    reqres = request[i].queue(dataq[i], 16384);
                    log("reqres" + i);
                }
                for (i = 0; i < 22; i++) {
                    conn.requestWait();
                    log("requestWait" + i);
                }
                for (i = 0; i < 22; i++) {
                    request[i].close();
                }
                for (i = 0; i < 360448; i += 16384) {
                    byte[] chunk = dataq[i / 16384].array();
                    System.arraycopy(chunk, 0, m_pFullBufferA[(m_nTop + 1) % 5], i, 16384);
                }
                Arrays.fill(m_pFullBufferA[(m_nTop + 1) % 5], 360448, 387072, (byte) 0xFF);
                System.arraycopy(m_pFullBufferA[(m_nTop + 1) % 5], 0, m_ImageRawPrevA, 0, 387081);


                // Reply bytes 2–3 and 4–5 are little-endian values stored in the m_LCH1/m_LCH2
                // rings, e.g. bytes 0x34, 0x12 give 0x1234.
                m_LCH1[m_nLTop] = (cdata[2 + 1] << 8) | (cdata[2 + 0] & 0xFF);
                m_LCH2[m_nLTop] = (cdata[4 + 1] << 8) | (cdata[4 + 0] & 0xFF);
                m_nLTop = (m_nLTop + 1);
                if (m_nLTop == 5) {
                    m_bLTopIter = true;
                    m_nLTop = 0;
                }

                // Until at least two earlier passes have completed, or while no more than one
                // consecutive finger pass was seen, the slot's flag is cleared; otherwise
                // GetOptimalExposureValue picks the next advanced exposure from the new A frame
                // and the previous slot's N and A frames.
                if ((m_nTop < 1 && !m_bTopIter) || nFingerCount <= 1) {
                    m_pFullBufferA[(m_nTop + 1) % 5][387080] = 0x00;
                    m_pFullBufferN[(m_nTop + 1) % 5][387080] = 0x00;
                } else {
                    nexp = GetOptimalExposureValue(m_pFullBufferA[(m_nTop + 1) % 5], m_pFullBufferN[m_nTop % 5], m_pFullBufferA[(m_nTop) % 5], m_NHEH, m_AEH, prev_exp, 896, 432, nFingerCount);
                    prev_exp = m_AEH;
                    m_AEH = nexp;
                }


                // While the finger count has not passed pCountS5, the exposure alternates by slot
                // parity between 20 % and 180 % of m_NHEH, rounded and kept within 25–999: m_NHEH
                // 300 gives 60 and 540, while 100 gives 25 and 180.
                if (nFingerCount <= pCountS5[m_nSensitivity]) {
                    if (m_nTop % 2 == 0) {
                        prev_exp = m_AEH;
                        m_AEH = Math.max(25, (m_NHEH * 20 + 50) / 100);
                    } else {
                        prev_exp = m_AEH;
                        m_AEH = Math.min(999, (m_NHEH * 180 + 50) / 100);
                    }
                }

                // The exposures are sent before the N frame is requested; the next pass's A frame
                // uses the new m_AEH.
                Ret = SetIntegrationTime(m_NHEH, m_NHGH, m_AEH, m_AGH, m_UEH, m_UGH, m_LEH, m_LGH, m_SEH, m_SGH);
                log("" + m_NHEH + "" + m_AEH);
                if (Ret == -1) break;
                for (i = 0; i < 22; i++) {
                    reqres = request[i].initialize(conn, epIN);
                }
                log("req init normal res: " + reqres);
                log("Send Start bulk trasfer 2");
                if (mCurrentPIC == 0x0407)
                    Ret = conn.controlTransfer(0x80, GetCmd(CMD_READ_FRAME_N), 0, 0, cdata, 6, 0);
                if (mCurrentPIC == 0x0406) {
                    cdata[0] = 1;
                    Ret = conn.controlTransfer(0x80, GetCmd(CMD_READ_FRAME), 0, 0, cdata, 1, 0);
                }
                if (Ret == -1) break;
                for (i = 0; i < 22; i++) {
                    request[i].setClientData(this);
                    reqres = request[i].queue(dataq[i], 16384);

                }

                for (i = 0; i < 22; i++) {
                    conn.requestWait();

                }
                for (i = 0; i < 360448; i += 16384) {
                    byte[] chunk = dataq[i / 16384].array();
                    System.arraycopy(chunk, 0, m_pFullBufferN[(m_nTop + 1) % 5], i, 16384);
                }
                Arrays.fill(m_pFullBufferN[(m_nTop + 1) % 5], 360448, 387072, (byte) 0xFF);

                for (i = 0; i < 22; i++) {
                    request[i].close();
                }
                System.arraycopy(m_pFullBufferN[(m_nTop + 1) % 5], 0, m_ImageRawPrevN, 0, 387081);

                // The finger test starts once m_nTop reaches 2 or the ring has wrapped, and needs
                // a fingerprint area in both the N and the A frame; before that bFingerOn keeps
                // its previous value.
                if (m_nTop >= 2 || m_bTopIter) {
                    boolean bFPresult = DetectFingerprintArea(m_pFullBufferN[(m_nTop + 1) % 5], m_pFullBufferN[(m_nTop + 1) % 5], 32, 64, 896, 432, pVarS5[m_nSensitivity]) > 0;
                    boolean bFAresult = DetectFingerprintArea(m_pFullBufferA[(m_nTop + 1) % 5], m_pFullBufferA[(m_nTop + 1) % 5], 32, 64, 896, 432, pVarS5[m_nSensitivity]) > 0;
                    if (bFPresult && bFAresult) {
                        bFingerOn = true;

                    } else {
                        bFingerOn = false;

                    }
                }
                // Counts consecutive finger passes; a pass without a finger resets it to 0.
                if (bFingerOn) nFingerCount++;
                else nFingerCount = 0;
                log("nFingerCount(" + nFingerCount + ")");
                // At sensitivity 7 pCountS5 is 1, so the fourth consecutive finger pass flags the
                // slot; at sensitivity 0 it takes the seventh.
                if (nFingerCount > pCountS5[m_nSensitivity] + 2) {
                    m_pFullBufferN[(m_nTop + 1) % 5][387080] = 0x01;
                    m_pFullBufferA[(m_nTop + 1) % 5][387080] = 0x01 ;

                    // Mode 1 sends the LED command, advances m_nTop and signals, so the consumer
                    // reads the flagged slot, then ends the loop; in mode 2 the loop goes on.
                    if (m_nCaptureMode == 1) {
                        conn.controlTransfer(0x00, CMD_LED_CTRL, 0, 0, new byte[4], 1, 0);
                        m_nTop = (m_nTop + 1) % 5;
                        pStartCapturingLoop.captured();
                        break;
                    }
                } else {
                    m_pFullBufferN[(m_nTop + 1) % 5][387080] = 0x00;
                    m_pFullBufferA[(m_nTop + 1) % 5][387080] = 0x00;
                }

                // Normal path: the completed slot becomes the newest and the consumer is woken.
                if (m_nTop == 4) m_bTopIter = true;
                m_nTop = (m_nTop + 1) % 5;

                log("Captured!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                pStartCapturingLoop.captured();
            }
            log("UsbPrevBulkLoop --> set bThreadFlag");
            bThreadFlag = false;
            log("UsbPrevBulkLoop -> bulk thread end");
        }
    }

    private class UsbBulkLoop implements Runnable {

        BioMiniAndroid pBioMiniAndroid;

        UsbBulkLoop(BioMiniAndroid pBioMiniAndroid) {
            this.pBioMiniAndroid = pBioMiniAndroid;
        }

        /**
         * Producer for a 0x0407 single capture with the same A-frame, exposure, N-frame and
         * finger-count steps as UsbPrevBulkLoop, but signalling the outer captured(). It stops
         * itself on a flagged slot in mode 1 and, in mode 3, after reading the ReadLFDFrameInBulk
         * frames.
         */
        public void run() {
            int nRet;
            UsbEndpoint epIN = null;
            int i, j;


            int[] pCountS5 = new int[]{4, 3, 3, 2, 2, 2, 1, 1};
            int[] pVarS5 = new int[]{200, 180, 160, 140, 120, 100, 80, 60};
            boolean bFingerOn = false;
            int nFingerCount = 0;
            byte nFingerTrigger = 0;
            int prev_exp;
            int nexp;
            int ret2;

            prev_exp = m_NHEH;

            UsbInterface usbIf = mDevice.getInterface(0);
            log("USB interface count: " + usbIf.getEndpointCount());
            for (j = 0; j < usbIf.getEndpointCount(); j++) {
                if (usbIf.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    log("EndPoint No : " + usbIf.getEndpoint(j).getEndpointNumber());

                    if (usbIf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIN = usbIf.getEndpoint(j);
                    }
                }
            }
            UsbRequest[] request = new UsbRequest[22 + 2];
            ByteBuffer[] dataq = new ByteBuffer[22 + 2];
            for (i = 0; i < 22; i++) {
                dataq[i] = ByteBuffer.allocate(16384);
                request[i] = new UsbRequest();
            }
            byte[] cdata = new byte[64];

            while (bThreadFlag) {
                for (i = 0; i < 22; i++) {
                    request[i].initialize(conn, epIN);
                }
                //BulkStart
                nRet = conn.controlTransfer(0x80, CMD_READ_FRAME_A, 0, 0, cdata, 6, 0);
                // A reply of -1 to the A-frame request (raw CMD_READ_FRAME_A, the same 0xE2 that
                // GetCmd gives for 0x0407) ends the loop, and the waiting caller then times out in
                // iwait.
                if (nRet == -1) break;
                for (i = 0; i < 22; i++) {
                    request[i].setClientData(this);
                    request[i].queue(dataq[i], 16384);
                }
                for (i = 0; i < 22; i++) {
                    conn.requestWait();
                }

                for (i = 0; i < 22; i++) {
                    request[i].close();
                }
                for (i = 0; i < 360448; i += 16384) {
                    byte[] chunk = dataq[i / 16384].array();
                    System.arraycopy(chunk, 0, m_pFullBufferA[(m_nTop + 1) % 5], i, 16384);
                }
                Arrays.fill(m_pFullBufferA[(m_nTop + 1) % 5], 360448, 387072, (byte) 0xFF);
                System.arraycopy(m_pFullBufferA[(m_nTop + 1) % 5], 0, m_ImageRawPrevA, 0, 387081);

                m_LCH1[m_nLTop] = (cdata[2 + 1] << 8) | (cdata[2 + 0] & 0xFF);
                m_LCH2[m_nLTop] = (cdata[4 + 1] << 8) | (cdata[4 + 0] & 0xFF);
                m_nLTop = (m_nLTop + 1);
                if (m_nLTop == 5) {
                    m_bLTopIter = true;
                    m_nLTop = 0;
                }

                if ((m_nTop < 1 && !m_bTopIter) || nFingerCount <= 1) {
                    m_pFullBufferA[(m_nTop + 1) % 5][387080] = 0x00 ;
                    m_pFullBufferN[(m_nTop + 1) % 5][387080] = 0x00;
                } else {
                    nexp = GetOptimalExposureValue(m_pFullBufferA[(m_nTop + 1) % 5], m_pFullBufferN[m_nTop % 5], m_pFullBufferA[(m_nTop) % 5], m_NHEH, m_AEH, prev_exp, 896, 432, nFingerCount);
                    prev_exp = m_AEH;
                    m_AEH = nexp;
                }

                // Once the count has passed pCountS5 the estimated exposure is kept; below it the
                // 20 % / 180 % alternation applies.
                if (nFingerCount > pCountS5[m_nSensitivity])
                    log("Optimal!!!!!!!!!! [" + m_AEH + "]");
                else {
                    if (m_nTop % 2 == 0 ) {
                        prev_exp = m_AEH;
                        m_AEH = Math.max(25, (m_NHEH * 20 + 50) / 100);
                        log("Max!!!!!!!!!! [" + m_AEH + "]");
                    } else {
                        prev_exp = m_AEH;
                        m_AEH = Math.min(999, (m_NHEH * 180 + 50) / 100);
                        log("Min!!!!!!!!!! [" + m_AEH + "]");
                    }
                }

                ret2 = SetIntegrationTime(m_NHEH, m_NHGH, m_AEH, m_AGH, m_UEH, m_UGH, m_LEH, m_LGH, m_SEH, m_SGH);
                log("" + m_NHEH + "" + m_AEH);
                if (ret2 == -1) break;
                for (i = 0; i < 22; i++) {
                    request[i].initialize(conn, epIN);
                }
                //BULK START2
                ret2 = conn.controlTransfer(0x80, CMD_READ_FRAME_N, 0, 0, cdata, 6, 0);
                if (ret2 == -1) break;
                for (i = 0; i < 22; i++) {
                    request[i].setClientData(this);
                    request[i].queue(dataq[i], 16384);
                }
                for (i = 0; i < 22; i++) {
                    conn.requestWait();
                }
                for (i = 0; i < 360448; i += 16384) {
                    byte[] chunk = dataq[i / 16384].array();
                    System.arraycopy(chunk, 0, m_pFullBufferN[(m_nTop + 1) % 5], i, 16384);
                }
                Arrays.fill(m_pFullBufferN[(m_nTop + 1) % 5], 360448, 387072, (byte) 0xFF);

                for (i = 0; i < 22; i++) {
                    request[i].close();
                }
                System.arraycopy(m_pFullBufferN[(m_nTop + 1) % 5], 0, m_ImageRawPrevN, 0, 387081);

                if (m_nTop >= 2 || m_bTopIter) {
                    boolean bFPresult = DetectFingerprintArea(m_pFullBufferN[(m_nTop + 1) % 5],
                            m_pFullBufferN[(m_nTop + 1) % 5], 32, 64, 896, 432, pVarS5[m_nSensitivity]) > 0;
                    boolean bFAresult = DetectFingerprintArea(m_pFullBufferA[(m_nTop + 1) % 5],
                            m_pFullBufferA[(m_nTop + 1) % 5], 32, 64, 896, 432, pVarS5[m_nSensitivity]) > 0;
                    if (bFPresult && bFAresult) {
                        bFingerOn = true;
                    } else {
                        bFingerOn = false;
                    }
                }

                if (bFingerOn) nFingerCount++;
                else nFingerCount = 0;


                log("nFingerCount(" + nFingerCount + ")");
                // The same threshold as the preview: more than pCountS5 + 2 consecutive finger
                // passes.
                if (nFingerCount > pCountS5[m_nSensitivity] + 2) {
                    m_pFullBufferN[(m_nTop + 1) % 5][387080] = 0x01;
                    m_pFullBufferA[(m_nTop + 1) % 5][387080] = 0x01;

                    if (m_nCaptureMode == 1) {
                        conn.controlTransfer(0x00, GetCmd(CMD_LED_CTRL), 0, 0, new byte[4], 1, 0);
                        m_nTop = (m_nTop + 1) % 5;
                        pBioMiniAndroid.captured();
                        break;
                    } else if (m_nCaptureMode == 3) {
                        m_nTop = (m_nTop + 1) % 5;
                        m_bLFDGet = ReadLFDFrameInBulk();
                        pBioMiniAndroid.captured();
                        break;
                    }
                } else {
                    m_pFullBufferN[(m_nTop + 1) % 5][387080] = 0x00;
                    m_pFullBufferA[(m_nTop + 1) % 5][387080] = 0x00 ;
                }

                if (m_nTop == 4) m_bTopIter = true;
                m_nTop = (m_nTop + 1) % 5;

                log("Captured!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                pBioMiniAndroid.captured();
            }
            log("UsbBulkLoop --> set bThreadFlag");
            bThreadFlag = false;
            log("UsbBulkLoop -> bulk thread end");
        }
    }

    private final Context mApplicationContext;

    public static final String TAG = "BioMini SDK";

    static final int BMP_FILE_HEADER_LENGHT = 14;
    static final int BMP_INFO_HEADER_LENGHT = 40;
    static final int BMP_HEADER_LENGHT = 56;
    static final int RGB_QUAD_LENGHT = 4;
    static byte[] FILEHEADER;
    static byte[] FILEHEADERINFO;

    /**
     * The UFA_ codes are instance fields, but as finals with constant initializers they are
     * constant expressions and can serve as case labels in the switches above.
     */
    public final int UFA_OK = 0;
    // Common
    public final int UFA_ERROR = -1;
    public final int UFA_ERR_LICENSE_NOT_MATCH = -102;
    public final int UFA_ERR_NOT_SUPPORTED = -111;
    public final int UFA_ERR_INVALID_PARAMETERS = -112;
    // Device
    public final int UFA_ERR_ALREADY_INITIALIZED = -201;
    public final int UFA_ERR_NOT_INITIALIZED = -202;
    public final int UFA_ERR_NO_DEVICE = -205;
    public final int UFA_ERR_PERMISSION_DENIED = -206;
    // Capture
    public final int UFA_ERR_CAPTURE_RUNNING = -211;
    public final int UFA_ERR_CAPTURE_FAILED = -212;
    public final int UFA_ERR_NOT_CAPTURED = -213;
    // Template
    public final int UFA_ERR_EXTRACTION_FAILED = -302;

    public final int UFA_ERR_TEMPLATE_TYPE = -411;

    //////////////////////////////////////////////////////
    public final int UFA_PARAM_TIMEOUT = 201;
    public final int UFA_PARAM_SENSITIVITY = 203;


    public final int UFA_PARAM_FAST_MODE = 301;
    public final int UFA_PARAM_SECURITY_LEVEL = 302;
    public final int UFA_PARAM_DETECT_FAKE = 312;

    public final int UFA_TEMPLATE_TYPE_SUPREMA = 2001;
    public final int UFA_TEMPLATE_TYPE_ISO19794_2 = 2002;
    public final int UFA_TEMPLATE_TYPE_ANSI378 = 2003;

    /**
     * Output size for 0x0407; 320 × 480 = 153600 is also the size of m_ImageLast.
     */
    public final int BIOMINI_SLIM_WIDTH = 320;
    public final int BIOMINI_SLIM_HEIGHT = 480;

    public final int MAX_TEMPLATE_SIZE = 1024;

    // Frame rate levels used by UFA_SetCaptureFrame.
    public final int FRAME_RATE_LOW = 0;
    public final int FRAME_RATE_MID = 1;
    public final int FRAME_RATE_HIGH = 2;

    static final int TRUE = 1;
    static final int FALSE = 0;

    public static final int CMD_GET_REG_ADDR = 0xC4;
    public static final int CMD_GET_REG_DATA = 0xC5;
    /**
     * Request numbers as sent for 0x0406; GetCmd gives other numbers for some of them on 0x0407.
     */
    public static final int CMD_READ_FRAME = 0xC6;
    public static final int CMD_GET_CID = 0xC7;
    public static final int CMD_SET_REG = 0xC3;
    public static final int CMD_LED_CTRL = 0xC2;
    public static final int CMD_GET_SN = 0xC9;
    public static final int CMD_SET_SN = 0xC8;
    public static final int CMD_CONNECT_INFO = 0xD1;
    public static final int USB_FULL_SPEED = 0;
    public static final int USB_HI_SPEED = 1;

    public static final int CMD_READ_FRAME_N = 0xE1;
    public static final int CMD_READ_FRAME_A = 0xE2;
    public final int UFA_ERR_FILE_EXIST_ALREADY = 4001;
    public static final int CMD_SET_OV_EEPROM = 0xd8;
    public static final int CMD_GET_OV_EEPROM = 0xd9;

    /**
     * Address byte placed first in every EEPROM read request.
     */
    public static final int OV_IIC_EEPROM_ADDR = 0xAE;

}
