/*
 * Holds one column name and its string value, the unit from which DBOperations builds
 * ContentValues for inserts and updates.
 */
package pt.torvelio.timeclockingspro.classes;

public class DBParameters
{
    private String szName;
    private String szValue;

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

    public DBParameters(String szName, String szValue)
    {
        this.szName = szName;
        this.szValue = szValue;
    }

    /**
     * Leaves the value null, which ContentValues stores as SQL NULL.
     */
    public DBParameters(String szName)
    {
        this.szName = szName;
    }
}
