package pt.torvelio.timeclockingspro.classes;

/**
 * A circle where clockings are allowed: centre in degrees, radius in the unit of
 * Constants.EARTH_RADIUS (kilometres).
 */
public class Locations {

	private double dLatitude;
	private double dLongitude;
	private double dRadius;

	public Locations(double dLatitude, double dLongitude, double dRadius) {
		this.dLatitude = dLatitude;
		this.dLongitude = dLongitude;
		this.dRadius = dRadius;
	}

	public double getLatitude() {
		return dLatitude;
	}

	public double getLongitude() {
		return dLongitude;
	}

	public double getRadius() {
		return dRadius;
	}
}
