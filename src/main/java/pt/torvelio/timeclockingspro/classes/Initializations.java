/*
 * Keeps one shared in-memory copy of several data sets: employees with their face and biometric
 * templates, the employee ids from the terminals table, the permissions and the clocking
 * restrictions. Each comes from database tables or preferences on request. The table loaders read
 * the Demo-named tables while the static demo flag is set, and getInstance refreshes that flag on
 * every call. Each loader builds a new list and swaps it into the field, so lists handed out
 * earlier by the getters are not refreshed. initializePermissions must run before hasModule or
 * getLowLevelPermissions return anything but defaults. It also seeds default preferences by
 * decoding each permission's hex value into a 32-char bit array, but only for keys that hold no
 * usable stored value, so a stored choice is never overwritten.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;

import pt.torvelio.timeclockingspro.R;

public class Initializations {

    /**
     * Replaced as a whole by each employee loader rather than edited in place, so a list obtained
     * from getAlEmployees keeps its old contents after a reload.
     */
    private ArrayList<Employee> alEmployees;
    /**
     * Flat list of every biometric template, separate from the per-employee lists held inside each
     * Employee; addBioTemplate and removeBioTemplate change only this list.
     */
    private ArrayList<BioTemplates> alBioTemplates;
    private ArrayList<Permission> alPermissions;
    /**
     * Holds employee ids only, one entry per EmployeesTerminals row.
     */
    private ArrayList<Integer> alEmployeesTerminals;
    /**
     * Static and rewritten from Demo on every getInstance call, so a loader uses the flag as it
     * stood at the latest getInstance call, not when the instance was built.
     */
    private static boolean demo;

    /**
     * Created lazily by getInstance and never reset, so every caller shares the same lists.
     */
    private static Initializations mInstance = null;
    private DBOperations dbo;
    /**
     * Null until initializeRestrictions runs, and getRestrictions returns it as it stands.
     */
    private Restrictions res;
    /**
     * Only the context from the first getInstance call is kept; contexts passed on later calls are
     * ignored.
     */
    private Context mContext;

    /**
     * Package-private; callers outside the package must go through getInstance.
     */
    Initializations(Context context) {
        dbo = DBOperations.getInstance(context);
        alEmployees = new ArrayList<>();
        alEmployeesTerminals = new ArrayList<>();
        alBioTemplates = new ArrayList<>();
        alPermissions = new ArrayList<>();
        mContext = context;
    }

    public static Initializations getInstance(Context context) {
        // This runs before the null check, so even a call that reuses the instance switches
        // between demo and normal tables for the next load.
        demo = Demo.getInstance().isDemo();
        if (mInstance == null) mInstance = new Initializations(context);
        return mInstance;
    }

    /**
     * The getters return the live fields, not copies, so a caller's changes stay visible here
     * until the next load replaces the field.
     */
    public ArrayList<Employee> getAlEmployees() { return alEmployees; }
    public ArrayList<Integer> getAlEmployeesTerminals() { return alEmployeesTerminals; }
    public ArrayList<Permission> getAlPermissions() { return alPermissions; }
    public ArrayList<BioTemplates> getAlBioTemplates() { return alBioTemplates; }
    public Restrictions getRestrictions() { return res; }

    /** Whether a permission for this module is loaded. */
    public boolean hasModule(int nModule) {
        // Linear scan, which returns false for every module until initializePermissions has filled
        // alPermissions.
        for (Permission permission : alPermissions) {
            if (permission.getModule() == nModule) return true;
        }
        return false;
    }

    /**
     * Replaces alEmployees with a one-element list holding only this employee, with its templates
     * read fresh. szData fills the same constructor slot that initializeEmployees() fills from the
     * LastClocking column.
     */
    public void initializeEmployee(int nId, String szNome, String szNumber, String szKeyboard, String szData) {
        ArrayList<ContentValues> contentValues, contentBioValues;
        // Each template table gets its own dbo.getAll call with this id and the IDEmployee column
        // name, using the Demo tables in demo mode.
        if (demo) {
            contentValues = dbo.getAll(nId, "FaceTemplatesDemo", new String[0], "IDEmployee");
            contentBioValues = dbo.getAll(nId, "EmployeesTemplatesDemo", new String[0], "IDEmployee");
        } else {
            contentValues = dbo.getAll(nId, "FaceTemplates", new String[0], "IDEmployee");
            contentBioValues = dbo.getAll(nId, "EmployeesTemplates", new String[0], "IDEmployee");
        }

        // These locals shadow the fields of the same names, so this.alBioTemplates is left
        // untouched and the biometric templates end up only inside the Employee.
        ArrayList<Employee> alEmployees = new ArrayList<>();
        ArrayList<Templates> alTemplates = new ArrayList<>();
        ArrayList<BioTemplates> alBioTemplates = new ArrayList<>();

        for (ContentValues cv: contentValues) {
            alTemplates.add(new Templates(cv.getAsInteger("IDTemplate"), cv.getAsString("Filename")));
        }

        for (ContentValues cv: contentBioValues) {
            alBioTemplates.add(new BioTemplates(cv.getAsInteger("IDTemplate"), cv.getAsInteger("IDEmployee"), cv.getAsByteArray("Template")));
        }

        alEmployees.add(new Employee(nId, szNome, szNumber, szKeyboard, szData, alTemplates, alBioTemplates));

        this.alEmployees = alEmployees;
    }

    /**
     * Rebuilds each given employee as a new Employee with templates read from the database,
     * copying id, name, number, keyboard and data. The input list and its objects are not changed,
     * and any templates they already carry are dropped; empty input leaves alEmployees empty.
     */
    public void initializeEmployees(ArrayList<Employee> alEmployees) {
        ArrayList<Employee> alEmployeesWithTemplates = new ArrayList<>();
        // Makes two template queries per employee, so N employees cost 2N lookups.
        for (int i=0;i<alEmployees.size();i++) {
            ArrayList<ContentValues> contentValues, contentBioValues;
            if (demo) {
                contentValues = dbo.getAll(alEmployees.get(i).getId(), "FaceTemplatesDemo", new String[0], "IDEmployee");
                contentBioValues = dbo.getAll(alEmployees.get(i).getId(), "EmployeesTemplatesDemo", new String[0], "IDEmployee");
            } else {
                contentValues = dbo.getAll(alEmployees.get(i).getId(), "FaceTemplates", new String[0], "IDEmployee");
                contentBioValues = dbo.getAll(alEmployees.get(i).getId(), "EmployeesTemplates", new String[0], "IDEmployee");
            }

            ArrayList<Templates> alTemplates = new ArrayList<>();
            ArrayList<BioTemplates> alBioTemplates = new ArrayList<>();

            for (ContentValues cv: contentValues) {
                alTemplates.add(new Templates(cv.getAsInteger("IDTemplate"), cv.getAsString("Filename")));
            }

            for (ContentValues cv: contentBioValues) {
                alBioTemplates.add(new BioTemplates(cv.getAsInteger("IDTemplate"), cv.getAsInteger("IDEmployee"), cv.getAsByteArray("Template")));
            }

            // Output order follows the input list.
            alEmployeesWithTemplates.add(new Employee(alEmployees.get(i).getId(), alEmployees.get(i).getName(), alEmployees.get(i).getNumber(), alEmployees.get(i).getKeyboard(), alEmployees.get(i).getData(), alTemplates, alBioTemplates));
        }

        this.alEmployees = alEmployeesWithTemplates;
    }

    /**
     * Loads every employee row together with its templates; the LastClocking column becomes the
     * fifth Employee constructor argument.
     */
    public void initializeEmployees() {
        ArrayList<ContentValues> contentEmployees;
        if (demo) contentEmployees = dbo.getAll("EmployeesDemo","");
        else contentEmployees = dbo.getAll("Employees","");
        ArrayList<Employee> alEmployees = new ArrayList<>();

        // Each row's IDEmployee drives two template queries before the Employee is built; an empty
        // table leaves alEmployees empty.
        for (ContentValues cv: contentEmployees) {
            ArrayList<Templates> alTemplates = new ArrayList<>();
            ArrayList<BioTemplates> alBioTemplates = new ArrayList<>();
            ArrayList<ContentValues> contentTemplates, contentBioTemplates;

            if (demo) {
                contentTemplates = dbo.getAll(cv.getAsInteger("IDEmployee"), "FaceTemplatesDemo", new String[0], "IDEmployee");
                contentBioTemplates = dbo.getAll(cv.getAsInteger("IDEmployee"), "EmployeesTemplatesDemo", new String[0], "IDEmployee");
            } else {
                contentTemplates = dbo.getAll(cv.getAsInteger("IDEmployee"), "FaceTemplates", new String[0], "IDEmployee");
                contentBioTemplates = dbo.getAll(cv.getAsInteger("IDEmployee"), "EmployeesTemplates", new String[0], "IDEmployee");
            }

            for (ContentValues cvT: contentTemplates) {
                alTemplates.add(new Templates(cvT.getAsInteger("IDTemplate"), cvT.getAsString("Filename")));
            }

            for (ContentValues cvT: contentBioTemplates) {
                alBioTemplates.add(new BioTemplates(cvT.getAsInteger("IDTemplate"), cvT.getAsInteger("IDEmployee"), cvT.getAsByteArray("Template")));
            }

            alEmployees.add(new Employee(cv.getAsInteger("IDEmployee"), cv.getAsString("Name"), cv.getAsString("Number"), cv.getAsString("Keyboard"), cv.getAsString("LastClocking"), alTemplates, alBioTemplates));
        }

        this.alEmployees = alEmployees;
    }

    /**
     * Builds the flat template list for all employees from a single query, independent of the
     * per-employee lists built by the employee loaders.
     */
    public void initializeBioTemplates() {
        ArrayList<BioTemplates> alBioTemplates = new ArrayList<>();
        ArrayList<ContentValues> contentBioTemplates;
        if (demo) contentBioTemplates = dbo.getAll("EmployeesTemplatesDemo","");
        else contentBioTemplates = dbo.getAll("EmployeesTemplates","");
        for (ContentValues cv: contentBioTemplates) {
            alBioTemplates.add(new BioTemplates(cv.getAsInteger("IDTemplate"), cv.getAsInteger("IDEmployee"), cv.getAsByteArray("Template")));
        }
        this.alBioTemplates = alBioTemplates;
    }

    /**
     * Keeps the caller's list by reference, so later addBioTemplate and removeBioTemplate calls
     * change that same list.
     */
    public void initializeBioTemplates(ArrayList<BioTemplates> alBioTemplates) {
        this.alBioTemplates = alBioTemplates;
    }

    public void addBioTemplate(BioTemplates bt) {
        // Changes only the in-memory list; the next initializeBioTemplates() call replaces it with
        // what the table holds.
        alBioTemplates.add(bt);
    }

    public void removeBioTemplate(BioTemplates bt) {
        // ArrayList.remove drops the first element that equals bt by its equals method, and does
        // nothing if none matches.
        alBioTemplates.remove(bt);
    }

    public void initializeEmployeesTerminals(ArrayList<Integer> alEmployeesTerminals) {
        // Keeps the caller's list by reference.
        this.alEmployeesTerminals = alEmployeesTerminals;
    }

    public void initializeEmployeesTerminals() {
        ArrayList<ContentValues> contentEmployeesTerminals;
        if (demo) contentEmployeesTerminals = dbo.getAll("EmployeesTerminalsDemo","");
        else contentEmployeesTerminals = dbo.getAll("EmployeesTerminals","");
        ArrayList<Integer> alEmployeesTerminals = new ArrayList<>();

        for (ContentValues values: contentEmployeesTerminals) {
            // Only the IDEmployee column is kept, and an id that appears in several rows appears
            // as often here.
            alEmployeesTerminals.add(values.getAsInteger("IDEmployee"));
        }

        this.alEmployeesTerminals = alEmployeesTerminals;
    }

    /**
     * Order matters: alPermissions must be replaced before the two seeders run, because both of
     * them iterate it.
     */
    public void initializePermissions() {
        ArrayList<Permission> alPermissions = new ArrayList<>();
        ArrayList<ContentValues> contentPermissions;

        if (demo) contentPermissions = dbo.getAll("PermissionsDemo","");
        else contentPermissions = dbo.getAll("Permissions","");

        for (ContentValues cv: contentPermissions) {
            // Change is read as a Boolean, and Value is kept as the hex string that the seeders
            // and getLowLevelPermissions decode.
            alPermissions.add(new Permission(cv.getAsInteger("IDModule"), cv.getAsBoolean("Change"), cv.getAsString("Value")));
        }

        this.alPermissions = alPermissions;

        // List preferences are seeded before the on/off switches, and each seeder maps modules to
        // keys through its own table in Constants.
        initializeLowLevelPermissions();
        initializeLowLevelPermissionsSwitchers();
    }

    public void initializeRestrictions() {
        // In demo mode no table or preference is read: every restriction flag is false and both
        // lists are empty.
        if (demo) {
            res = new Restrictions(mContext, false, false,false, new ArrayList<Locations>(), new ArrayList<String>());
        } else {
            ArrayList<ContentValues> contentLocations = dbo.getAll("GeoFence","");
            ArrayList<ContentValues> contentWifis = dbo.getAll("MACAddress","");
            ArrayList<Locations> alLocations = new ArrayList<>();
            ArrayList<String> alMAC = new ArrayList<>();

            // These flags come from the private prefs file, not from the default preferences the
            // permission seeders write, and each flag is false when absent.
            SharedPreferences sharedPref = mContext.getSharedPreferences("prefs",Context.MODE_PRIVATE);
            boolean bWiFiRestriction = sharedPref.getBoolean("pt.torvelio.timeclockingspro.PREFERENCE_RWIFI", false),
                    bLocationRestriction = sharedPref.getBoolean("pt.torvelio.timeclockingspro.PREFERENCE_RLOCATION", false),
                    bLocation = sharedPref.getBoolean("pt.torvelio.timeclockingspro.PREFERENCE_LOCATION", false);

            for (ContentValues cv: contentLocations) {
                // Each GeoFence row supplies latitude, longitude and radius as doubles.
                alLocations.add(new Locations(cv.getAsDouble("Latitude"), cv.getAsDouble("Longitude"), cv.getAsDouble("Radius")));
            }

            for (ContentValues cv: contentWifis) {
                alMAC.add(cv.getAsString("MACAddress"));
            }

            // The constructor takes the location-restriction and location flags before the Wi-Fi
            // flag, which is not the order they are declared in above.
            res = new Restrictions(mContext, bLocationRestriction,  bLocation, bWiFiRestriction, alLocations, alMAC);
        }
    }

    /**
     * Returns the module's permission value as 32 chars of '0' or '1', most significant bit first,
     * so index 31 holds bit 0.
     */
    public char[] getLowLevelPermissions(int nIdModule) {
        // A module with no permission loaded has no bit set
        String szValue = "0";

        // There is no break, so when a module has several entries the last one wins.
        for (int i=0;i<alPermissions.size();i++) {
            if (alPermissions.get(i).getModule() == nIdModule)
                szValue = alPermissions.get(i).getValue();
        }

        // Parsing as long accepts eight hex digits with the top bit set, the int cast keeps the
        // low 32 bits, and padding adds leading zeros. Example: "A" is 10, binary 1010, giving 28
        // zeros then 1010, so index 30 is '1' and index 31 is '0'.
        return String.format("%32s", Integer.toBinaryString((int) Long.parseLong(szValue, 16))).replace(' ', '0').toCharArray();
    }

    /**
     * Seeds boolean on/off preferences from permission bits; a key that is already present is left
     * alone, so the user's choice survives later calls.
     */
    public void initializeLowLevelPermissionsSwitchers() {
        // Maps a module to the string resource id of its preference key; SparseIntArray.get
        // returns 0 for an unmapped module, which the check below skips.
        SparseIntArray sparseIntArray = Constants.clockingsEnabled;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();

        for (int i=0;i<alPermissions.size();i++) {
            String szKey = String.valueOf(sparseIntArray.get(alPermissions.get(i).getModule()));
            // String.valueOf of an int is never empty, so only the "0" test can reject a module
            // here.
            if (!szKey.isEmpty() && !szKey.equals("0")) {
                if (alPermissions.get(i).getModule() == Constants.PRODUCTION_WINDOW) {
                    String szValue = String.valueOf(alPermissions.get(i).getValue());
                    // Uses the same 32-char decoding as getLowLevelPermissions, and nPos is always
                    // 31, the char for bit 0.
                    char[] chValue = String.format("%32s", Integer.toBinaryString((int) Long.parseLong(szValue, 16))).replace(' ', '0').toCharArray();
                    int nLength = chValue.length, nPos = nLength - 1;

                    //Verificar se o clocking do funcionário está ativado ou não.
                    String szKeyLowLevel = mContext.getString(R.string.pref_key_producao_funcionario);
                    if (!sp.contains(szKeyLowLevel)) {
                        // Production switches sit at bits 0, 6, 10, 14, 18 and 22, which are
                        // indices 31, 25, 21, 17, 13 and 9. Example: "41" is 65, binary 1000001,
                        // so the employee and order switches become true and the other four false.
                        boolean  b = Integer.parseInt(String.valueOf(chValue[nPos])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }

                    //Verificar se o clocking da ordem de produção está ativado ou não.
                    szKeyLowLevel = mContext.getString(R.string.pref_key_producao_ordem);
                    if (!sp.contains(szKeyLowLevel)) {
                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos - 6])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }

                    //Verificar se o clocking da operação de produção está ativado ou não.
                    szKeyLowLevel = mContext.getString(R.string.pref_key_producao_operacao);
                    if (!sp.contains(szKeyLowLevel)) {
                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos - 10])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }

                    //Verificar se o clocking da quantidade está ativado ou não.
                    szKeyLowLevel = mContext.getString(R.string.pref_key_producao_quantidade);
                    if (!sp.contains(szKeyLowLevel)) {
                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos - 14])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }

                    //Verificar se o clocking da máquina está ativado ou não.
                    szKeyLowLevel = mContext.getString(R.string.pref_key_producao_maquina);
                    if (!sp.contains(szKeyLowLevel)) {
                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos - 18])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }

                    //Verificar se o clocking do produto está ativado ou não.
                    szKeyLowLevel = mContext.getString(R.string.pref_key_producao_produto);
                    if (!sp.contains(szKeyLowLevel)) {
                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos - 22])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }
                } else if (alPermissions.get(i).getModule() == Constants.INCIDENT_WINDOW) {
                    String szValue = String.valueOf(alPermissions.get(i).getValue());
                    char[] chValue = String.format("%32s", Integer.toBinaryString((int) Long.parseLong(szValue, 16))).replace(' ', '0').toCharArray();
                    int nLength = chValue.length, nPos = nLength - 1;

                    //Verificar se o clocking do funcionário está ativado ou não.
                    String szKeyLowLevel = mContext.getString(R.string.pref_key_incidentes_funcionario);
                    if (!sp.contains(szKeyLowLevel)) {
                        // Incident switches use bit 0 for the employee and bit 6 for the code, the
                        // same positions as the first two production switches.
                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }

                    //Verificar se o clocking do código está ativado ou não.
                    szKeyLowLevel = mContext.getString(R.string.pref_key_incidentes_codigo);
                    if (!sp.contains(szKeyLowLevel)) {
                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos - 6])) > 0;
                        editor.putBoolean(szKeyLowLevel, b); editor.apply();
                    }
                } else {
                    String szValue = String.valueOf(alPermissions.get(i).getValue());
                    // Other modules have a single switch: its key is the mapped resource string,
                    // and its value comes from bit 0.
                    if (!sp.contains(mContext.getString(Integer.valueOf(szKey)))) {
                        char[] chValue = String.format("%32s", Integer.toBinaryString((int) Long.parseLong(szValue, 16))).replace(' ', '0').toCharArray();
                        int nLength = chValue.length, nPos = nLength - 1;

                        boolean b = Integer.parseInt(String.valueOf(chValue[nPos])) > 0;
                        editor.putBoolean(mContext.getString(Integer.valueOf(szKey)), b); editor.apply();
                    }
                }
            }
        }
    }

    /**
     * Seeds list preferences with a default entry chosen from a slice of the permission bits. A
     * stored value of zero or above is kept; a stored value that is not an integer makes
     * Integer.valueOf throw.
     */
    public void initializeLowLevelPermissions() {
        // Uses a different module map from the switch seeder; an unmapped module reads as 0 and is
        // skipped.
        SparseIntArray sparseIntArray = Constants.clockingsLowLevelAccess;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sp.edit();
        // One StringArrays instance serves every lookup, and each getStringArray call is followed
        // at once by getValuesArray to read the entries.
        StringArrays sta = new StringArrays(mContext);
        for (int i=0;i<alPermissions.size();i++) {
            String szKey = String.valueOf(sparseIntArray.get(alPermissions.get(i).getModule()));
            if (!szKey.isEmpty() && !szKey.equals("0")) {
                if (alPermissions.get(i).getModule() == Constants.PRODUCTION_WINDOW) {
                    String szValue = String.valueOf(alPermissions.get(i).getValue());
                    char[] chValue = String.format("%32s", Integer.toBinaryString((int) Long.parseLong(szValue, 16))).replace(' ', '0').toCharArray();
                    int nLength = chValue.length, nPos = nLength - 1;

                    //Procurar a identificação ativa do funcionário
                    String szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_funcionario_producao);
                    // The "-1" default means an unset preference takes the negative branch and
                    // gets seeded.
                    String szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        // copyOfRange excludes its end, so this passes indices 26 to 30, the five
                        // bits just above the bit-0 switch. Example: "3E" is 62, binary 111110, so
                        // the slice is 11111 while the switch bit at index 31 is 0.
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 5, nPos), 0);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            // Only the first value is stored; when no values come back the
                            // preference stays unset and is tried again on the next call.
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }

                    //Procurar a identificação ativa da ordem
                    szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_ordem);
                    szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        // Passes indices 22 to 24, the three bits just above the order switch at
                        // index 25. Each later production slice repeats this pattern four bits
                        // lower: 18–20, 14–16, 10–12, then 6–8.
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 9, nPos - 6), 1);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }

                    //Procurar a identificação ativa da operação
                    szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_operacao);
                    szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 13, nPos - 10), 1);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }

                    //Procurar a identificação ativa da quantidade
                    szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_quantidade);
                    szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 17, nPos - 14), 1);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }

                    //Procurar a identificação ativa da máquina
                    szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_maquina);
                    szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 21, nPos - 18), 1);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }

                    //Procurar a identificação ativa do produto
                    szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_produto);
                    szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 25, nPos - 22), 1);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }
                } else if (alPermissions.get(i).getModule() == Constants.INCIDENT_WINDOW) {
                    String szValue = String.valueOf(alPermissions.get(i).getValue());
                    char[] chValue = String.format("%32s", Integer.toBinaryString((int) Long.parseLong(szValue, 16))).replace(' ', '0').toCharArray();
                    int nLength = chValue.length, nPos = nLength - 1;

                    //Procurar a identificação ativa do funcionário
                    String szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_funcionario_incidentes);
                    String szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        // The incident slices match the first two production slices: indices 26 to
                        // 30 for the employee and 22 to 24 for the code.
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 5, nPos), 0);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }

                    //Procurar a identificação ativa do código do incidente
                    szKeyLowLevel = mContext.getString(R.string.pref_key_lista_identificacao_incidentes_codigo);
                    szValuePref = sp.getString(szKeyLowLevel, "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 9, nPos - 6), 1);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(szKeyLowLevel, entryValues[0].toString());
                            editor.apply();
                        }
                    }
                } else {
                    String szValue = String.valueOf(alPermissions.get(i).getValue());
                    // For other modules the mapped resource string is both the key read here and
                    // the key written below.
                    String szValuePref = sp.getString(mContext.getString(Integer.valueOf(szKey)), "-1");
                    if (Integer.valueOf(szValuePref) < 0) {
                        // Here decoding happens only when a default is needed, unlike the
                        // production and incident branches.
                        char[] chValue = String.format("%32s", Integer.toBinaryString((int) Long.parseLong(szValue, 16))).replace(' ', '0').toCharArray();
                        int nLength = chValue.length, nPos = nLength - 1;
                        // Passes the same five-char slice, indices 26 to 30, as the production
                        // employee list.
                        sta.getStringArray(Arrays.copyOfRange(chValue, nPos - 5, nPos), 0);
                        CharSequence[] entryValues = sta.getValuesArray();
                        if (entryValues.length > 0) {
                            editor.putString(mContext.getString(Integer.valueOf(szKey)), entryValues[0].toString());
                            editor.apply();
                        }
                    }
                }
            }
        }
    }
}
