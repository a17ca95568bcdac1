/*
 * Row data for AdapterLVClockings: the time and type text plus two image IDs, which getView passes
 * to setImageResource for the ivImagemTipo and ivImagemTipoMarcacao icons.
 */
package pt.torvelio.timeclockingspro.adapters;

public class ItemLVClockings {

	private String szHora;
	private String szTipo;
	/**
	 * Both image fields must be valid drawable resource IDs, because the adapter passes them
	 * straight to setImageResource.
	 */
	private int nIdImagemTipo;
	private int nIdImagemTipoMarcacao;

	public ItemLVClockings(String szHora, String szTipo, int nIdImagemTipo, int nIdImagemTipoMarcacao) {
		this.szHora = szHora;
		this.szTipo = szTipo;
		this.nIdImagemTipo = nIdImagemTipo;
		this.nIdImagemTipoMarcacao = nIdImagemTipoMarcacao;
	}

	public int getImagemTipo() {
		return nIdImagemTipo;
	}
	public void setImagemTipo(int nIdImagemTipo) {
		this.nIdImagemTipo = nIdImagemTipo;
	}

	public int getImagemTipoMarcacao() {
		return nIdImagemTipoMarcacao;
	}
	public void setImagemTipoMarcacao(int nIdImagemTipoMarcacao) {
		this.nIdImagemTipoMarcacao = nIdImagemTipoMarcacao;
	}

	public String getTipo() {
		return szTipo;
	}
	public void setTipo(String szTipo) {
		this.szTipo = szTipo;
	}

	public String getHora() {
		return szHora;
	}
	public void setHora(String szHora) {
		this.szHora = szHora;
	}
}
