/*
 * Stand-in for the BioMini vendor library libBioMiniAndroid, which can't be had: a Robolectric
 * shadow of the native functions that BioMiniAndroid's find/init/capture/extract/verify paths reach
 * for a BioMini Plus (product 0x0407) and the small sensor (0x0406). The images come from the
 * device's frames (BioMiniDevice). Plus: Comp scales a 896x432 sensor frame to 496x352,
 * GetPreprocessedImage to the 320x480 capture; a finger is on when enough of the frame is dark.
 * Small sensor: its 640x480 image has the 288x320 glass at its centre, which CompOC4 crops; a finger
 * touches when at least `count` 32x32 blocks of the glass vary more than `variance`, and is on once
 * the gain has taken `steps` steps, one a frame, with the finger touching. Extract derives a template
 * from the last capture: the ridge orientation of each 20x24 block; Verify matches two templates
 * whose orientations agree.
 */
package biomini;

import android.hardware.usb.UsbDevice;

import com.android.biomini.BioMiniAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = BioMiniAndroid.class, isInAndroidSdk = false)
public class ShadowBioMiniAndroid {

    static final int RAW_WIDTH = 896, RAW_HEIGHT = 432;
    private static final int COMP_WIDTH = 496, COMP_HEIGHT = 352;
    static final int SMALL_RAW_WIDTH = 656, SMALL_RAW_HEIGHT = 480;
    private static final int SMALL_WIDTH = 640, GLASS_WIDTH = 288, GLASS_HEIGHT = 320, BLOCK = 32;
    private static final int GLASS_X = (SMALL_WIDTH - GLASS_WIDTH) / 2, GLASS_Y = (SMALL_RAW_HEIGHT - GLASS_HEIGHT) / 2;
    private static final int WIDTH = 320, HEIGHT = 480, CELL_WIDTH = 20, CELL_HEIGHT = 24, FLAT = 255;

    /** The last image the library produced, which Extract reads, and its size. */
    private byte[] lastImage;
    private int lastWidth, lastHeight;
    /** The small sensor's gain steps taken since its finger parameters were set. */
    private int nGainSteps;

    @Implementation
    protected static void __staticInitializer__() {
        // Instead of System.loadLibrary("BioMiniAndroid"); the rest of the class's static block.
        ReflectionHelpers.setStaticField(BioMiniAndroid.class, "FILEHEADER", new byte[40]);
        ReflectionHelpers.setStaticField(BioMiniAndroid.class, "FILEHEADERINFO", new byte[40]);
    }

    @Implementation
    protected int init(UsbDevice device) {
        return 0;
    }

    @Implementation
    protected int uninit() {
        return 0;
    }

    @Implementation
    protected int setESA(int width, int height) {
        return 0;
    }

    @Implementation
    protected int SetParameter(int param, int value) {
        return 0;
    }

    @Implementation
    protected int BKCompensateSelf2D(byte[] srcImage, byte[] dstImage, byte[] workBuffer) {
        System.arraycopy(srcImage, 0, dstImage, 0, Math.min(srcImage.length, dstImage.length));
        return 0;
    }

    @Implementation
    protected int Comp(byte[] srcImage, byte[] dstImage) {
        scale(srcImage, RAW_WIDTH, RAW_HEIGHT, dstImage, COMP_WIDTH, COMP_HEIGHT);
        return 0;
    }

    /** 1 when over a tenth of the sensor frame is dark (ridges of a finger on the glass). */
    @Implementation
    protected int DetectFingerprintArea(byte[] srcImage, byte[] dstImage, int x, int y, int width, int height, int threshold) {
        int nDark = 0;
        for (int i = 0; i < RAW_WIDTH * RAW_HEIGHT; i++) if ((srcImage[i] & 0xFF) < 128) nDark++;
        return nDark * 10 > RAW_WIDTH * RAW_HEIGHT ? 1 : 0;
    }

    @Implementation
    protected int GetOptimalExposureValue(byte[] imageA, byte[] prevImageN, byte[] prevImageA, int normalExposure, int advancedExposure,
                                          int prevExposure, int width, int height, int fingerCount) {
        return advancedExposure;
    }

    @Implementation
    protected int GetPreprocessedImage(byte[] background, byte[] imageN, byte[] imageA, byte[] output, int width, int height, float weight1,
                                       float weight2, float weight3, int enhance, int option, int offsetX, int offsetY) {
        scale(imageN, width, height, output, WIDTH, HEIGHT);
        keep(output, WIDTH, HEIGHT);
        return 0;
    }

    @Implementation
    protected int SetOC4IsFingerParams(boolean enable) {
        nGainSteps = 0;
        return 0;
    }

    @Implementation
    protected int ConvertImage2(byte[] srcImage, byte[] dstImage, int width, int height) {
        System.arraycopy(srcImage, 0, dstImage, 0, width * height);
        return 0;
    }

