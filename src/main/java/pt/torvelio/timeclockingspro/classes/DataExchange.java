/*
 * Keeps the terminal's database in step with the backend. download fires seven independent backend
 * requests. Each answer clears and refills its table or preferences, then reloads the matching
 * Initializations data and runs the caller's onChange. upload sends rows whose COLLECTED or
 * UPLOADED flag is 0 and sets the flag to 1 only for the ids the server confirms. Face photos are
 * also sent when the module allows it. All requests share the private request helper, which drops
 * null answers and reports JSON errors without stopping.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Data exchange with the backend outside demo mode: download stores what the terminal needs in the
 * database and reloads Initializations from it; upload sends what was not sent yet and marks it.
 */
public class DataExchange {

    /**
     * The database helper and the shared preferences are fetched once, in the constructor, and
     * reused by every request.
     */
    private final Context mContext;
    private final DBOperations dbo;
    private final SharedPreferences sharedPref;

    public DataExchange(Context context) {
        mContext = context;
        dbo = DBOperations.getInstance(context);
        sharedPref = context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A request whose answer, when there is one, is handed to the given step.
     */
    private interface Answer {
        /**
         * Each download or upload step fills tables from a backend answer. It may throw
         * JSONException, which request catches.
         */
        void store(Object output) throws JSONException;
    }

    private void request(String szTask, final Answer answer, final Runnable onChange, Parameter... params) {
        new BackendRequest(mContext, szTask, new BackendResponse() {
            @Override
            public void processFinish(Object output) {
                // A null answer leaves the stored data untouched and skips onChange.
                if (output == null) return;
                try {
                    answer.store(output);
                } catch (JSONException e) {
                    // After a JSONException, onChange still runs, so the caller is told even when
                    // a step stopped part way.
                    e.printStackTrace();
                }
                if (onChange != null) onChange.run();
            }

            @Override
            public void processCancelled() {
            }
        }).execute(params);
    }

    private Parameter op(String szOp) {
        // Names the backend operation for the request.
        return new Parameter(BackendRequest.OPERATION, szOp);
    }

    private Parameter terminal() {
        // Identifies this terminal to the backend by Utils.getUniqueID for the app id.
        return new Parameter(BackendRequest.IMEI, Utils.getUniqueID(mContext, Constants.APPID));
    }

    /**
     * Downloads permissions, employees, this terminal's employees, fingerprint templates,
     * restrictions, registration and location-service settings; onChange runs after each is
     * stored and loaded.
     */
    @SuppressWarnings("unchecked")
    public void download(Runnable onChange) {
        final Initializations init = Initializations.getInstance(mContext);
        // The user type stored in preferences chooses between the employee and the administrator
        // permission sets; a missing value reads as 0.
        boolean bFunc = Constants.FUNC.equals(sharedPref.getInt(Constants.PREF_USER_TYPE, 0));

        // Each of the seven requests below runs on its own, so onChange can run up to seven times,
        // once per answer that arrives.
        request(BackendRequest.TRANSCEIVE, output -> {
            // The table is emptied before the new rows are inserted, so the answer replaces the
            // table's contents.
            dbo.delete(DBOperations.TABLE_PERMISSIONS);
            for (Permission permission : (ArrayList<Permission>) output) {
                // The change flag is stored as "1" or "0".
                insert(DBOperations.TABLE_PERMISSIONS, DBOperations.IDMODULE, String.valueOf(permission.getModule()),
                        DBOperations.CHANGE, permission.isChange() ? "1" : "0", DBOperations.VALUE, permission.getValue());
            }
            init.initializePermissions();
        }, onChange, op(bFunc ? BackendRequest.OP_FUNCPERMISSIONS : BackendRequest.OP_ADMINPERMISSIONS));

        request(BackendRequest.TRANSCEIVE, output -> {
            dbo.delete(DBOperations.TABLE_EMPLOYEES);
            for (Employee employee : (ArrayList<Employee>) output) {
                insert(DBOperations.TABLE_EMPLOYEES, DBOperations.IDEMPLOYEE, String.valueOf(employee.getId()), DBOperations.NAME, employee.getName(),
                        DBOperations.NUMBER, employee.getNumber(), DBOperations.KEYBOARD, employee.getKeyboard(), DBOperations.LASTCLOCKING, employee.getData());
            }
            init.initializeEmployees();
        }, onChange, op(BackendRequest.OP_EMPLOYEES));

        request(BackendRequest.TRANSCEIVE, output -> {
            dbo.delete(DBOperations.TABLE_EMPLOYEES_TERMINALS);
            // The answer is a plain list of employee ids assigned to this terminal.
            for (Integer nId : (ArrayList<Integer>) output) {
                insert(DBOperations.TABLE_EMPLOYEES_TERMINALS, DBOperations.IDEMPLOYEE, String.valueOf(nId));
            }
            init.initializeEmployeesTerminals();
        }, onChange, op(BackendRequest.OP_EMPLOYEES_TERMINALS), terminal());

        request(BackendRequest.TRANSCEIVE, output -> {
            // The server's copies replace the ones downloaded before; templates still to upload and
            // templates kept on this terminal only stay.
            SQLiteDatabase db = dbo.getWritableDatabase();
            // Downloaded templates are written with Uploaded 1 and Local 0. That keeps them out of
            // uploadRows, which sends only Uploaded = 0, and lets the next download delete and
            // replace them here.
            db.delete(DBOperations.TABLE_EMPLOYEES_TEMPLATES, "Local = ? AND Uploaded = ?", new String[]{"0", "1"});
            for (BioTemplates bt : (ArrayList<BioTemplates>) output) {
                ArrayList<DBParameters> alParams = params(DBOperations.IDEMPLOYEE, String.valueOf(bt.getIdEmployee()),
                        DBOperations.UPLOADED, "1", DBOperations.LOCAL, "0");
                dbo.add(alParams, DBOperations.TEMPLATE, bt.getTemplate(), DBOperations.TABLE_EMPLOYEES_TEMPLATES);
            }
            // Employees are reloaded along with templates, after the templates table is refilled.
            init.initializeBioTemplates();
            init.initializeEmployees();
        }, onChange, op(BackendRequest.OP_BIO_TEMPLATES), terminal());

        request(BackendRequest.TRANSCEIVE, output -> {
            Restrictions res = (Restrictions) output;
            // The three restriction switches are saved to preferences, while the geofence and MAC
            // lists are replaced in their tables.
            sharedPref.edit().putBoolean(Constants.PREF_LOCATION_RESTRICTION, res.isLocation())
                    .putBoolean(Constants.PREF_LOCATION, res.isRecLocation())
                    .putBoolean(Constants.PREF_WIFI_RESTRICTION, res.isWireless()).apply();
            dbo.delete(DBOperations.TABLE_GEOFENCE);
            for (Locations location : res.getLocations()) {
                insert(DBOperations.TABLE_GEOFENCE, DBOperations.LATITUDE, String.valueOf(location.getLatitude()),
                        DBOperations.LONGITUDE, String.valueOf(location.getLongitude()), DBOperations.RADIUS, String.valueOf(location.getRadius()));
            }
            dbo.delete(DBOperations.TABLE_MACADDRESS);
            for (String szMAC : res.getMAC()) {
                insert(DBOperations.TABLE_MACADDRESS, DBOperations.MACADDRESS, szMAC);
            }
            init.initializeRestrictions();
        }, onChange, op(BackendRequest.OP_RESTRICTIONS));

        request(BackendRequest.TRANSCEIVE, output -> {
            // Any RESULT above 0 counts as registered; the flag is kept in preferences and in the
            // Registration singleton.
            boolean bRegistered = ((ContentValues) output).getAsInteger(Constants.RESULT) > 0;
            sharedPref.edit().putBoolean(Constants.PREF_REGISTERED, bRegistered).apply();
            Registration.getInstance().setRegistered(bRegistered);
        }, onChange, op(BackendRequest.OP_REGISTER), terminal());

        request(BackendRequest.TRANSCEIVE, output -> {
            ContentValues cv = (ContentValues) output;
            // The service table holds one row, the two hours and the seven day values, which is
            // replaced on each download.
            dbo.delete(DBOperations.TABLE_SERVICE);
            insert(DBOperations.TABLE_SERVICE, DBOperations.HOUR1, cv.getAsString(BackendRequest.JSON_HOUR1),
                    DBOperations.HOUR2, cv.getAsString(BackendRequest.JSON_HOUR2),
                    DBOperations.MON, cv.getAsString(BackendRequest.JSON_MON), DBOperations.TUE, cv.getAsString(BackendRequest.JSON_TUE),
                    DBOperations.WED, cv.getAsString(BackendRequest.JSON_WED), DBOperations.THU, cv.getAsString(BackendRequest.JSON_THU),
                    DBOperations.FRI, cv.getAsString(BackendRequest.JSON_FRI), DBOperations.SAT, cv.getAsString(BackendRequest.JSON_SAT),
                    DBOperations.SUN, cv.getAsString(BackendRequest.JSON_SUN));
        }, onChange, op(BackendRequest.OP_LOCATIONSERVICE));
    }

    /**
     * Sends the clockings and production clockings not yet collected, the fingerprint templates not
     * yet uploaded and, where the permission allows it, the face photos not yet uploaded.
     */
    public void upload() {
        // Clockings and production clockings use the COLLECTED flag, and templates use UPLOADED;
        // each table is sent in one request.
        uploadRows(DBOperations.TABLE_CLOCKINGS, DBOperations.IDCLOCKING, DBOperations.COLLECTED, BackendRequest.OP_CLOCKING);
        uploadRows(DBOperations.TABLE_PRODUCTION_CLOCKINGS, DBOperations.IDPRODUCTIONCLOCKING, DBOperations.COLLECTED, BackendRequest.OP_PRODUCTION_CLOCKING);
        uploadRows(DBOperations.TABLE_EMPLOYEES_TEMPLATES, DBOperations.IDTEMPLATE, DBOperations.UPLOADED, BackendRequest.OP_UPLOADBIO);

        // Without the UPLOAD_PHOTO module, photos are not sent at all.
        if (!Initializations.getInstance(mContext).hasModule(Constants.UPLOAD_PHOTO)) return;
        for (final ContentValues cv : dbo.getAll(DBOperations.TABLE_FACETEMPLATES, "WHERE Uploaded = 0")) {
            // Photos are read from the training folder under the app's files directory, by the
            // file name stored in the row.
            File photo = new File(new File(mContext.getFilesDir(), Constants.TRAINING_FOLDER), cv.getAsString(DBOperations.FILENAME));
            try {
                String szPhoto = CBase64.encode(Files.readAllBytes(photo.toPath()));
                request(BackendRequest.SEND, output -> {
                    // A row is marked uploaded only when the answer is above 0; otherwise it stays
                    // at 0 and is sent again on the next upload.
                    if ((Integer) output > 0) dbo.update(cv.getAsInteger(DBOperations.IDTEMPLATE), params(DBOperations.UPLOADED, "1"),
                            DBOperations.TABLE_FACETEMPLATES, DBOperations.IDTEMPLATE);
                }, null, op(BackendRequest.OP_UPLOADPHOTO), new Parameter(BackendRequest.EMPLOYEE, cv.getAsString(DBOperations.IDEMPLOYEE)),
                        new Parameter(BackendRequest.DATA, szPhoto));
            } catch (IOException e) {
                // A photo that cannot be read is skipped, and its row keeps Uploaded 0.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the rows whose flag column is 0 as a JSON array (blobs in Base64); the server answers
     * the ids it stored, and those rows get the flag 1.
     */
    @SuppressWarnings("unchecked")
    private void uploadRows(final String szTable, final String szId, final String szFlag, String szOp) {
        // szFlag is a column name placed directly into the WHERE clause, and szId names the key
        // column used when marking rows.
        ArrayList<ContentValues> alRows = dbo.getAll(szTable, "WHERE " + szFlag + " = 0");
        // With nothing pending, no request is made.
        if (alRows.isEmpty()) return;
        JSONArray data = new JSONArray();
        try {
            for (ContentValues cv : alRows) {
                JSONObject row = new JSONObject();
                for (String szKey : cv.keySet()) {
                    Object value = cv.get(szKey);
                    // JSON has no binary type, so byte arrays such as templates are sent as Base64
                    // text; other values go in as they are.
                    row.put(szKey, value instanceof byte[] ? CBase64.encode((byte[]) value) : value);
                }
                data.put(row);
            }
        } catch (JSONException e) {
            // A JSON error stops the whole table's upload, and no rows are marked.
            e.printStackTrace();
            return;
        }
        request(BackendRequest.SEND, output -> {
            // Only the ids the server returns are flagged. For example, sending rows 4, 5 and 6
            // with an answer of [4, 6] leaves row 5 at 0 for the next upload.
            for (Integer nId : (ArrayList<Integer>) output) dbo.update(nId, params(szFlag, "1"), szTable, szId);
        }, null, op(szOp), terminal(), new Parameter(BackendRequest.DATA, data.toString()));
    }

    private static ArrayList<DBParameters> params(String... szNamesValues) {
        ArrayList<DBParameters> alParams = new ArrayList<>();
        // Reads name/value pairs, so the count must be even; an odd count makes szNamesValues[i +
        // 1] run past the end. For example, ("A", "1", "B", "2") gives A=1 and B=2.
        for (int i = 0; i < szNamesValues.length; i += 2) alParams.add(new DBParameters(szNamesValues[i], szNamesValues[i + 1]));
        return alParams;
    }

    private void insert(String szTable, String... szNamesValues) {
        // Adds one row built from the name/value pairs.
        dbo.add(params(szNamesValues), szTable);
    }
}
