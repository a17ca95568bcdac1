/*
 * Record pairing a template id and an employee id with a raw byte-array template. Both ids are
 * boxed Integers, so either may be null.
 */
package pt.torvelio.timeclockingspro.classes;

public class BioTemplates {
    private Integer nIdTemplate;
    private Integer nIdEmployee;
    private byte[] pTemplate;

    public BioTemplates(Integer nIdTemplate, Integer nIdEmployee, byte[] pTemplate) {
        this.nIdTemplate = nIdTemplate;
        this.nIdEmployee = nIdEmployee;
        this.pTemplate = pTemplate;
    }

    public Integer getIdTemplate() {
        return nIdTemplate;
    }

    public void setIdTemplate(Integer nIdTemplate) {
        this.nIdTemplate = nIdTemplate;
    }

    /**
     * Returns the array itself, not a copy, so writing into it changes this object's template.
     */
    public byte[] getTemplate() {
        return pTemplate;
    }

    public void setTemplate(byte[] pTemplate) {
        this.pTemplate = pTemplate;
    }

    public Integer getIdEmployee() {
        return nIdEmployee;
    }

    public void setIdEmployee(Integer nIdEmployee) {
        this.nIdEmployee = nIdEmployee;
    }
}
