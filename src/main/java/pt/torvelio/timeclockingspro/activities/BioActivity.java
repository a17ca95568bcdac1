/*
 * Drives a USB fingerprint reader in one of two modes chosen by the "operation" extra: enrolling a
 * template for one employee, or capturing a finger, matching it against every loaded template and
 * recording a clocking. onResume registers the USB receiver and calls initializeBio, which finds
 * and initializes the reader and schedules a one-shot timer task that runs captureBio or verifyBio
 * off the UI thread. onPause cancels that timer, stops the reader and unregisters the receiver. In
 * verify mode the extras carry queues that are consumed from the front, so a chain of reader
 * screens can be walked by passing the remaining queues to the next activity. Enrollment writes
 * the template to the database and to the shared in-memory lists, and verification hands its
 * result to PunchResultActivity.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.biomini.BioMiniAndroid;
import com.android.biomini.IBioMiniCallback;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.BioTemplates;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.DBOperations;
import pt.torvelio.timeclockingspro.classes.DBParameters;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Employee;
import pt.torvelio.timeclockingspro.classes.Initializations;
import pt.torvelio.timeclockingspro.classes.Permission;
import pt.torvelio.timeclockingspro.classes.Utils;

/**
 * Its fields are read both on the UI thread and on the timer's thread that runs captureBio or
 * verifyBio, and the reader handle is shared by every instance through a static field.
 */
public class BioActivity extends AppCompatActivity {

    // region Global Variables
    private int nIdOperation;
    /**
     * Employee name from the "nome" extra; when not empty it replaces the identifier text in the
     * header.
     */
    private String szNomeFnc;
    /**
     * Employee to enroll, from the "funcionario" extra; it stays 0 when absent, and captureBio
     * then does nothing.
     */
    private int nIdFuncionario;
    /**
     * Result of the latest reader call; initializeBio treats a negative value as failure, the
     * capture steps treat any non-zero value as failure, and both pass it to showToastError.
     */
    private int nBioRes;
    /**
     * One receiver serves both USB actions; onResume registers it once per action and onPause
     * removes it with a single unregister.
     */
    private final BroadcastReceiver mUsbReceiver = new USBReceiver();
    /**
     * The receiver's switch compares against its own copies of these literals, so changing the
     * action here does not change what onReceive handles.
     */
    private final String szUSBAttached = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private final String szUSBDetached = "android.hardware.usb.action.USB_DEVICE_DETACHED";
    /**
     * Static and created only while null, so every later instance reuses the handle built with the
     * context of the first instance that created it.
     */
    private static BioMiniAndroid mBioMiniHandle;
    /**
     * Only draws the preview; captureBio calls its onCaptureCallback directly after a successful
     * capture.
     */
    private final IBioMiniCallback mBioMiniCallbackHandler = new PreviewFingerprint();
    /**
     * Passed to UFA_ExtractTemplate as the largest template size, and used as the row length of
     * the capture buffers.
     */
    private int nTemplateSize = 384;
    /**
     * 153600 equals 320 × 480, the larger of the two image sizes Preview reads from this buffer.
     */
    private byte[] pImage = new byte[153600];
    /**
     * Starts with 50 rows of nTemplateSize bytes (capture mode uses row 0); verifyBio sizes it
     * anew to one row per template in getAlBioTemplates.
     */
    private byte[][] ptemplate1 = new byte[50][nTemplateSize];
    /**
     * Probe template extracted from the finger in verifyBio and compared against each row of
     * ptemplate1.
     */
    private byte[] ptemplate2 = new byte[nTemplateSize];
    /**
     * Element 0 of each row holds that template's size; in capture mode UFA_ExtractTemplate writes
     * into row nenrolled, and verifyBio rebuilds the array with one row per loaded template.
     */
    private int[][] ntemplateSize1 = new int[50][4];
    /**
     * Element 0 receives the probe template size and is passed to UFA_Verify.
     */
    private int[] ntemplateSize2 = new int[4];
    /**
     * Stays 0 in capture mode, so the capture uses row 0; verifyBio sets it to the number of
     * loaded templates, which bounds its matching loop.
     */
    private int nenrolled = 0;
    /**
     * UFA_ExtractTemplate writes the capture quality here; element 0 is shown in the save dialog.
     */
    final private int[] nquality = new int[4];
    /**
     * Replaced in onCreate by the shared employee list from Initializations.
     */
    private ArrayList<Employee> alEmployees = new ArrayList<>();
    /**
     * Set by captureBio; deleteFirstTemplate removes from this employee's list, so it relies on
     * captureBio having found the employee first.
     */
    private Employee employee;
    private DBOperations dbo;
    private Demo demo;
    /**
     * Punch types still to apply; verifyBio takes the front one and removes it only while more
     * than one remains, so the last type is reused. Example: [A, B] uses A and leaves [B]; the
     * next step uses B and keeps [B].
     */
    private ArrayList<Integer> alPunchType;
    /**
     * Reader indexes still to visit; onCreate drops the front entry, so the front now names the
     * reader that setNextClocking opens next.
     */
    private ArrayList<Integer> alIndexes;
    /**
     * Row id from an earlier step in the chain; when positive it replaces the id produced by this
     * step before being forwarded.
     */
    private int nLastId;
    /**
     * Set once UFA_FindDevice has failed, after the first report; showToastError then stays silent
     * for the not-found code.
     */
    private boolean bIsNotFound = false;
    /**
     * onCreate shows the front identifier in the header and removes it, so the remainder is
     * forwarded to the next step.
     */
    private ArrayList<String> alIdentifiers;
    /**
     * The front value decides whether verifyBio records anything and whether the row goes to
     * Clockings or ProductionClockings.
     */
    private ArrayList<Integer> alIdentifications;
    /**
     * Kept so onPause can dismiss the save dialog; that dismissal fires the dismiss listener and
     * finishes the activity.
     */
    private AlertDialog alertDialog;
    /**
     * Holds the pending one-shot capture, cancelled on pause and before a new one is scheduled.
     */
    private Timer timer;
    // endregion
    //region Activity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bio);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();
        final TextView mTextView = findViewById(R.id.tvInfoMarcacao);

