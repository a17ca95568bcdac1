/*
 * Mutable holder pairing a date with a code, a description and a color value; the constructor and
 * setters store the given references with no checks, so any field may be null.
 */
package pt.torvelio.timeclockingspro.classes;

import java.util.Date;

public class DailyPlan
{
    private Date data;
    private String szCodigo,szDescricao;
    /**
     * Boxed, so unboxing a null getColor() result into an int throws NullPointerException.
     */
    private Integer nColor;

    public DailyPlan(Date data, String szCodigo, String szDescricao, Integer nColor)
    {
        this.data = data;
        this.szCodigo = szCodigo;
        this.szDescricao = szDescricao;
        this.nColor = nColor;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public String getCodigo() {
        return szCodigo;
    }

    public void setCodigo(String szCodigo) {
        this.szCodigo = szCodigo;
    }

    public String getDescricao() {
        return szDescricao;
    }

    public void setDescricao(String szDescricao) {
        this.szDescricao = szDescricao;
    }

    public Integer getColor() { return nColor; }

    public void setColor(Integer nColor) { this.nColor = nColor; }
}
