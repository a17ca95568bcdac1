/*
 * Decides whether a clocking is allowed by checking the device's current Wi-Fi access point and
 * position against configured lists. checkRestrictions combines the two checks: the Wi-Fi check
 * runs first and wins, and the location check runs only if Wi-Fi passes. The accessors expose the
 * configuration to other code. Only an instance built with the Context constructor can run
 * checkMACAddress or the Wi-Fi branch of checkRestrictions, since both read the stored context.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

public class Restrictions {

	private boolean bLocation;
	private boolean bRecLocation;
	private boolean bWireless;
	private ArrayList<Locations> alLocations;
	private ArrayList<String> alMAC;
	private Context context;
	
	public Restrictions(Context context, boolean bLocation, boolean bRecLocation, boolean bWireless, ArrayList<Locations> alLocations, ArrayList<String> alMAC) {
		
		this.bLocation = bLocation;
		this.bRecLocation = bRecLocation;
		this.bWireless = bWireless;
		this.alLocations = alLocations;
		this.alMAC = alMAC;
		this.context = context;
	}

	public Restrictions(boolean bLocation, boolean bRecLocation, boolean bWireless, ArrayList<Locations> alLocations, ArrayList<String> alMAC) {
		
		this.bLocation = bLocation;
		this.bRecLocation = bRecLocation;
		this.bWireless = bWireless;
		this.alLocations = alLocations;
		this.alMAC = alMAC;
	}

	public Constants.Restriction checkRestrictions(Location location) {

		// Wi-Fi is reported only when that restriction is on, the connected BSSID is not listed,
		// and a network is active; with no active network a Wi-Fi mismatch is ignored and the
		// location check decides. Because of short-circuit order, checkMACAddress runs only when
		// bWireless is true.
		return (bWireless == true && checkMACAddress() == false && Utils.isInternetConnected(context)) ? Constants.Restriction.RESTRICTION_WIFI :
			(bLocation == true && checkLocation(location) == false) ? Constants.Restriction.RESTRICTION_LOCATION : Constants.Restriction.RESTRICTION_NONE;
	}
	
	public ArrayList<Locations> getLocations() {
		return alLocations;
	}

	public ArrayList<String> getMAC() {
		return alMAC;
	}

	public boolean isRecLocation() {
		return bRecLocation;
	}

	public boolean isLocation() {
		return bLocation;
	}

	public boolean isWireless() {
		return this.bWireless;
	}

	/**
	 * Compares the BSSID of the current Wi-Fi connection with each configured address, ignoring
	 * case; a null or empty BSSID, or an empty address list, gives false.
	 */
	public boolean checkMACAddress() {

		boolean bCheck = false;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		String szMAC = wifiInfo.getBSSID();

		if (szMAC != null && !szMAC.isEmpty()) {

			ArrayList<String> alMAC = getMACAddress();

			for (int i=0; i<alMAC.size(); i++) {
				
				if (szMAC.toUpperCase().equals(alMAC.get(i).toUpperCase())) {

					bCheck = true;
					break;
				}
			}
		}

		return bCheck;
	}

	public ArrayList<String> getMACAddress() {
		return alMAC;
	}

	/**
	 * Haversine distance from the given fix to each configured point, in the units of
	 * Constants.EARTH_RADIUS; true as soon as one distance is strictly less than that point's
	 * radius. A null location or an empty list gives false.
	 */
	public boolean checkLocation(Location location) {

		boolean bCheck = false;

		if (location != null) {
			
			double result = 0;
			int Radius = Constants.EARTH_RADIUS;
	
			for (int i=0; i<alLocations.size(); i++) {
	
	            double lat1 = location.getLatitude();
	            double lat2 = alLocations.get(i).getLatitude();
	
	            double lon1 = location.getLongitude();
	            double lon2 = alLocations.get(i).getLongitude();
	
	            double dLat = Math.toRadians(lat2 - lat1);
	            double dLon = Math.toRadians(lon2 - lon1);
	
	            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
	                    * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
	
	            // c is the central angle in radians; for identical points a is 0, so the distance
	            // is 0 and any positive radius matches.
	            double c = 2 * Math.asin(Math.sqrt(a));
	            result = Radius * c;
	            
	            if (result < alLocations.get(i).getRadius()) {
	            	
	            	bCheck = true;
	            	break;
	            }
			}
		}

		return bCheck;
	}
}
