/*
 * Mutable pair of a template id and a file name, with no logic beyond getters and setters; either
 * field may be null.
 */
package pt.torvelio.timeclockingspro.classes;

public class Templates {

	private Integer nIdTemplate;
	private String szFilename;
	
	public Templates(Integer nIdTemplate, String szFilename) {
		
		this.nIdTemplate = nIdTemplate;
		this.szFilename = szFilename;
	}

	public String getFilename() {
		return szFilename;
	}
	
	public Integer getIdTemplate() {
		return nIdTemplate;
	}

	public void setIdTemplate(Integer nIdTemplate) {
		this.nIdTemplate = nIdTemplate;
	}

	public void setFilename(String szFilename) {
		this.szFilename = szFilename;
	}
}
