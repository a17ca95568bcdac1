/*
 * Holds the two strings that one row of AdapterLVAcumulados shows: getValor fills tvValor and
 * getCodigoTipo fills tvCodigoTipo.
 */
package pt.torvelio.timeclockingspro.adapters;

public class ItemLVAcumulados {

	private String szValor;
	private String szCodigoTipo;

	public ItemLVAcumulados(String szValor, String szCodigoTipo) {
		this.szValor = szValor;
		this.szCodigoTipo = szCodigoTipo;
	}

	public String getCodigoTipo() {
		return szCodigoTipo;
	}
	public void setCodigoTipo(String szCodigoTipo) {
		this.szCodigoTipo = szCodigoTipo;
	}

	public String getValor() {
		return szValor;
	}
	public void setValor(String szValor) {
		this.szValor = szValor;
	}
}
