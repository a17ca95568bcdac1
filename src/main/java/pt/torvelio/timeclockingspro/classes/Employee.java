/*
 * Mutable record of one employee: numeric id, name, number, keyboard and data strings, plus two
 * template lists. The constructor, getters and setters pass the lists by reference, so changes
 * made through getTemplates or getBioTemplates reach every holder of the same employee object.
 */
package pt.torvelio.timeclockingspro.classes;

import java.util.ArrayList;

public class Employee {
    private int nId;
    private String szName, szNumber, szKeyboard, szData;
    /**
     * Held as given, never copied or checked, and null if the caller passes null.
     */
    private ArrayList<Templates> alTemplates;
    private ArrayList<BioTemplates> alBioTemplates;

    /**
     * Arguments are stored without validation; nId is primitive so it always has a value, unlike
     * the strings and lists.
     */
    public Employee(int nId, String szName, String szNumber, String szKeyboard, String szData, ArrayList<Templates> alTemplates, ArrayList<BioTemplates> alBioTemplates) {
        this.nId = nId;
        this.szName = szName;
        this.szNumber = szNumber;
        this.szKeyboard = szKeyboard;
        this.szData = szData;
        this.alTemplates = alTemplates;
        this.alBioTemplates = alBioTemplates;
    }

    public int getId() {
        return nId;
    }

    public ArrayList<Templates> getTemplates() {
        return alTemplates;
    }

    public void setTemplates(ArrayList<Templates> alTemplates) {
        this.alTemplates = alTemplates;
    }

    public ArrayList<BioTemplates> getBioTemplates() {
        return alBioTemplates;
    }

    public void setBioTemplates(ArrayList<BioTemplates> alBioTemplates) {
        this.alBioTemplates = alBioTemplates;
    }

    public void setId(int nId) {
        this.nId = nId;
    }

    public String getName() {
        return szName;
    }

    public void setName(String szName) {
        this.szName = szName;
    }

    public String getNumber() {
        return szNumber;
    }

    public void setNumber(String szNumber) {
        this.szNumber = szNumber;
    }

    public String getData() {
        return szData;
    }

    public void setData(String szData) {
        this.szData = szData;
    }

    public void setKeyboard(String szKeyboard) {this.szKeyboard = szKeyboard;}
    public String getKeyboard (){return szKeyboard;}
}
