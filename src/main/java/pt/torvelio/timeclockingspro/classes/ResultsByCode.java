/*
 * Result keyed by code and description; only the code-based constructors of Results are exposed,
 * so its type stays null.
 */
package pt.torvelio.timeclockingspro.classes;

import java.util.Date;

public class ResultsByCode extends Results {

	public ResultsByCode(String szCode, String szDescription, Double dValue) {
		super(szCode, szDescription, dValue);
	}
	
	public ResultsByCode(String szCode, String szDescription, Double dValue, Date date) {
		super(szCode, szDescription, dValue, date);
	}
}