    @Implementation
    protected boolean IsOC4FingerTouch(byte[] image, int mode, int variance, int count, int size) {
        int nBlocks = 0;
        for (int by = GLASS_Y; by < GLASS_Y + GLASS_HEIGHT; by += BLOCK) {
            for (int bx = GLASS_X; bx < GLASS_X + GLASS_WIDTH; bx += BLOCK) {
                double sum = 0, sum2 = 0;
                for (int y = by; y < by + BLOCK; y++) {
                    for (int x = bx; x < bx + BLOCK; x++) {
                        int v = image[y * SMALL_WIDTH + x] & 0xFF;
                        sum += v;
                        sum2 += v * v;
                    }
                }
                double mean = sum / (BLOCK * BLOCK);
                if (sum2 / (BLOCK * BLOCK) - mean * mean > variance) nBlocks++;
            }
        }
        return nBlocks >= count;
    }

    @Implementation
    protected int CompOC4(byte[] srcImage, byte[] dstImage, int width, int height) {
        for (int y = 0; y < height; y++)
            System.arraycopy(srcImage, (GLASS_Y + y) * SMALL_WIDTH + GLASS_X, dstImage, y * width, width);
        return 0;
    }

    @Implementation
    protected boolean IsFingerOnOC4(BioMiniAndroid sdk, byte[] image, int width, int height, boolean fingerTouch, int[] gainStep, int steps) {
        nGainSteps = fingerTouch ? nGainSteps + 1 : 0;
        gainStep[0] = nGainSteps;
        return fingerTouch && nGainSteps >= steps;
    }

    @Implementation
    protected int OC4PostProcessing(byte[] processedImage, byte[] rawImage, byte[] output) {
        System.arraycopy(processedImage, 0, output, 0, GLASS_WIDTH * GLASS_HEIGHT);
        keep(output, GLASS_WIDTH, GLASS_HEIGHT);
        return 0;
    }

    private void keep(byte[] image, int width, int height) {
        lastImage = image.clone();
        lastWidth = width;
        lastHeight = height;
    }

    @Implementation
    protected int Extract(byte[] template, int[] templateSize, int bufferSize, int[] quality) {
        int nCols = lastWidth / CELL_WIDTH, nRows = lastHeight / CELL_HEIGHT;
        if (lastImage == null || bufferSize < 3 + nCols * nRows) return -302;
        template[0] = 'T';
        template[1] = (byte) nCols;
        template[2] = (byte) nRows;
        int nCoherent = 0;
        for (int r = 0; r < nRows; r++) {
            for (int c = 0; c < nCols; c++) {
                int nAngle = orientation(c * CELL_WIDTH, r * CELL_HEIGHT);
                if (nAngle != FLAT) nCoherent++;
                template[3 + r * nCols + c] = (byte) nAngle;
            }
        }
        templateSize[0] = 3 + nCols * nRows;
        quality[0] = 100 * nCoherent / (nCols * nRows);
        return nCoherent == 0 ? -302 : 0;
    }

    /** Match when over 80% of the blocks with ridges in both templates agree within 20 degrees. */
    @Implementation
    protected int Verify(byte[] template1, int template1Size, byte[] template2, int template2Size, int[] result) {
        result[0] = 0;
        if (template1[0] != 'T' || template2[0] != 'T' || template1[1] != template2[1] || template1[2] != template2[2]) return -411;
        int nBlocks = 0, nAgree = 0;
        for (int i = 3; i < 3 + (template1[1] & 0xFF) * (template1[2] & 0xFF); i++) {
            int a = template1[i] & 0xFF, b = template2[i] & 0xFF;
            if (a == FLAT || b == FLAT) continue;
            nBlocks++;
            int nDiff = Math.abs(a - b);
            if (Math.min(nDiff, 180 - nDiff) <= 20) nAgree++;
        }
        result[0] = nBlocks > 0 && nAgree * 10 > nBlocks * 8 ? 1 : 0;
        return 0;
    }

    /** Ridge orientation of a block in degrees (0-179) from its gradients, or FLAT without ridges. */
    private int orientation(int x0, int y0) {
        double gxx = 0, gyy = 0, gxy = 0;
        for (int y = Math.max(1, y0); y < Math.min(lastHeight - 1, y0 + CELL_HEIGHT); y++) {
            for (int x = Math.max(1, x0); x < Math.min(lastWidth - 1, x0 + CELL_WIDTH); x++) {
                double gx = (lastImage[y * lastWidth + x + 1] & 0xFF) - (lastImage[y * lastWidth + x - 1] & 0xFF);
                double gy = (lastImage[(y + 1) * lastWidth + x] & 0xFF) - (lastImage[(y - 1) * lastWidth + x] & 0xFF);
                gxx += gx * gx;
                gyy += gy * gy;
                gxy += gx * gy;
            }
        }
        double coherence = Math.hypot(gxx - gyy, 2 * gxy) / (gxx + gyy + 1e-9);
        if (gxx + gyy < 1 || coherence < 0.3) return FLAT;
        double angle = Math.toDegrees(0.5 * Math.atan2(2 * gxy, gxx - gyy)) + 90;
        return (int) Math.round(angle) % 180;
    }

    /** Nearest-neighbour scaling of a grey image. */
    static void scale(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++)
            for (int x = 0; x < dstWidth; x++)
                dst[y * dstWidth + x] = src[(y * srcHeight / dstHeight) * srcWidth + x * srcWidth / dstWidth];
    }
}
