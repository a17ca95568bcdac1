/*
 * Holds one module's permission as Initializations loads it from a permissions table: the module
 * id, a change flag and a hex value string.
 */
package pt.torvelio.timeclockingspro.classes;

public class Permission {

    int nModule;
    boolean bChange;
    /**
     * Initializations parses this as hexadecimal into 32 bits, whose low bits serve as switches
     * and list selectors.
     */
    String szValue;

    public Permission(int nModule, boolean bChange, String szValue) {
        this.nModule = nModule;
        this.bChange = bChange;
        this.szValue = szValue;
    }

    public int getModule() {
        return nModule;
    }

    public void setModule(int nModule) {
        this.nModule = nModule;
    }

    public boolean isChange() {
        return bChange;
    }

    public void setChange(boolean bChange) {
        this.bChange = bChange;
    }

    public String getValue() {
        return szValue;
    }

    public void setValue(String value) {
        szValue = value;
    }
}
