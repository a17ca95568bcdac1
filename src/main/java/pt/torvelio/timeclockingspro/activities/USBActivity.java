/*
 * Reads an identifier that arrives as typed text, waits for input to pause, validates a punch
 * through Validations and then either opens the next reader activity in a chain or shows
 * PunchResultActivity. The chain state arrives as intent extras: parallel lists of punch types,
 * reader indexes, prompt identifiers and identifications, plus a last id. onCreate consumes the
 * head of indexes and identifiers, which belong to this step, and each punch consumes the head of
 * identifications. The remaining lists are forwarded to the activity that setNextClocking picks
 * for the new head index.
 */
package pt.torvelio.timeclockingspro.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pt.torvelio.timeclockingspro.R;
import pt.torvelio.timeclockingspro.classes.Constants;
import pt.torvelio.timeclockingspro.classes.Demo;
import pt.torvelio.timeclockingspro.classes.Validations;

public class USBActivity extends AppCompatActivity {

	/**
	 * Every text change cancels it, and a new one is created per qualifying edit, so only the task
	 * from the last keystroke can fire; onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	/**
	 * Quiet time after the last keystroke before the code counts as complete, e.g. a reader typing
	 * "1234" quickly sends once, 500 ms after the "4".
	 */
	private final long DELAY = 500; // milliseconds
	/**
	 * Set in beforeTextChanged on every edit, so the punch carries the time of the last character.
	 */
	private String szData;
	private String szTime;
	/**
	 * Stays 0 when the extras carry no "lastid".
	 */
	private int nLastId;
	/**
	 * The head is this step's punch type; the last element is never removed, so it is reused for
	 * later steps.
	 */
	private ArrayList<Integer> alPunchType;
	/**
	 * After onCreate drops its head, the head is the reader for the next step.
	 */
	private ArrayList<Integer> alIndexes;
	private ArrayList<String> alIdentifiers;
	private ArrayList<Integer> alIdentifications;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_usb);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setupActionBar();

		final TextView mTextView = findViewById(R.id.tvInfoMarcacao);

		// Each list is read only if its key is present; a missing key leaves the field null.
		Bundle vars = getIntent().getExtras();
		if(vars!=null) {
			if(vars.getSerializable("tipo_marcacao")!=null) {
				alPunchType = (ArrayList<Integer>)vars.getSerializable("tipo_marcacao");
			}
			if(vars.getSerializable("indexes")!=null) {
				alIndexes = (ArrayList<Integer>)vars.getSerializable("indexes");
				if(alIndexes!=null) {
					// E.g. [READER_USB, READER_NFC] becomes [READER_NFC], so the next step later
					// opens NFCActivity.
					alIndexes.remove(0);
				}
			}
			if(vars.getSerializable("identifiers")!=null) {
				alIdentifiers = (ArrayList<String>)vars.getSerializable("identifiers");
				if(alIdentifiers!=null) {
					// The list must hold at least one entry here; its head is the prompt for this
					// step.
					mTextView.setText(alIdentifiers.get(0));
					alIdentifiers.remove(0);
				}
			}
			if(vars.getSerializable("identifications")!=null) {
				alIdentifications = (ArrayList<Integer>)vars.getSerializable("identifications");
			}
			if(vars.getSerializable("lastid")!=null) {
				// Parsed through toString, so an Integer or a numeric String both work.
				nLastId = Integer.parseInt(vars.getSerializable("lastid").toString());
			}
			else {
				nLastId = 0;
			}
		}

		Display display = getWindowManager().getDefaultDisplay();

		ImageView iv = findViewById(R.id.imageView);
		ViewGroup.LayoutParams params = iv.getLayoutParams();
		// Converts the dp constant to pixels for this screen; e.g. 100 dp on a density-2 display
		// subtracts 200 px from the screen height.
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.ACTIVITY_HEIGHT_3, getResources().getDisplayMetrics());
		params.height = display.getHeight() - height;
		// Runs after the layout is set up and may finish the activity at once.
		validateDevice();

		// Text editor para usar como "listener" para quando chega um novo ID
		final EditText editText = findViewById(R.id.editText);
		editText.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Date and time are formatted from the same Date so they always agree.
				DateFormat dfServerDt = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat dfServerTm = new SimpleDateFormat("HH:mm:ss");
				Calendar calendar = Calendar.getInstance();
				Date d = calendar.getTime();
				szData = dfServerDt.format(d);
				szTime = dfServerTm.format(d);
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// user is typing
				if(timer!=null) {
					timer.cancel();
				}
			}

			public void afterTextChanged(Editable s) {
				// validate is the code is ready to be sent
				if (s.length() >= 3) {
					// A fresh Timer is needed because a cancelled java.util.Timer rejects new
					// tasks.
					timer = new Timer();
					//schedule a single event
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The TimerTask runs on the timer's own thread, while views and
							// startActivity must be used on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String stKeyInput = "ID: " + editText.getText().toString();
									mTextView.setText(stKeyInput);

									Intent intent = new Intent(USBActivity.this, PunchResultActivity.class);
									// With no identifications left, the punch is reported as
									// CLOCKING_FAILED without validation.
									if(alIdentifications!=null  &&  alIdentifications.size()>0) {
										Integer nPunchType = alPunchType.get(0);
										// The returned values supply "result", "lastid" and, on
										// success, "nome".
										ContentValues contentValues = Validations.getInstance(USBActivity.this).doValidation(nLastId, alIdentifications.get(0), editText.getText().toString(), szData, szTime, nPunchType, Constants.READER_USB, MainActivity.getLocation());

										Integer result = contentValues.getAsInteger("result");
										Integer lastId;
										// A positive id from the chain is kept; only the first
										// step takes the id produced by validation, and it is
										// forwarded to later steps.
										if(nLastId>0) lastId = nLastId;
										else lastId = contentValues.getAsInteger("lastid");

										alIdentifications.remove(0);
										// if punch type has more than one element then it can be removed,
										// otherwise the element is reused
										if(alPunchType.size()>1) {
											alPunchType.remove(0);
										}
										String szNome = "";
										// The chain continues only while both indexes and
										// identifiers remain; the forwarded lists no longer hold
										// the heads consumed here.
										if(alIndexes!=null  &&  alIndexes.size()>0 && alIdentifiers!=null && alIdentifiers.size()>0) {
											intent = setNextClocking(USBActivity.this, alIndexes.get(0));
											intent.putExtra("tipo_marcacao", alPunchType);
											intent.putExtra("indexes", alIndexes);
											intent.putExtra("identifiers", alIdentifiers);
											intent.putExtra("identifications", alIdentifications);
											intent.putExtra("lastid", lastId);
										}
										else {
											// The name is read only when the result is above
											// CLOCKING_FAILED; otherwise an empty name is sent.
											if(result > Constants.CLOCKING_FAILED) {
												szNome = contentValues.getAsString("nome");
											}
											intent = new Intent(USBActivity.this, PunchResultActivity.class);
											intent.putExtra("result", result);
											if (nPunchType == Constants.CLOCKING_POINT || nPunchType == Constants.CLOCKING_ACCESS) {
												intent.putExtra("nome", szNome);
											}
										}
									}
									else {
										intent.putExtra("result", Constants.CLOCKING_FAILED);
									}

									// Clearing the field fires the watcher again, but with length
									// 0 nothing is scheduled.
									editText.setText("");
									USBActivity.this.startActivity(intent);
									// Finishing keeps Back from returning to this reader.
									USBActivity.this.finish();
								}
							});
						}
					}, DELAY);
				}
			}
		});
	}

	/**
	 * Maps a reader code to the activity that handles it; codes not listed return null. Facial and
	 * biometric readers also get OP_NONE, an empty name and employee 0.
	 */
	static Intent setNextClocking(Context context, int nIndex) {
		Intent intent = null;

		switch(nIndex) {
			case Constants.READER_FACIAL:
				intent = new Intent(context, FaceRecognitionActivity.class);
				intent.putExtra("operation", Constants.OP_NONE);
				intent.putExtra("nome", "");
				intent.putExtra("funcionario", 0);
				break;
			case Constants.READER_NFC:
				intent = new Intent(context, NFCActivity.class);
				break;
			case Constants.READER_USB:
				intent = new Intent(context, USBActivity.class);
				break;
			case Constants.READER_KEYBOARD:
				intent = new Intent(context, KeypadActivity.class);
				break;
			case Constants.READER_BIO:
				intent = new Intent(context, BioActivity.class);
				intent.putExtra("operation", Constants.OP_NONE);
				intent.putExtra("nome", "");
				intent.putExtra("funcionario", 0);
				break;
		}

		return intent;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending send, if any, and the timer's thread end with the activity
		timer.cancel();
	}

	@SuppressWarnings("deprecation")
	private void setupActionBar() {
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// True means the item was handled here; other items go to the superclass.
		boolean bRet = true;

		switch(item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown.
				finish();
				break;
			default:
				bRet = super.onOptionsItemSelected(item);
		}

		return bRet;
	}

	public void validateDevice() {
		// Any keyboard type other than QWERTY, including none, shows the error and finishes.
		int nType = getResources().getConfiguration().keyboard;

		if(nType != Configuration.KEYBOARD_QWERTY) {
			Toast.makeText(this, getString(R.string.stErroUSB), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
