/*
 * Pairs an integer ID with a display string; toString returns only the string, so an adapter that
 * renders items by toString, such as ArrayAdapter, shows the text while getID still gives the ID.
 */
package pt.torvelio.timeclockingspro.adapters;

public class AdapterDictionary {

    private String szValue;
    private Integer nID;

    public AdapterDictionary(Integer nID, String szValue) {
        this.szValue = szValue;
        this.nID = nID;
    }

    public String getValue() {
        return szValue;
    }

    public void setValue(String szValue) {
        this.szValue = szValue;
    }

    public Integer getID() {
        return nID;
    }

    public void setID(Integer nID) {
        this.nID = nID;
    }

    @Override
    public String toString() {
        return szValue;
    }
}
