/*
 * Holds a mutable pair of strings, a name and a value, set together by the constructor and changed
 * separately by the setters.
 */
package pt.torvelio.timeclockingspro.classes;

public class Parameter {

    public String getName() {
        return szName;
    }

    public void setName(String szName) {
        this.szName = szName;
    }

    public String getValue() {
        return szValue;
    }

    public void setValue(String szValue) {
        this.szValue = szValue;
    }

    private String szName, szValue;

    public Parameter(String szName, String szValue) {
        this.szName = szName;
        this.szValue = szValue;
    }
}
