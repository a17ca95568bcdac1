/*
 * Trains an OpenCV LBPH face recognizer from the images in the app's private training folder, then
 * labels new images against it. load reads each .jpg, .pgm or .png file as grayscale and takes its
 * numeric label from the file name. It also sizes pLabels and predictions to the image count.
 * detect hands those arrays to predict and returns the first label whose confidence falls inside
 * the accepted band, or 0.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_face;
import org.bytedeco.javacpp.opencv_imgcodecs;

public class FaceRecognition {

    private ContextWrapper cw;
    private opencv_face.LBPHFaceRecognizer faceRecognizer;
    private int[] pLabels;
    private double[] predictions;

    /**
     * Trains at construction time. If the training folder cannot be listed or holds no image, the
     * recognizer stays null and detect always returns 0.
     */
    public FaceRecognition(Context context) {
        this.cw = new ContextWrapper(context);
        this.pLabels = new int[0];
        this.predictions = new double[0];
        load();
    }

    private void load() {

        File root = new File(cw.getFilesDir() + "/training");

        FilenameFilter imgFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Lower-casing makes the extension test case-insensitive, so "FACE.JPG" is
                // accepted.
                name = name.toLowerCase();
                return name.endsWith(".jpg") || name.endsWith(".pgm") || name.endsWith(".png");
            }
        };

        File[] imageFiles = root.listFiles(imgFilter);

        if (imageFiles != null && imageFiles.length > 0) {
            opencv_core.MatVector images = new opencv_core.MatVector(imageFiles.length);

            opencv_core.Mat labels = new opencv_core.Mat(imageFiles.length, 1, opencv_core.CV_32SC1);
            IntBuffer labelsBuf = labels.getIntBuffer();

            int counter = 0;

            for (File image : imageFiles) {
                opencv_core.Mat img = opencv_imgcodecs.imread(image.getAbsolutePath(), opencv_imgcodecs.IMREAD_GRAYSCALE);

                // The label is the text before the first '-', e.g. "12-front.jpg" gives 12; a name
                // without a numeric prefix, such as "face.png", throws NumberFormatException out
                // of the constructor.
                int label = Integer.parseInt(image.getName().split("\\-")[0]);

                images.put(counter, img);

                labelsBuf.put(counter, label);

                // Keeps one slot per training image in both arrays, filled with -1 and 0 until
                // predict writes into them.
                pLabels = addElement(pLabels, -1);
                predictions = addDoubleElement(predictions, 0.);

                counter++;
            }

            faceRecognizer = opencv_face.createLBPHFaceRecognizer();
            faceRecognizer.train(images, labels);
        }

    }

    public int detect(String szTrainingImg) {
        int nPredict = 0;

        opencv_core.Mat testImage = opencv_imgcodecs.imread(szTrainingImg, opencv_imgcodecs.IMREAD_GRAYSCALE);

        if (faceRecognizer != null) {
            faceRecognizer.predict(testImage, pLabels, predictions);

            for (int i = 0; i < predictions.length; i++) {
                // Both bounds are exclusive: 20 accepts the label, while exactly 0 or anything
                // from 35 up gives no match; 0 is also the default result.
                if (predictions[i] > 0. && predictions[i] < 35.) {
                    nPredict = pLabels[i];
                    break;
                }
            }
        }

        return nPredict;
    }

    private int[] addElement(int[] array, int value) {
        // Returns a new, longer copy, so the caller must reassign the result.
        array = Arrays.copyOf(array, array.length + 1);
        array[array.length - 1] = value;
        return array;
    }

    private double[] addDoubleElement(double[] array, double value) {
        array = Arrays.copyOf(array, array.length + 1);
        array[array.length - 1] = value;
        return array;
    }

}
