package pt.torvelio.timeclockingspro.adapters;

/**
 * Id and label pair. toString returns the label, so list widgets that call toString show the text.
 */
public class AdapterDictionary {

    private String szValue;
    private Integer szID;

    public AdapterDictionary(Integer szID, String szValue) {
        this.szValue = szValue;
        this.szID = szID;
    }

    public String getValue() {
        return szValue;
    }

    public void setValue(String szValue) {
        this.szValue = szValue;
    }

    public Integer getID() {
        return szID;
    }

    public void setID(Integer szID) {
        this.szID = szID;
    }

    @Override
    public String toString() {
        return szValue;
    }
}
