/*
 * Custom SurfaceView that owns the camera while its surface exists and runs face detection on each
 * preview frame. The hosting screen must call the setters before frames arrive. nOperation chooses
 * between saving training images and identifying, and the chain lists carry the clocking steps
 * that are left. Detection, cropping and the next action happen on each frame until bDone is set,
 * and later frames are ignored. Results go out by starting PunchResultActivity or the next reader
 * screen and finishing the host, which must be an Activity because getContext is cast to one.
 */
package pt.torvelio.timeclockingspro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgcodecs;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacpp.opencv_objdetect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.DBParameters;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Employee;
import pt.torvelio.timeclockingspro.classes.FaceRecognition;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Utils;

/**
 * Camera preview that finds faces with the TRAINING_FILE cascade. With OP_TEMPLATE it saves the
 * faces seen as the employee's training images; with OP_NONE it identifies the face seen with
 * FaceRecognition and records the clocking step.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** Training images taken for one employee before the screen closes. */
    public static final int TEMPLATE_IMAGES = 3;

    private int nOperation;
    private int nIdFuncionario;
    /**
     * Row id of the chain's first written clocking, 0 when this is the first step; it is passed on
     * so every later screen gets it.
     */
    private int nLastId;
    /**
     * The caller's own list objects are stored, not copies; identify removes from them and passes
     * them on to the next screen.
     */
    private ArrayList<Integer> alPunchType;
    private ArrayList<Integer> alIndexes;
    private ArrayList<String> alIdentifiers;
    private ArrayList<Integer> alIdentifications;

    private Camera camera;
    private opencv_objdetect.CascadeClassifier faceDetector;
    /**
     * Training images saved so far on this screen; reaching TEMPLATE_IMAGES ends it.
     */
    private int nTemplates;
    /**
     * Set once the screen has its outcome; frames after that are dropped.
     */
    private boolean bDone;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOperation(int nOperation) { this.nOperation = nOperation; }
    public void setIdFuncionario(int nIdFuncionario) { this.nIdFuncionario = nIdFuncionario; }
    public void setLastId(int nLastId) { this.nLastId = nLastId; }
    public void setClockingType(ArrayList<Integer> alPunchType) { this.alPunchType = alPunchType; }
    public void setIndexes(ArrayList<Integer> alIndexes) { this.alIndexes = alIndexes; }
    public void setIdentifiers(ArrayList<String> alIdentifiers) { this.alIdentifiers = alIdentifiers; }
    public void setIdentifications(ArrayList<Integer> alIdentifications) { this.alIdentifications = alIdentifications; }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The front camera when there is one; its largest preview size within MAX_WIDTH x MAX_HEIGHT.
        int nCamera = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Keeps the last front-facing index; with no front camera, index 0 is opened.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) nCamera = i;
        }
        camera = Camera.open(nCamera);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // The longer side is held to MAX_HEIGHT and the shorter to MAX_WIDTH, so a size is
            // accepted in either orientation; among accepted sizes the largest area wins.
            if (Math.max(size.width, size.height) <= Constants.MAX_HEIGHT && Math.min(size.width, size.height) <= Constants.MAX_WIDTH
                    && (best == null || size.width * size.height > best.width * best.height))
                best = size;
        }
        // When no supported size fits, the camera's current preview size is kept.
        if (best != null) parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Frames start arriving at onPreviewFrame once the preview starts.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is removed before release, so no frame reaches a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * A preview frame (NV21: its first width x height bytes are the grey image): the largest face
     * in it, cropped to UPLOAD_IMAGE_WIDTH x UPLOAD_IMAGE_HEIGHT, is taken as a training image or
     * identified.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (bDone) return;
        // Read from the camera on each frame, so it matches the size chosen in surfaceCreated.
        Camera.Size size = camera.getParameters().getPreviewSize();
        opencv_core.Mat grey = new opencv_core.Mat(size.height, size.width, opencv_core.CV_8UC1);
        // Only the luminance plane is copied; the colour bytes after it are ignored.
        grey.data().put(data, 0, size.width * size.height);
        opencv_core.RectVector faces = new opencv_core.RectVector();
        getFaceDetector().detectMultiScale(grey, faces);
        opencv_core.Rect face = null;
        // The largest area wins; on a tie the earlier face is kept.
        for (long i = 0; i < faces.size(); i++) {
            if (face == null || faces.get(i).area() > face.area()) face = faces.get(i);
        }
        // Frames without a face do nothing, so the preview keeps running until one is found.
        if (face == null) return;
        opencv_core.Mat crop = new opencv_core.Mat();
        // The face rectangle is a view into grey, resized to the fixed upload size so every saved
        // or compared image has the same dimensions.
        opencv_imgproc.resize(new opencv_core.Mat(grey, face), crop, new opencv_core.Size(Constants.UPLOAD_IMAGE_WIDTH, Constants.UPLOAD_IMAGE_HEIGHT));

        if (nOperation == Constants.OP_TEMPLATE) {
            saveTemplate(crop);
        } else {
            // Identification goes through a file: the crop is written to PICTURE_FILE, overwritten
            // each time, and FaceRecognition reads it back and returns an employee id.
            File picture = new File(getContext().getFilesDir(), Constants.PICTURE_FILE);
            opencv_imgcodecs.imwrite(picture.getAbsolutePath(), crop);
            identify(new FaceRecognition(getContext()).detect(picture.getAbsolutePath()));
        }
    }

    private opencv_objdetect.CascadeClassifier getFaceDetector() {
        if (faceDetector == null) {
            // opencv_face (FaceRecognition) needs the objdetect natives loaded first.
            Loader.load(opencv_objdetect.class);
            File cascade = new File(getContext().getFilesDir(), Constants.TRAINING_FILE);
            // Copied from the assets once; an existing file is reused on later starts.
            if (!cascade.exists()) {
                try (InputStream in = getContext().getAssets().open(Constants.TRAINING_FILE); OutputStream out = new FileOutputStream(cascade)) {
                    byte[] buffer = new byte[DBOperations.BUFFER_SIZE];
                    // Copies in BUFFER_SIZE chunks until read reports no more bytes.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            faceDetector = new opencv_objdetect.CascadeClassifier(cascade.getAbsolutePath());
        }
        return faceDetector;
    }

    /** Saves a training image "<employee id>-<time>.jpg" and records it in FaceTemplates. */
    private void saveTemplate(opencv_core.Mat crop) {
        File folder = new File(getContext().getFilesDir(), Constants.TRAINING_FOLDER);
        // Created on first use; mkdirs leaves an existing folder as it is.
        folder.mkdirs();
        // Example: employee 7 at millisecond 5000 gives "7-5000" followed by FILE_JPG; the time
        // keeps the names of successive frames apart.
        String szFilename = String.format("%d-%d%s", nIdFuncionario, System.currentTimeMillis(), Constants.FILE_JPG);
        opencv_imgcodecs.imwrite(new File(folder, szFilename).getAbsolutePath(), crop);

        boolean bDemo = Demo.getInstance().isDemo();
        ArrayList<DBParameters> alParams = new ArrayList<>();
        alParams.add(new DBParameters(DBOperations.IDEMPLOYEE, String.valueOf(nIdFuncionario)));
        alParams.add(new DBParameters(DBOperations.FILENAME, szFilename));
        // Only the real table tracks upload state; demo rows get no UPLOADED value.
        if (!bDemo) alParams.add(new DBParameters(DBOperations.UPLOADED, "0"));
        DBOperations.getInstance(getContext()).add(alParams, bDemo ? DBOperations.TABLE_FACETEMPLATES_DEMO : DBOperations.TABLE_FACETEMPLATES);

        // Each frame with a face saves one image, so the screen closes after TEMPLATE_IMAGES such
        // frames.
        if (++nTemplates >= TEMPLATE_IMAGES) {
            bDone = true;
            Initializations.getInstance(getContext()).initializeEmployees();
            Toast.makeText(getContext(), getContext().getString(R.string.stRecolhaSucessoFacial), Toast.LENGTH_SHORT).show();
            ((Activity) getContext()).finish();
        }
    }

    /**
     * A known employee of this terminal gets the clocking written (ReaderType 0, face) and the
     * next step of the chain or the result; an unknown face gets the failure result.
     */
    private void identify(int nIdEmployee) {
        // Set first, so frames arriving before finish takes effect are ignored.
        bDone = true;
        Intent intent = new Intent(getContext(), PunchResultActivity.class);
        Employee employee = null;
        for (Employee e : Initializations.getInstance(getContext()).getAlEmployees()) {
            // The id must belong to a cached employee who is assigned to this terminal; any other
            // id leads to the failure result.
            if (e.getId() == nIdEmployee && Initializations.getInstance(getContext()).getAlEmployeesTerminals().contains(e.getId())) employee = e;
        }
        // An empty chain also fails, since no step is left to record.
        if (employee == null || alIdentifications == null || alIdentifications.isEmpty()) {
            intent.putExtra(Constants.RESULT, Constants.CLOCKING_FAILED);
        } else {
            Integer nPunchType = alPunchType.get(0);
            // The identification is taken off the chain, so the next screen sees only the steps
            // that are left.
            Integer nIdentification = alIdentifications.remove(0);
            // The last punch type is never removed, so later steps reuse it: a list holding only
            // production stays that way through every step.
            if (alPunchType.size() > 1) alPunchType.remove(0);
            // Employee steps write IDEMPLOYEE to the clocking table; any other step, including the
            // production chain's employee step, writes the recognised id as IDENTITY into the
            // production clocking table.
            boolean bEmployee = nIdentification.equals(Constants.CLOCKING_EMPLOYEE);
            Date d = new Date();
            Location location = MainActivity.getLocation();
            ArrayList<DBParameters> alParams = new ArrayList<>();
            alParams.add(new DBParameters(bEmployee ? DBOperations.IDEMPLOYEE : DBOperations.IDENTITY, String.valueOf(employee.getId())));
            alParams.add(new DBParameters(DBOperations.DATE, new SimpleDateFormat("yyyy-MM-dd").format(d)));
            alParams.add(new DBParameters(DBOperations.HOUR, new SimpleDateFormat("HH:mm:ss").format(d)));
            alParams.add(new DBParameters(DBOperations.READER, "0"));
            alParams.add(new DBParameters(DBOperations.READERTYPE, String.valueOf(Constants.READER_FACIAL)));
            alParams.add(new DBParameters(DBOperations.TERMINALSERIALNUMBER, Utils.getUniqueID(getContext(), Constants.APPID)));
            alParams.add(new DBParameters(DBOperations.PUNCHTYPE, String.valueOf(nPunchType)));
            alParams.add(new DBParameters(DBOperations.COLLECTED, "0"));
            // Coordinates are stored only when the restrictions ask for location and a fix exists;
            // otherwise both columns are left out.
            if (Initializations.getInstance(getContext()).getRestrictions().isRecLocation() && location != null) {
                alParams.add(new DBParameters(DBOperations.LATITUDE, String.valueOf(location.getLatitude())));
                alParams.add(new DBParameters(DBOperations.LONGITUDE, String.valueOf(location.getLongitude())));
            }
            int nId = DBOperations.getInstance(getContext()).add(alParams, bEmployee ? DBOperations.TABLE_CLOCKINGS : DBOperations.TABLE_PRODUCTION_CLOCKINGS);
            // Any remaining index and identifier send the chain on to the next screen, chosen by
            // the first element of alIndexes; otherwise the chain ends with a success result.
            if (alIndexes != null && alIndexes.size() > 0 && alIdentifiers != null && alIdentifiers.size() > 0) {
                intent = USBActivity.setNextClocking(getContext(), alIndexes.get(0));
                intent.putExtra(Constants.CTYPE, alPunchType);
                intent.putExtra(Constants.CINDEXES, alIndexes);
                intent.putExtra(Constants.CIDENTIFIERS, alIdentifiers);
                intent.putExtra(Constants.CIDENTIFICATION, alIdentifications);
                // Example: the first step writes row 42 with nLastId 0, so 42 is passed on; later
                // steps get nLastId 42 and keep passing 42.
                intent.putExtra(Constants.LASTID, nLastId > 0 ? nLastId : nId);
            } else {
                intent.putExtra(Constants.RESULT, Constants.CLOCKING_OK);
                // Only point and access results carry the employee name.
                if (nPunchType == Constants.CLOCKING_POINT || nPunchType == Constants.CLOCKING_ACCESS)
                    intent.putExtra(Constants.NOME, employee.getName());
            }
        }
        // The host activity is finished in both cases, so going back doesn't return to the camera.
        getContext().startActivity(intent);
        ((Activity) getContext()).finish();
    }
}