        // Every extra is read with getSerializable and toString before parsing, so numbers stored
        // as Integer or as String both work.
        final Bundle vars = getIntent().getExtras();
        if (vars != null) {
            if (vars.getSerializable("operation") != null)
                nIdOperation = Integer.parseInt(vars.getSerializable("operation").toString());
            if (vars.getSerializable("nome") != null)
                szNomeFnc = vars.getSerializable("nome").toString();
            if (vars.getSerializable("funcionario") != null)
                nIdFuncionario = Integer.parseInt(vars.getSerializable("funcionario").toString());
            // Manage biometric recognition
            if (vars.getSerializable("tipo_marcacao") != null)
                alPunchType = (ArrayList<Integer>) vars.getSerializable("tipo_marcacao");
            if (vars.getSerializable("indexes") != null) {
                alIndexes = (ArrayList<Integer>) vars.getSerializable("indexes");
                // The front index belongs to the reader of this step, so it is discarded before
                // the remainder is used for the next step.
                if (alIndexes != null)
                    alIndexes.remove(0);
            }
            if (vars.getSerializable("identifiers") != null) {
                alIdentifiers = (ArrayList<String>) vars.getSerializable("identifiers");
                if (alIdentifiers != null) {
                    // Shown first; a non-empty employee name later replaces this text.
                    mTextView.setText(alIdentifiers.get(0));
                    alIdentifiers.remove(0);
                }
            }
            if (vars.getSerializable("identifications") != null)
                alIdentifications = (ArrayList<Integer>) vars.getSerializable("identifications");
            if (vars.getSerializable("lastid") != null)
                nLastId = Integer.parseInt(vars.getSerializable("lastid").toString());
            else
                nLastId = 0;
        }

        // Display the name of the employee to collect or verify
        if (szNomeFnc != null && !szNomeFnc.isEmpty())
            mTextView.setText(String.format("%s: %s", getString(R.string.stFuncionario), szNomeFnc));

        /*
           Resize the preview of the live biometric fingerprint capture
         */
        Display display = getWindowManager().getDefaultDisplay();
        final ImageView iv = findViewById(R.id.imageView);
        final ImageView ivf = findViewById(R.id.imageFingerprint);

