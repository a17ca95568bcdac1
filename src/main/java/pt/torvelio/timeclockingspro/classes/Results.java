/*
 * Base holder for aggregated results, each keyed either by a code with a description or by a type,
 * carrying a Double value and an optional date. The constructors leave the unused key fields null:
 * code-based ones never set szType, and type-based ones never set szCode or szDescription.
 * Subclasses choose which pair of constructors they expose.
 */
package pt.torvelio.timeclockingspro.classes;

import java.util.Date;

public abstract class Results {

	private String szCode;
	private String szType;
	private String szDescription;
	private Double dValue;
	private Date date;
	
	/**
	 * Constructors are package-private, so only classes in this package can call them.
	 */
	Results(String szCode, String szDescription, Double dValue) {
		
		this.szCode = szCode;
		this.szDescription = szDescription;
		this.dValue = dValue;
	}
	
	Results(String szCode, String szDescription, Double dValue, Date date) {
		
		this.szCode = szCode;
		this.szDescription = szDescription;
		this.dValue = dValue;
		this.date = date;
	}
	
	Results(String szType, Double dValue) {
		
		this.szType = szType;
		this.dValue = dValue;
	}
	
	Results(String szType, Double dValue, Date date) {
		
		this.szType = szType;
		this.dValue = dValue;
		this.date = date;
	}
	
	public String getCode() {
		return szCode;
	}

	public void setCode(String szCode) {
		this.szCode = szCode;
	}

	public String getType() {
		return szType;
	}

	public void setType(String szType) {
		this.szType = szType;
	}
	
	public String getDescription() {
		return szDescription;
	}

	public void setDescription(String szDescription) {
		this.szDescription = szDescription;
	}

	public Double getValue() {
		return dValue;
	}

	public void setValue(Double dValue) {
		this.dValue = dValue;
	}
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
