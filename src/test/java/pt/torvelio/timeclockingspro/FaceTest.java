/*
 * Drives face enrolment and face clocking with OpenCV: frames are made from stored photos,
 * converted to the camera's NV21 preview format and handed to the preview callback of the camera
 * that the Preview view opened. enrol() feeds Preview.TEMPLATE_IMAGES frames, each shifted by one
 * pixel more, and clock() feeds a single frame with a small dark spot, so clocking frames never
 * equal enrolment frames exactly. startCamera() stores the face activity in a field that clock()
 * reads afterwards. setUp skips every test when the OpenCV natives cannot be loaded.
 */
package pt.torvelio.timeclockingspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_imgcodecs;
import org.bytedeco.javacpp.opencv_imgproc;
import org.bytedeco.javacpp.opencv_objdetect;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import pt.torvelio.timeclockingspro.activities.EmployeesActivity;
import pt.torvelio.timeclockingspro.activities.FaceRecognitionActivity;
import pt.torvelio.timeclockingspro.activities.MainActivity;
import pt.torvelio.timeclockingspro.activities.Preview;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;

/**
 * Face template capture and face clocking through the camera shadow, fed with frames made from
 * two photos. OpenCV's natives exist for x86_64 only: on other machines these tests cannot run.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {

    /**
     * Two photos of different people, so one can be enrolled and the other must be refused.
     */
    private static final String ASTRONAUT = "/usr/lib/python3/dist-packages/skimage/data/astronaut.png";
    private static final String MESSI = "/usr/share/doc/opencv-doc/examples/data/messi5.jpg";

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        boolean bNatives;
        // Loading can fail with an Error such as UnsatisfiedLinkError, not just an Exception,
        // hence catching Throwable.
        try {
            Loader.load(opencv_objdetect.class);
            bNatives = true;
        } catch (Throwable e) {
            bNatives = false;
        }
        // Assume marks the tests as skipped rather than failed when the natives are missing.
        Assume.assumeTrue("OpenCV natives (x86_64 only)", bNatives);
        TestSupport.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clearNextStartedActivities();
    }

    /**
     * Set by startCamera and read by clock to check that the face screen has finished.
     */
    private FaceRecognitionActivity face;

    /** Starts the face screen and its camera; returns the camera the preview opened. */
    private Camera startCamera(Intent intent) {
        face = Robolectric.buildActivity(FaceRecognitionActivity.class, intent).setup().get();
        Preview preview = face.findViewById(R.id.preview);
        // The surface is never created by itself here, so each registered callback is fired by
        // hand; that is what makes Preview open its camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        // The camera is a private field of Preview, read by reflection so that its shadow can
        // deliver frames.
        return ReflectionHelpers.getField(preview, "camera");
    }

    /**
     * An NV21 preview frame of the photo (grey plane, then neutral colour), shifted by dx pixels;
     * nSpot > 0 darkens a spot of that size in the upper middle, on the face (another moment in
     * front of the camera).
     */
    private static byte[] frame(Camera camera, String szPhoto, int dx, int nSpot) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        opencv_core.Mat grey = opencv_imgcodecs.imread(szPhoto, 0), scaled = new opencv_core.Mat();
        opencv_imgproc.resize(grey, scaled, new opencv_core.Size(size.width, size.height));
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter resolution, so
        // 3/2 bytes per pixel: 640×480 gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma; the luma plane is overwritten below, leaving a grey image.
        java.util.Arrays.fill(data, (byte) 128);
        // Each luma byte takes the scaled photo's pixel dx columns to the left, clamped to the
        // edges; within nSpot of the point (2/5 of the width, 1/4 of the height) it is 0. With
        // nSpot 2 that is a 3×3 black square, and with nSpot 0 the test abs(...) < 0 never holds,
        // so no spot.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                data[y * size.width + x] = Math.abs(x - size.width * 2 / 5) < nSpot && Math.abs(y - size.height / 4) < nSpot ? 0
                        : scaled.ptr(y, Math.min(size.width - 1, Math.max(0, x - dx))).get();
        return data;
    }

    private void enrol(int nRow, String szPhoto) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_template));
        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((ListView) employees.findViewById(R.id.lvEmployees)).performItemClick(null, nRow, 0);
        Camera camera = startCamera(shadowOf(employees).getNextStartedActivity());
        // The frame index i is also the shift, so the template images are all different: 0, 1, 2
        // pixels and so on.
        for (int i = 0; i < Preview.TEMPLATE_IMAGES; i++) shadowOf(camera).invokePreviewCallback(frame(camera, szPhoto, i, 0));
    }

    private Intent clock(String szPhoto) {
        // Value "0" selects face recognition for the point tile.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_key_lista_identificacao_funcionario_ponto), "0").commit();
        main.findViewById(R.id.rlPonto).performClick();
        Camera camera = startCamera(shadowOf(main).getNextStartedActivity());
        shadowOf(camera).invokePreviewCallback(frame(camera, szPhoto, 0, 2));
        // One frame is enough for the screen to decide and close, whether it recognised someone or
        // not.
        assertTrue(face.isFinishing());
        return shadowOf(face).getNextStartedActivity();
    }

    @Test
    public void templateCaptureSavesTrainingImagesOfTheEmployee() {
        enrol(0, ASTRONAUT);
        // Demo enrolment writes to FaceTemplatesDemo, one row per captured frame, each naming an
        // image file in the training folder with the employee id as prefix.
        ArrayList<ContentValues> rows = DBOperations.getInstance(main).getAll("FaceTemplatesDemo", "");
        assertEquals(Preview.TEMPLATE_IMAGES, rows.size());
        assertEquals("1001", rows.get(0).getAsString("IDEmployee"));
        File image = new File(new File(main.getFilesDir(), Constants.TRAINING_FOLDER), rows.get(0).getAsString("Filename"));
        assertTrue(image.getName().startsWith("1001-") && image.exists());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.nav_template));
        EmployeesActivity employees = Robolectric.buildActivity(EmployeesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = employees.findViewById(R.id.lvEmployees);
        // The employee list then marks the enrolled employee with the template icon, while the
        // second row's icon is invisible.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ivTemplate).getVisibility());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.ivTemplate).getVisibility());
    }

    @Test
    public void faceClockingKnowsTheEnrolledFaceOnly() {
        // With the training folder still empty, nobody is known.
        assertTrue(new File(main.getFilesDir(), Constants.TRAINING_FOLDER).mkdirs());
        assertEquals(Constants.CLOCKING_FAILED, clock(ASTRONAUT).getSerializableExtra(Constants.RESULT));

        enrol(0, ASTRONAUT);
        Intent result = clock(ASTRONAUT);
        assertEquals(Constants.CLOCKING_OK, result.getSerializableExtra(Constants.RESULT));
        assertEquals("Ana Martins", result.getStringExtra(Constants.NOME));
        // A face clocking stores ReaderType 0 for employee 1001.
        ContentValues row = DBOperations.getInstance(main).getAll("Clockings", "").get(0);
        assertEquals("1001", row.getAsString("IDEmployee"));
        assertEquals("0", row.getAsString("ReaderType"));

        result = clock(MESSI);
        // The other person's photo fails, and the clocking count stays at one.
        assertEquals(Constants.CLOCKING_FAILED, result.getSerializableExtra(Constants.RESULT));
        assertEquals(1, DBOperations.getInstance(main).getAll("Clockings", "").size());
    }

    @Test
    public void faceTemplatesOutsideDemoAreUploaded() throws Exception {
        backend.BackendServer backend = TestSupport.startBackend();
        TestSupport.configure(backend, "admin", "chave~>1", 10, Constants.ADMIN);
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // As in DataExchangeTest, the ServiceSettings row shows the first download has finished
        // before enrolling.
        TestSupport.waitFor(() -> DBOperations.getInstance(main).getAll("ServiceSettings", "").size() == 1);
        shadowOf(main).clearNextStartedActivities();

        enrol(0, ASTRONAUT);
        // Outside demo, templates go to FaceTemplates and start with Uploaded 0.
        assertEquals("0", DBOperations.getInstance(main).getAll("FaceTemplates", "").get(0).getAsString("Uploaded"));
        controller.pause().resume();
        // Resuming sends them: operation 4 receives one entry per template image, keyed by
        // employee 2001 under "fnc".
        TestSupport.waitFor(() -> backend.getReceived(4).length() == Preview.TEMPLATE_IMAGES);
        assertEquals("2001", backend.getReceived(4).getJSONObject(0).getString("fnc"));
        // Waits on the third row because the rows may be marked uploaded one at a time, after the
        // backend has already counted them.
        TestSupport.waitFor(() -> "1".equals(DBOperations.getInstance(main).getAll("FaceTemplates", "").get(2).getAsString("Uploaded")));
        assertEquals("1", DBOperations.getInstance(main).getAll("FaceTemplates", "").get(2).getAsString("Uploaded"));
        backend.stop();
    }
}
