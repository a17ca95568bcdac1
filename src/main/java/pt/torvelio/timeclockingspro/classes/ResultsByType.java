/*
 * Result keyed by type only; code and description stay null because only type constructors are
 * exposed.
 */
package pt.torvelio.timeclockingspro.classes;

import java.util.Date;

public class ResultsByType extends Results {

	public ResultsByType(String szType, Double dValue) {
		super(szType, dValue);
	}
	
	public ResultsByType(String szType, Double dValue, Date date) {
		super(szType, dValue, date);
	}
}
