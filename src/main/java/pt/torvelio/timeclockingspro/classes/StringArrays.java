/*
 * Builds the list of identification methods offered for a clocking from a string of per-method
 * digits and the device's USB host, NFC and front camera features. getStringArray returns the
 * labels and also refills idList with the matching method ids. getValuesArray must be called after
 * it to get ids aligned index by index with those labels. The feature flags are read once, in the
 * constructor.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import pt.torvelio.timeclockingspro.R;

public class StringArrays {

	private boolean bNFC;
	private boolean bUSB;
	private boolean bCamera;
	private List<String> idList = new ArrayList<String>();
	private Context context;

	public StringArrays(Context context) {

		this.context = context;

		bUSB = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
		bNFC = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		bCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * Group 0 reads five digits: index 4 camera, 3 NFC, 2 USB card, 1 keyboard, 0 biometric; any
	 * other group reads three: index 2 NFC, 1 USB card, 0 keyboard. A digit above 0 enables a
	 * method if its hardware exists. Example: group 0 with "01100" on a device with USB host gives
	 * USB card then keyboard, ids "2" then "3". Positions beyond the array length are skipped; a
	 * non-digit char throws NumberFormatException.
	 */
	public CharSequence[] getStringArray(char[] chValue, int nGroup) {

		List<String> list = new ArrayList<String>();

		// Cleared first so ids from an earlier call do not remain; the list is shared state that
		// getValuesArray reads later.
		idList.clear();

		// Clocking - Employee
		if (nGroup == 0) {

			// Camera verification
			if (chValue.length > 4 && bCamera == true && Integer.parseInt(String.valueOf(chValue[4])) > 0) {

				list.add(context.getString(R.string.stReconhecimentoFacial));
				idList.add("0");
			}

			// NFC verification
			if (chValue.length > 3 && bNFC == true && Integer.parseInt(String.valueOf(chValue[3])) > 0) {

				list.add(context.getString(R.string.stNFC));
				idList.add("1");
			}

			// Card Reader verification
			if (chValue.length > 2 && bUSB == true && Integer.parseInt(String.valueOf(chValue[2])) > 0) {

				list.add(context.getString(R.string.stUSB));
				idList.add("2");
			}

			// Keyboard verification
			if (chValue.length > 1 && Integer.parseInt(String.valueOf(chValue[1])) > 0) {

				list.add(context.getString(R.string.stTeclado));
				idList.add("3");
			}

			// Biometric reader verification
			if (chValue.length > 0 && bUSB == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				if (Integer.parseInt(String.valueOf(chValue[0])) > 0) {
	
					list.add(context.getString(R.string.stLeitorBio));
					idList.add("4");
				}
			}
		}
		// Clocking - Incident
		// Clocking - Production
		// Clocking - Employee Production
		else {

			// NFC verification
			if (chValue.length > 2 && bNFC == true && Integer.parseInt(String.valueOf(chValue[2])) > 0) {

				list.add(context.getString(R.string.stNFC));
				idList.add("1");
			}

			// Card Reader verification
			if (chValue.length > 1 && bUSB == true && Integer.parseInt(String.valueOf(chValue[1])) > 0) {

				list.add(context.getString(R.string.stUSB));
				idList.add("2");
			}

			// Keyboard verification
			if (chValue.length > 0 && Integer.parseInt(String.valueOf(chValue[0])) > 0) {

				list.add(context.getString(R.string.stTeclado));
				idList.add("3");
			}
		}

		return list.toArray(new CharSequence[list.size()]);
	}

	public CharSequence[] getValuesArray() {

		return idList.toArray(new CharSequence[idList.size()]);
	}
}