        // Reserved height for the screen's other content, turned from dp into pixels and
        // subtracted from the display height below.
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.ACTIVITY_HEIGHT_2, getResources().getDisplayMetrics());

        // Sizing needs iv's measured width, which exists only after layout, so the fingerprint
        // view is sized in this listener.
        iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so later layout passes do not size the view again.
                iv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // A 10 dp margin; at a density of 2 it is 20 px, so an iv 1000 px wide gives a
                // fingerprint view 980 px wide.
                int r_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                ViewGroup.LayoutParams paramsIf = ivf.getLayoutParams();
                paramsIf.width = iv.getWidth() - r_size;
                paramsIf.height = display.getHeight() - height - r_size;
            }
        });

        ViewGroup.LayoutParams params = iv.getLayoutParams();
        // Set before the first layout, so the listener above sees iv at its final height.
        params.height = display.getHeight() - height;

        // The handle is static; only the first instance builds it.
        if (mBioMiniHandle == null)
            mBioMiniHandle = new BioMiniAndroid(this);

        // Instantiate DBOperations
        dbo = DBOperations.getInstance(this);

        // Instantiate Demo
        demo = Demo.getInstance();

        // Instantiate Initializations
        alEmployees = Initializations.getInstance(this).getAlEmployees();
    }

    /**
     * Setup the Action Bar.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The toolbar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and unregistered on every pause, so USB broadcasts are
        // handled only while the screen is in front.
        registerReceiver(mUsbReceiver, new IntentFilter(szUSBAttached));
        registerReceiver(mUsbReceiver, new IntentFilter(szUSBDetached));

        // Each resume finds the reader and starts a new capture, which also covers returning after
        // onPause uninitialized it.
        initializeBio();
    }

    /**
     * Finds and initializes the reader and, only when both succeed, sets its parameters and
     * schedules the capture. If the device is not found the activity may stay open, and a later
     * attach broadcast calls this again.
     */
    private void initializeBio() {
        // Try to locate the biometric device
        nBioRes = mBioMiniHandle.UFA_FindDevice();
        if (nBioRes < 0) {
            // Reported before bIsNotFound is set, so the first not-found failure still shows its
            // message; codes other than the not-found one also finish the activity.
            showToastError(nBioRes);
            bIsNotFound = true;
        } else {
            nBioRes = mBioMiniHandle.UFA_Init();
            if (nBioRes < 0) {
                // Any failure reported here finishes the activity unless it is the not-found code.
                showToastError(nBioRes);
            } else {
                // Reader parameters: sensitivity, security level, timeout, fast mode
                mBioMiniHandle.UFA_SetParameter(mBioMiniHandle.UFA_PARAM_SENSITIVITY, 7);
                mBioMiniHandle.UFA_SetParameter(mBioMiniHandle.UFA_PARAM_SECURITY_LEVEL, 4);
                mBioMiniHandle.UFA_SetParameter(mBioMiniHandle.UFA_PARAM_TIMEOUT, 10000);
                mBioMiniHandle.UFA_SetParameter(mBioMiniHandle.UFA_PARAM_FAST_MODE, 1);

                // A one-shot capture 1 s after init, run on the timer's thread so the screen is
                // not held while the reader waits for a finger; what it shows goes to the UI
                // thread. Every call schedules its own, so an attach broadcast while resumed
                // starts another capture; the timer of the one before is ended.
                if (timer != null)
                    timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The "operation" extra picks the mode: the template operation enrolls,
                        // anything else, including 0 when the extra is absent, verifies.
                        if (nIdOperation == Constants.OP_BIO_TEMPLATE) {
                            captureBio();
                        } else {
                            verifyBio();
                        }
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A capture not yet started is dropped; onResume schedules a new one.
        if (timer != null)
            timer.cancel();

        if (mBioMiniHandle != null) {
            // Capturing is aborted before uninit so a capture waiting on the timer's thread is
            // stopped before the reader is released.
            mBioMiniHandle.UFA_AbortCapturing();
            mBioMiniHandle.UFA_Uninit();
        }

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // which is caught here.
        try {
            unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dismissing fires the dialog's dismiss listener, which finishes the activity, so pausing
        // with the save dialog open ends this screen.
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    //endregion
    //region Biometrics Methods

    /**
     * Collects the biometric fingerprint capture and saves the capture.
     */
    private void captureBio() {

        // Enrollment needs an employee id from the extras; with 0 the capture is skipped and the
        // screen stays open.
        if (nIdFuncionario > 0) {
            employee = null;

            if (alEmployees.size() > 0) {
                // The loop does not stop at a match, so with duplicate ids the last matching
                // employee is used.
                for (int i = 0; i < alEmployees.size(); i++) {
                    if (alEmployees.get(i).getId() == nIdFuncionario)
                        employee = alEmployees.get(i);
                }
            }

            if (employee != null) {

                int nIdTemplate;

                // Demo mode reads and writes its own templates table; the value returned must be
                // positive to continue and becomes the id of the in-memory BioTemplates.
                if (demo.isDemo()) {
                    nIdTemplate = dbo.getID("EmployeesTemplatesDemo", "IDTemplate");
                } else {
                    nIdTemplate = dbo.getID("EmployeesTemplates", "IDTemplate");
                }

                if (nIdTemplate > 0) {
                    // Capture the biometric fingerprint capture
                    nBioRes = mBioMiniHandle.UFA_CaptureSingle(pImage);
                    if (nBioRes != 0) {
                        showToastError(nBioRes);
                    } else {
                        // Verify the capture product id of the biometric fingerprint reader used
                        if (mBioMiniHandle.getProductId() == 1030) {
                            // Build the preview of the biometric fingerprint capture
                            mBioMiniCallbackHandler.onCaptureCallback(pImage, 288, 320, 500, true);
                        } else if (mBioMiniHandle.getProductId() == 1031) {
                            // Built the preview of the biometric fingerprint capture
                            mBioMiniCallbackHandler.onCaptureCallback(pImage, mBioMiniHandle.BIOMINI_SLIM_WIDTH, mBioMiniHandle.BIOMINI_SLIM_HEIGHT, 500, true);
                        }

                        // Validate the biometric fingerprint capture
                        byte[] pTemplate = ptemplate1[nenrolled];

                        // Writes the template size into row nenrolled of ntemplateSize1 and the
                        // quality into nquality.
                        nBioRes = mBioMiniHandle.UFA_ExtractTemplate(pTemplate, ntemplateSize1[nenrolled], nquality, nTemplateSize);
                        if (nBioRes != 0) {
                            showToastError(nBioRes);
                        } else {
                            // Copied into a final local so the click listener can use it.
                            final int templateId = nIdTemplate;
                            // Save this biometric fingerprint
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BioActivity.this)
                                    .setTitle(getString(R.string.stRecolha))
                                    .setMessage(String.format(getString(R.string.stRecolhaSucesso), nquality[0]))
                                    .setPositiveButton(getString(R.string.stGuardar), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Dismissing here only schedules finish, so the save
                                            // below still runs.
                                            dialog.dismiss();

                                            ArrayList<DBParameters> alParams = new ArrayList<>();

                                            // Demo rows carry only the employee id; other rows
                                            // also get the Uploaded and Local flags.
                                            if (demo.isDemo()) {
                                                alParams.add(new DBParameters("IDEmployee", String.valueOf(nIdFuncionario)));
                                                dbo.add(alParams, "Template", pTemplate, "EmployeesTemplatesDemo");
                                            } else {
                                                alParams.add(new DBParameters("IDEmployee", String.valueOf(nIdFuncionario)));
                                                // With the upload permission both flags are 0;
                                                // without it both are 1.
                                                if (canUploadFingerprint()) {
                                                    alParams.add(new DBParameters("Uploaded", "0"));
                                                    alParams.add(new DBParameters("Local", "0"));
                                                } else {
                                                    alParams.add(new DBParameters("Uploaded", "1"));
                                                    alParams.add(new DBParameters("Local", "1"));
                                                }

                                                dbo.add(alParams, "Template", pTemplate, "EmployeesTemplates");
                                            }

                                            // Built with the id read before the insert and with
                                            // the same byte array that was stored.
                                            BioTemplates bt = new BioTemplates(templateId, nIdFuncionario, pTemplate);

                                            // Added to both the employee's list and the shared
                                            // list, so deleteFirstTemplate counts the new template
                                            // too.
                                            employee.getBioTemplates().add(bt);

                                            Initializations.getInstance(BioActivity.this).addBioTemplate(bt);

                                            // Delete employee oldest template if it is necessary
                                            deleteFirstTemplate();

                                            Toast.makeText(BioActivity.this, getString(R.string.stGuardarTemplate), Toast.LENGTH_SHORT).show();
                                        }
                                    }).setNegativeButton(getString(R.string.stRecolher), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            Intent newIntent = new Intent(BioActivity.this, BioActivity.class);
                                            newIntent.putExtra("operation", Constants.OP_BIO_TEMPLATE);
                                            newIntent.putExtra("nome", szNomeFnc);
                                            newIntent.putExtra("funcionario", nIdFuncionario);
                                            startActivity(newIntent);
                                        }
                                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            finish();
                                        }
                                    });

                            // The dialog was built on the timer's thread but must be shown on the
                            // UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    alertDialog = alertDialogBuilder.show();
                                    // The buttons exist only after show, so their styling comes
                                    // after it.
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the employee first template.
     * Will always be saved 3 templates per employee.
     */
    private void deleteFirstTemplate() {
        // The WHERE clause is passed as part of the table argument so the lookup is limited to
        // this employee's rows.
        int nFirstTemplate = dbo.getFirstID(String.format("%s WHERE IDEmployee = %d", (demo.isDemo() ? "EmployeesTemplatesDemo" : "EmployeesTemplates"), nIdFuncionario), "IDTemplate");

        // A value of 0 or less means there is no row to delete, and nothing is done.
        if (nFirstTemplate > 0) {
            ArrayList<BioTemplates> alBioTemplates = Initializations.getInstance(this).getAlBioTemplates();

            int nCount = 0;

            // Counts this employee's templates in the shared list, not in the database. Example:
            // with 4 templates, 4 > 3, so the oldest is deleted and 3 remain; with 3 nothing
            // happens.
            for (int i = 0; i < alBioTemplates.size(); i++) {
                if (alBioTemplates.get(i).getIdEmployee() == nIdFuncionario)
                    nCount++;
            }

            if (nCount > 3) {
                // Delete template from the database
                dbo.delete(nFirstTemplate, demo.isDemo() ? "EmployeesTemplatesDemo" : "EmployeesTemplates", "IDTemplate");

                // Delete template from the list
                BioTemplates bt = null;

                // Finds the in-memory template with the deleted id; if none is found, only the
                // database row is removed.
                for (int i = 0; i < alBioTemplates.size(); i++) {
                    if (alBioTemplates.get(i).getIdTemplate() == nFirstTemplate) {
                        bt = alBioTemplates.get(i);
                    }
                }

                if (bt != null) {
                    Initializations.getInstance(this).removeBioTemplate(bt);
                    // Removed from both lists so they stay in step with the database.
                    employee.getBioTemplates().remove(bt);
                }
            }
        }
    }

    /**
     * Verifies the biometric fingerprint capture with the biometric template associated.
     * Saves the employee clocking.
     */
    private void verifyBio() {
        // Stays -1 unless some template matches; -1 leads to the failed result.
        int nIndex = -1;
        // Stays 0 unless the matched employee is allocated to this terminal.
        int result = 0;
        String szNome = "";

        ArrayList<BioTemplates> alBioTemplates = Initializations.getInstance(this).getAlBioTemplates();

        // Snapshots every loaded template into the arrays UFA_Verify needs; with an empty list the
        // loop below never runs and the result is a failure.
        nenrolled = alBioTemplates.size();
        ptemplate1 = new byte[nenrolled][];
        ntemplateSize1 = new int[nenrolled][4];

        for (int i = 0; i < alBioTemplates.size(); i++) {
            ptemplate1[i] = alBioTemplates.get(i).getTemplate();
            // The stored array length is used as the template size for verification.
            ntemplateSize1[i][0] = alBioTemplates.get(i).getTemplate().length;
        }

        // Runs on the timer's thread; on failure showToastError reports the code and may finish
        // the activity.
        nBioRes = mBioMiniHandle.UFA_CaptureSingle(pImage);
        if (nBioRes != 0) {
            showToastError(nBioRes);
        } else {
            // The probe size lands in ntemplateSize2[0].
            nBioRes = mBioMiniHandle.UFA_ExtractTemplate(ptemplate2, ntemplateSize2, nquality, nTemplateSize);
            if (nBioRes != 0) {
                showToastError(nBioRes);
            } else {
                int[] nVerificationResult = new int[4];
                // Reset so that a template is counted only when UFA_Verify sets element 0 to 1.
                nVerificationResult[0] = 0;

                Intent intent = new Intent(this, PunchResultActivity.class);

                // Date format
                DateFormat dfServerDt = new SimpleDateFormat("yyyy-MM-dd");
                // Time format
                DateFormat dfServerTm = new SimpleDateFormat("HH:mm:ss");
                // Create a calendar object with today date
                Calendar calendar = Calendar.getInstance();
                // Get current date of calendar which point to the today date
                Date d = calendar.getTime();
                // Get the data in string format
                String szData = dfServerDt.format(d);
                // Get the time in string format
                String szTime = dfServerTm.format(d);

                // Only the two clocking kinds are handled; when the list is empty or its front is
                // another kind, no result screen is started and the activity is not finished.
                if (alIdentifications != null && alIdentifications.size() > 0) {
                    if (alIdentifications.get(0).equals(Constants.CLOCKING_EMPLOYEE) || alIdentifications.get(0).equals(Constants.CLOCKING_PRODUCTION_EMPLOYEE)) {
                        // List iteration
                        Integer nPunchType = alPunchType.get(0);
                        Integer nIdentification = alIdentifications.get(0);

                        // The identification is consumed so the next step in the chain sees the
                        // following one.
                        alIdentifications.remove(0);

                        if (alPunchType.size() > 1)
                            alPunchType.remove(0);

                        int lastId = 0;

                        // Verify the biometric fingerprint capture with the biometric template associated
                        for (int i = 0; i < nenrolled; i++) {
                            nBioRes = mBioMiniHandle.UFA_Verify(ptemplate1[i], ntemplateSize1[i][0], ptemplate2, ntemplateSize2[0], nVerificationResult);
                            // Every template is tried without stopping, so the last matching index
                            // wins. A template whose verification fails does not count.
                            if (nBioRes == 0 && nVerificationResult[0] == 1) {
                                nIndex = i;
                            }
                        }

                        // A template only matches once its owner is found in alEmployees and is
                        // allocated to this terminal; otherwise result stays 0.
                        if (nIndex > -1) {
                            ArrayList<Integer> alEmployeesTerminals = Initializations.getInstance(this).getAlEmployeesTerminals();

                            for (int i = 0; i < alEmployees.size(); i++) {
                                // Verify if employee is allocated to that time terminal
                                if (alEmployees.get(i).getId() == alBioTemplates.get(nIndex).getIdEmployee() && alEmployeesTerminals.contains(alEmployees.get(i).getId())) {
                                    // Demo mode records nothing, but still reports success and the
                                    // name.
                                    if (!demo.isDemo()) {
                                        Location location = MainActivity.getLocation();

                                        ArrayList<DBParameters> alParams = new ArrayList<>();
                                        // The column follows the identification: employee
                                        // clockings use IDEmployee, production clockings IDEntity.
                                        alParams.add(new DBParameters(nIdentification.equals(Constants.CLOCKING_EMPLOYEE) ? "IDEmployee" : "IDEntity", String.valueOf(alEmployees.get(i).getId())));
                                        alParams.add(new DBParameters("Date", szData));
                                        alParams.add(new DBParameters("Hour", szTime));
                                        alParams.add(new DBParameters("Reader", String.valueOf(0)));
                                        alParams.add(new DBParameters("ReaderType", String.valueOf(Constants.READER_BIO)));
                                        alParams.add(new DBParameters("TerminalSerialNumber", Utils.getUniqueID(this, "1")));
                                        alParams.add(new DBParameters("PunchType", String.valueOf(nPunchType)));
                                        alParams.add(new DBParameters("Collected", "0"));

                                        // Coordinates are stored only when the restriction asks
                                        // for location and a fix is available.
                                        if (Initializations.getInstance(this).getRestrictions().isRecLocation() && location != null) {
                                            alParams.add(new DBParameters("Latitude", String.valueOf(location.getLatitude())));
                                            alParams.add(new DBParameters("Longitude", String.valueOf(location.getLongitude())));
                                        }

                                        // Save employee clocking
                                        lastId = dbo.add(alParams, (nIdentification.equals(Constants.CLOCKING_EMPLOYEE) ? "Clockings" : "ProductionClockings"));
                                    }

                                    szNome = alEmployees.get(i).getName();
                                    result = Constants.CLOCKING_OK;

                                    break;
                                }
                            }

                            // An id from an earlier step in the chain takes priority over the one
                            // just written.
                            if (nLastId > 0)
                                lastId = nLastId;

                            // The chain continues only while both queues still have entries and
                            // the result is above the failed value; otherwise this step shows the
                            // final result.
                            if (alIndexes != null && alIndexes.size() > 0 && alIdentifiers != null && alIdentifiers.size() > 0 && result > Constants.CLOCKING_FAILED) {
                                // The front index is not removed here; the next activity drops it
                                // itself, as onCreate does above.
                                intent = setNextClocking(alIndexes.get(0));

                                intent.putExtra("tipo_marcacao", alPunchType);
                                intent.putExtra("indexes", alIndexes);
                                intent.putExtra("identifiers", alIdentifiers);
                                intent.putExtra("identifications", alIdentifications);
                                intent.putExtra("lastid", lastId);
                            } else {
                                intent.putExtra("result", result);

                                // The name is passed only for the point and access punch types.
                                if (nPunchType == Constants.CLOCKING_POINT || nPunchType == Constants.CLOCKING_ACCESS) {
                                    intent.putExtra("nome", szNome);
                                }
                            }
                        } else {
                            // No template matched, so the result screen shows a failure.
                            intent.putExtra("result", Constants.CLOCKING_FAILED);
                        }

                        startActivity(intent);

                        // Finished so the back button does not return to a spent capture.
                        finish();
                    }
                }
            }
        }
    }

    /**
     * Defines the next type of clocking.
     *
     * @param nIndex Identification of the current clocking type.
     * @return Returns the corresponding intent
     */
    private Intent setNextClocking(int nIndex) {
        // Facial and biometric steps get an empty name and employee 0 with the "none" operation,
        // so the next BioActivity verifies instead of enrolling; the other readers get no extras
        // here.
        Intent intent = null;

        switch (nIndex) {
            case Constants.READER_FACIAL:
                intent = new Intent(this, FaceRecognitionActivity.class);
                intent.putExtra("operation", Constants.OP_NONE);
                intent.putExtra("nome", "");
                intent.putExtra("funcionario", 0);
                break;
            case Constants.READER_NFC:
                intent = new Intent(this, NFCActivity.class);
                break;
            case Constants.READER_USB:
                intent = new Intent(this, USBActivity.class);
                break;
            case Constants.READER_KEYBOARD:
                intent = new Intent(this, KeypadActivity.class);
                break;
            case Constants.READER_BIO:
                intent = new Intent(this, BioActivity.class);
                intent.putExtra("operation", Constants.OP_NONE);
                intent.putExtra("nome", "");
                intent.putExtra("funcionario", 0);
                break;
        }

        return intent;
    }
    //endregion
    //region Dev Methods

    class PreviewFingerprint implements IBioMiniCallback {

        /**
         * The given sizes and flags are not used; Preview picks the image size from the reader's
         * product id, and the drawing is posted to the UI thread.
         */
        @Override
        public void onCaptureCallback(byte[] _capturedimage, int _width, int _height, int resolution, boolean _bfingeron) {
            runOnUiThread(new Preview(_capturedimage));
        }

        @Override
        public void onErrorOccurred(String msg) {
        }

        /**
         * Turns the reader's one-byte-per-pixel gray image into an ARGB_8888 bitmap and shows it
         * in the fingerprint view.
         */
        class Preview implements Runnable {
            private final byte[] bCapturedImage;

            Preview(byte[] capturedimage) {
                bCapturedImage = capturedimage;
            }

            @Override
            public void run() {
                ImageView vv = findViewById(R.id.imageFingerprint);

                if (mBioMiniHandle.getProductId() == 1030) {
                    // Four bytes per pixel: the gray byte goes into the three color channels and
                    // 0xFF into alpha. Example: a byte 0x80 becomes 0x80, 0x80, 0x80, 0xFF, so the
                    // buffer is 288 × 320 × 4 = 368640 bytes.
                    byte[] Bits = new byte[288 * 320 * 4];
                    for (int i = 0; i < 288 * 320; i++) {
                        Bits[i * 4] = Bits[i * 4 + 1] = Bits[i * 4 + 2] = bCapturedImage[i];
                        Bits[i * 4 + 3] = -1;// 0xff, that's the alpha.
                    }

                    Bitmap bm = Bitmap.createBitmap(288, 320, Bitmap.Config.ARGB_8888);
                    // Copies the prepared bytes into the bitmap, whose size matches the buffer
                    // exactly.
                    bm.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
                    vv.setImageBitmap(bm);
                    vv.invalidate();
                } else if (mBioMiniHandle.getProductId() == 1031) {
                    // 320 × 480 pixels read the whole 153600-byte image buffer.
                    byte[] Bits = new byte[320 * 480 * 4];
                    for (int i = 0; i < 320 * 480; i++) {
                        Bits[i * 4] = Bits[i * 4 + 1] = Bits[i * 4 + 2] = bCapturedImage[i];
                        Bits[i * 4 + 3] = -1;// 0xff, that's the alpha.
                    }

                    Bitmap bm = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
                    bm.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
                    vv.setImageBitmap(bm);
                    vv.invalidate();
                }
            }
        }
    }

    /**
     * Registered with filters on the action only, so any USB device attached or detached triggers
     * it, not only the reader.
     */
    class USBReceiver extends BroadcastReceiver {
        public USBReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "android.hardware.usb.action.USB_DEVICE_ATTACHED":
                    // An attach finds and initializes the reader again and schedules a new
                    // capture, cancelling any pending one.
                    initializeBio();
                    break;
                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    // On detach the capture is aborted and the reader released, in the same order
                    // as onPause.
                    mBioMiniHandle.UFA_AbortCapturing();
                    mBioMiniHandle.UFA_Uninit();
                    break;
            }
        }
    }
    // endregion
    //region Toast Methods

    /**
     * Determines the type of Toast message construction.
     *
     * @param nError Identification of the current error occurred.
     */
    private void showToastError(int nError) {
        // Stays empty only for the not-found code once bIsNotFound is set, in which case no toast
        // is shown.
        String szErrorMsg = "";

        switch (nError) {
            // These capture codes show the capture-failure message and finish the activity.
            case -213:
            case -212:
            case -112:
                szErrorMsg = getString(R.string.stFalhaCapturaBio);

                finish();
                break;
            case -205:
                // The not-found code does not finish the activity, so a later attach broadcast can
                // retry; its message shows only for the first report.
                if (!bIsNotFound)
                    szErrorMsg = getString(R.string.stLeitorBioNotFound);
                break;
            case -202:
                // An initialization failure also finishes the activity.
                szErrorMsg = getString(R.string.stLeitorBioInitError);

                finish();
                break;
            default:
                // Any other code is formatted into the generic reader error message and finishes
                // the activity.
                szErrorMsg = String.format(getString(R.string.stLeitorBioErro), nError);

                finish();
                break;
        }

        // The capture's errors come from the timer's thread: the toast is shown on the UI thread.
        final String szMessage = szErrorMsg;
        // Skipping empty messages keeps the silent not-found case from showing a blank toast.
        if (!szMessage.isEmpty())
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BioActivity.this, szMessage, Toast.LENGTH_LONG).show();
                }
            });
    }
    // endregion
    //region Authorization Methods

    /**
     * Checks whether the permissions loaded for this terminal include the fingerprint upload module.
     *
     * @return Returns true if fingerprints can be uploaded.
     */
    private boolean canUploadFingerprint() {
        // Collects the module of every permission loaded for this terminal; with no permissions
        // the list is empty and the answer is false, so captureBio sets both flags to 1.
        ArrayList<Integer> alModules = new ArrayList<>();
        ArrayList<Permission> alPermissions = Initializations.getInstance(this).getAlPermissions();

        for (int i = 0; i < alPermissions.size(); i++) {
            alModules.add(alPermissions.get(i).getModule());
        }

        return alModules.contains(Constants.UPLOAD_BIO);
    }
    // endregion
}
