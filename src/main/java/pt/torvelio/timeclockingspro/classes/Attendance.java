/*
 * Plain record of one attendance entry: an employee id, an integer state and a Date. The
 * constructor sets all three, and the setters change them without checks.
 */
package pt.torvelio.timeclockingspro.classes;

import java.util.Date;

public class Attendance {

    private int nIdEmployee;
    private int nState;
    private Date data;

    public Attendance(int nIdEmployee, int nState, Date data) {
        this.nIdEmployee = nIdEmployee;
        this.nState = nState;
        this.data = data;
    }

    public int getEmployee() {
        return nIdEmployee;
    }

    public void setEmployee(int nIdEmployee) {
        this.nIdEmployee = nIdEmployee;
    }

    public int getState() {
        return nState;
    }

    public void setState(int nState) {
        this.nState = nState;
    }

    /**
     * Returns the stored Date object itself, so changing it through this reference changes the
     * record.
     */
    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        this.data = data;
    }
}
