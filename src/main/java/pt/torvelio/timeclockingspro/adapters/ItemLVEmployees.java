/*
 * Row data for AdapterLVEmployees: the employee's name and info text plus two flags that control
 * the row's template icons.
 */
package pt.torvelio.timeclockingspro.adapters;

public class ItemLVEmployees {

	private String szNomeFuncionario;
	private String szInfoFuncionario;
	/**
	 * When false, getView sets ivTemplate to INVISIBLE, so the icon keeps its space in the row;
	 * bHasBioTemplate does the same for ivBioTemplate.
	 */
	private boolean bHasTemplate;
	private boolean bHasBioTemplate;

	public ItemLVEmployees(String szNomeFuncionario, String szInfoFuncionario, boolean bHasTemplate, boolean bHasBioTemplate) {
		this.szNomeFuncionario = szNomeFuncionario;
		this.szInfoFuncionario = szInfoFuncionario;
		this.bHasTemplate = bHasTemplate;
		this.bHasBioTemplate = bHasBioTemplate;
	}

	public String getNomeFuncionario() {
		return szNomeFuncionario;
	}
	public void setNomeFuncionario(String szNomeFuncionario) {
		this.szNomeFuncionario = szNomeFuncionario;
	}

	public String getInfoFuncionario() {
		return szInfoFuncionario;
	}
	public void setInfoFuncionario(String szInfoFuncionario) {
		this.szInfoFuncionario = szInfoFuncionario;
	}

	public boolean hasTemplate() {
		return bHasTemplate;
	}
	public void setHasTemplate(boolean bHasTemplate) {
		this.bHasTemplate = bHasTemplate;
	}

	public boolean hasBioTemplate() {
		return bHasBioTemplate;
	}
	public void setHasBioTemplate(boolean bHasBioTemplate) {
		this.bHasBioTemplate = bHasBioTemplate;
	}
}
