/*
 * Record of one clocking: a Date, a time string, and the clocking type held twice, once as text
 * and once as an int.
 */
package pt.torvelio.timeclockingspro.classes;

import java.util.Date;

public class Clocking {

    private Date data;
    private String szHora;
    private String szType;
    private int nType;

    public Clocking(Date data, String szHora, String szType, int nType) {
        this.data = data;
        this.szHora = szHora;
        this.szType = szType;
        this.nType = nType;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public String getType() {
        return szType;
    }

    /**
     * Reads the int type, which is separate from szType; no setter updates both.
     */
    public int getClockingType() { return this.nType; }

    public void setClockingType(int nType) { this.nType = nType; }

    public void setType(String szType) {
        this.szType = szType;
    }

    public String getHora() {
        return szHora;
    }

    public void setHora(String szHora) {
        this.szHora = szHora;
    }
}
