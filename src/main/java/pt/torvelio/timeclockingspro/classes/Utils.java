/*
 * Static helpers for the clocking code: decimal-hours formatting, a connectivity check, and the
 * device identifier stored as TerminalSerialNumber.
 */
package pt.torvelio.timeclockingspro.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

@SuppressWarnings("deprecation")
@SuppressLint("DefaultLocale")
public class Utils {

	/**
	 * Splits decimal hours into whole hours and minutes, rounding seconds to the nearest and
	 * carrying 60 seconds into a minute and 60 minutes into an hour; seconds are not printed.
	 * Example: 1.9999 gives 1 h, 59 min, 59.64 s, rounded to 60, so "02:00". Hours and minutes
	 * below 10 get one leading zero.
	 */
	public static String convertDecimalToHours(Double dbValue) {
	    
        String szHour, szMinute;
	
		int hour = dbValue.intValue();
	    int minute = (int) ((dbValue - hour) * 60);
	    int second = (int) (((((dbValue - hour) * 60) - minute) * 60) + 0.5);
	
	    if (second == 60)
	        if (++minute == 60) {
	            minute = 0;
	            hour++;
	        }
	
	    szHour = String.valueOf(hour);
	    szMinute = String.valueOf(minute);
	
	    if (hour < 10) {
	    	
	    	szHour = "0" + hour;
	    }
	    
	    if (minute < 10) {
	    	
	    	szMinute = "0" + minute;
	    }
	
	    return String.format("%s:%s", szHour, szMinute);
	}
	
	/**
	 * Returns true also while a connection is still being set up.
	 */
	public static boolean isInternetConnected(Context context) {
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// Test for connection
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Uses the IMEI when available, else only the digits of the build serial; drops the last
	 * character and appends szAppId, except a serial of fewer than 15 digits, which keeps all
	 * digits. Example: serial "AB1234" with szAppId "1" gives "12341".
	 */
	public static String getUniqueID(Context context, String szAppId) {
		
		String myAndroidDeviceId = "";
		TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Use IMEI
        if (mTelephony.getDeviceId() != null){

        	String szIMEI = mTelephony.getDeviceId();
        	myAndroidDeviceId = szIMEI.substring(0 , szIMEI.length()-1) + szAppId;
        }
        // Use Device Serial Number
        else {

            myAndroidDeviceId = Build.SERIAL.replaceAll("[^\\d]", "");
			
			if (myAndroidDeviceId.length() < 15) {
				
				myAndroidDeviceId = myAndroidDeviceId + szAppId;
			} else {
				
				String szDeviceId = myAndroidDeviceId;
				myAndroidDeviceId = szDeviceId.substring(0, szDeviceId.length()-1) + szAppId;
			}
        }
		
		return myAndroidDeviceId;
	}
}
