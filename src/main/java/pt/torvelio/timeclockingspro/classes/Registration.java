/*
 * Holds one registration flag in a lazily created shared instance; every caller of getInstance
 * reads and writes the same flag, which starts false.
 */
package pt.torvelio.timeclockingspro.classes;

public class Registration {

	private boolean bRegistered;

	private static Registration mInstance = null;

	Registration() {
		bRegistered = false;
	}

	public static Registration getInstance() {

		if (mInstance == null) {
			
			mInstance = new Registration();
		}

		return mInstance;
	}
	
	public boolean isRegistered() {
		return bRegistered;
	}

	public void setRegistered(boolean bRegistered) {
		this.bRegistered = bRegistered;
	}
}
