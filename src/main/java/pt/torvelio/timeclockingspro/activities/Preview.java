package pt.torvelio.timeclockingspro.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;

public class Preview extends SurfaceView {

    private int nOperation;
    private int nIdFuncionario;
    private int nLastId;
    private ArrayList<Integer> alPunchType;
    private ArrayList<Integer> alIndexes;
    private ArrayList<String> alIdentifiers;
    private ArrayList<Integer> alIdentifications;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOperation(int nOperation) { this.nOperation = nOperation; }
    public void setIdFuncionario(int nIdFuncionario) { this.nIdFuncionario = nIdFuncionario; }
    public void setLastId(int nLastId) { this.nLastId = nLastId; }
    public void setClockingType(ArrayList<Integer> alPunchType) { this.alPunchType = alPunchType; }
    public void setIndexes(ArrayList<Integer> alIndexes) { this.alIndexes = alIndexes; }
    public void setIdentifiers(ArrayList<String> alIdentifiers) { this.alIdentifiers = alIdentifiers; }
    public void setIdentifications(ArrayList<Integer> alIdentifications) { this.alIdentifications = alIdentifications; }
}
