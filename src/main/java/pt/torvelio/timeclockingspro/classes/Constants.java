/*
 * Shared constants: string keys for backend messages, preferences and stored fields, file names,
 * and integer codes for windows, operations, clocking types, reader types and field positions. The
 * SparseIntArray tables turn a window code into an Android resource id, such as a navigation menu
 * item, a layout view or the string resource of a preference key. Code holding a window code uses
 * them to find its menu entry or setting. Restriction gives three restriction modes numeric
 * values.
 */
package pt.torvelio.timeclockingspro.classes;

import android.util.SparseIntArray;

import pt.torvelio.timeclockingspro.R;

public class Constants {
    //Backend communication
    public static final String ENT = "ENT";
    public static final String RESULT = "result";
    public static final String SAI = "SAI";
    public static final String OPERATION = "operation";
    /**
     * 80 is the standard HTTP port.
     */
    public static final Integer DEFAULT_WEB_PORT = 80;
    public static final String APPID = "1";

    //General
    public static final String TIPO = "TIME_CLOCKINGS_PRO";
    public static final String PREFERENCES = "prefs";
    public static final String ADMINISTRATOR = "Admin";
    /**
     * Three distinct dialog tags; two dialogs given the same tag could not be told apart when
     * looked up by tag.
     */
    public static final String DATE_PICKER_LISTENER = "Datepickerdialog";
    public static final String DATE_PICKER_INI_LISTENER = "DatepickerdialogIni";
    public static final String DATE_PICKER_FIN_LISTENER = "DatepickerdialogFin";
    /**
     * User-type codes 1 and 2; by name they pair with adminPermissions and funcPermissions below.
     */
    public static final Integer ADMIN = 1;
    public static final Integer FUNC = 2;
    /**
     * The upload size is 100 by 120, a 5:6 portrait shape; the MAX_ pair below, 480 by 640, is 3:4
     * portrait.
     */
    public static final Integer UPLOAD_IMAGE_WIDTH = 100;
    public static final Integer UPLOAD_IMAGE_HEIGHT = 120;
    public static final int MAX_WIDTH = 480;
    public static final int MAX_HEIGHT = 640;
    public static final Integer MAX_SIZE = 4096;
    public static final Integer MEDIUM_SIZE = 1024;
    public static final Integer ACTIVITY_HEIGHT_1 = 230;
    public static final Integer ACTIVITY_HEIGHT_2 = 260;
    public static final Integer ACTIVITY_HEIGHT_3 = 280;
    /**
     * 6371 is the mean Earth radius in kilometres, so distances computed from it come out in
     * kilometres.
     */
    public static final Integer EARTH_RADIUS = 6371;
    /**
     * Operation codes run from 0 to 5 without gaps, with 0 meaning none.
     */
    public static final Integer OP_NONE = 0;
    public static final Integer OP_TEMPLATE = 1;
    public static final Integer OP_DAILY_RESULTS = 2;
    public static final Integer OP_FLEXIBLE_RESULTS = 3;
    public static final Integer OP_CLOCKINGS = 4;
    public static final Integer OP_BIO_TEMPLATE = 5;
    public static final Integer CLOCKING_OK = 1;
    public static final Integer CLOCKING_FAILED = 0;

    //Table structure
    public static final String NOME = "nome";
    public static final String FUNCIONARIO = "funcionario";
    public static final String UTILIZADOR = "utilizador";
    public static final String LASTID = "lastid";
    public static final String CIDENTIFICATION = "identifications";
    public static final String CIDENTIFIERS = "identifiers";
    public static final String CINDEXES = "indexes";
    public static final String CTYPE = "tipo_marcacao";
    public static final String NUMERO = "numero";
    public static final String EMPRESA = "empresa";

    //Pictures
    public static final String PICTURE_FILE = "picture.jpg";
    /**
     * Extensions include the leading dot, so they can be appended straight to a base name, as in
     * name + FILE_JPG.
     */
    public static final String FILE_JPG = ".jpg";
    public static final String FILE_PGM = ".pgm";
    public static final String FILE_PNG = ".png";
    public static final String EMPTY_FILE = "empty.png";

    //Training
    public static final String TRAINING_FOLDER = "training";
    public static final String TRAINING_EMPTY_FILE = "1-train.jpg";
    public static final String TRAINING_FILE = "haarcascade_frontalface_alt.xml";

    //Fragments
    public static final String SECTION_NUMBER = "section_number";
    /**
     * Window codes are boxed Integers above 127, outside the Integer cache, so compare them with
     * equals or after unboxing, not with == between two Integers. All 19 values differ, which the
     * tables below need because they use them as keys.
     */
    public static final Integer EMPLOYEES_WINDOW = 2010;
    public static final Integer PRESENCES_ABSENCES_WINDOW = 2020;
    public static final Integer TEMPLATES_WINDOW = 2030;
    public static final Integer UPLOAD_PHOTO = 2031;
    public static final Integer DAILY_RESULTS_WINDOW = 2040;
    public static final Integer FLEXIBLE_RESULTS_WINDOW = 2050;
    public static final Integer CLOCKINGS_WINDOW = 2060;
    public static final Integer SETTINGS_WINDOW = 2070;
    /**
     * Settings sub-windows 2071 to 2079 share the 207 prefix of SETTINGS_WINDOW 2070;
     * ACCESS_WINDOW and INCIDENT_WINDOW are declared out of numeric order.
     */
    public static final Integer SERVER_WINDOW = 2071;
    public static final Integer USER_WINDOW = 2072;
    public static final Integer CLOCKING_WINDOW = 2073;
    public static final Integer PRODUCTION_WINDOW = 2074;
    public static final Integer ACCESS_WINDOW = 2076;
    public static final Integer INCIDENT_WINDOW = 2075;
    public static final Integer WIFI_WINDOW = 2077;
    public static final Integer LOCATION_WINDOW = 2078;
    public static final Integer MYLOCATION_WINDOW = 2079;
    public static final Integer BIO_TEMPLATES_WINDOW = 2080;
    public static final Integer UPLOAD_BIO = 2081;

    //Special Dialog windows
    public static final Integer PRODUCTION_WINDOW_1 = 20741;
    public static final Integer PRODUCTION_WINDOW_2 = 20742;
    public static final Integer PRODUCTION_WINDOW_3 = 20743;
    public static final Integer PRODUCTION_WINDOW_4 = 20744;
    public static final Integer PRODUCTION_WINDOW_5 = 20745;
    public static final Integer PRODUCTION_WINDOW_6 = 20746;
    public static final Integer INCIDENT_WINDOW_1 = 20751;
    public static final Integer INCIDENT_WINDOW_2 = 20752;

    //Types of clockings
    public static final int CLOCKING_ACCESS = 2;
    public static final int CLOCKING_PRODUCTION = 4;
    public static final int CLOCKING_POINT = 1;
    public static final int CLOCKING_INCIDENT = 3;
    /**
     * Production step codes 1 to 6 reuse the values of the clocking types above, so the kind of
     * code must come from context. They run in the same order as PRODUCTION_WINDOW_1 to _6 in the
     * tables below.
     */
    public static final int CLOCKING_PRODUCTION_EMPLOYEE_START = 1;
    public static final int CLOCKING_PRODUCTION_ORDER = 2;
    public static final int CLOCKING_PRODUCTION_OPERATION = 3;
    public static final int CLOCKING_PRODUCTION_QUANTITY = 4;
    public static final int CLOCKING_PRODUCTION_MACHINE = 5;
    public static final int CLOCKING_PRODUCTION_PRODUCT = 6;

    //Type of readers
    public static final int READER_TIME_CLOCKINGS_PRO = 0;
    public static final int READER_NFC = 1;
    public static final int READER_USB = 2;
    public static final int READER_KEYBOARD = 3;
    public static final int READER_BIO = 4;
    public static final int READER_FACIAL = 0;

    //Order of fields
    public static final Integer CLOCKING_EMPLOYEE = 0;
    public static final Integer CLOCKING_INCIDENT_CODE = 1;
    public static final Integer CLOCKING_OPERATION = 2;
    public static final Integer CLOCKING_QUANTITY = 3;
    public static final Integer CLOCKING_MACHINE = 4;
    public static final Integer CLOCKING_PRODUCT = 5;
    public static final Integer CLOCKING_ORDER = 6;
    public static final Integer CLOCKING_PRODUCTION_EMPLOYEE = 7;

    //Preferences
    public static final String PREF_USER_ID = "pt.torvelio.timeclockingspro.PREFERENCE_USER_ID";
    public static final String PREF_USER_NAME = "pt.torvelio.timeclockingspro.PREFERENCE_USER_NAME";
    public static final String PREF_USER_NUMBER = "pt.torvelio.timeclockingspro.PREFERENCE_USER_NUMBER";
    public static final String PREF_USER_TYPE = "pt.torvelio.timeclockingspro.PREFERENCE_USER_TYPE";
    public static final String PREF_REGISTERED = "pt.torvelio.timeclockingspro.PREFERENCE_REGISTERED";
    public static final String PREF_SERVER = "pt.torvelio.timeclockingspro.PREFERENCE_SERVER";
    public static final String PREF_PORT = "pt.torvelio.timeclockingspro.PREFERENCE_PORT";
    public static final String PREF_USERNAME = "pt.torvelio.timeclockingspro.PREFERENCE_USERNAME";
    public static final String PREF_PASSWORD = "pt.torvelio.timeclockingspro.PREFERENCE_PASSWORD";
    public static final String PREF_USER_AUTOLOGIN = "pt.torvelio.timeclockingspro.PREFERENCE_USER_AUTOLOGIN";
    public static final String PREF_LOCATION = "pt.torvelio.timeclockingspro.PREFERENCE_LOCATION";
    /**
     * The stored key text ends in RLOCATION, and the Wi-Fi one in RWIFI, not in the constant
     * names.
     */
    public static final String PREF_LOCATION_RESTRICTION = "pt.torvelio.timeclockingspro.PREFERENCE_RLOCATION";
    public static final String PREF_WIFI_RESTRICTION = "pt.torvelio.timeclockingspro.PREFERENCE_RWIFI";
    public static final String PREF_KEYBOARD = "pt.torvelio.timeclockingspro.PREFERENCE_KEYBOARD";
    public static final String PREF_ENTERPRISE = "pt.torvelio.timeclockingspro.PREFERENCE_ENTERPRISE";
    public static final String PREF_ENTERPRISE_NAME = "pt.torvelio.timeclockingspro.PREFERENCE_ENTERPRISE_NAME";

    //Window to navigation menu item, per user type
    public static SparseIntArray funcPermissions = new SparseIntArray() {{
        put(TEMPLATES_WINDOW, R.id.nav_template);
        put(BIO_TEMPLATES_WINDOW, R.id.nav_bio);
        put(DAILY_RESULTS_WINDOW, R.id.nav_daily_results);
        put(FLEXIBLE_RESULTS_WINDOW, R.id.nav_flexible_results);
        put(CLOCKINGS_WINDOW, R.id.nav_clockings);
        put(SETTINGS_WINDOW, R.id.nav_settings);
    }};

    /**
     * Eight entries: the six of funcPermissions plus EMPLOYEES_WINDOW and
     * PRESENCES_ABSENCES_WINDOW. SparseIntArray.get returns 0 for a missing key, which is no valid
     * resource id.
     */
    public static SparseIntArray adminPermissions = new SparseIntArray() {{
        put(EMPLOYEES_WINDOW, R.id.nav_employees);
        put(PRESENCES_ABSENCES_WINDOW, R.id.nav_presences_absences);
        put(TEMPLATES_WINDOW, R.id.nav_template);
        put(BIO_TEMPLATES_WINDOW, R.id.nav_bio);
        put(DAILY_RESULTS_WINDOW, R.id.nav_daily_results);
        put(FLEXIBLE_RESULTS_WINDOW, R.id.nav_flexible_results);
        put(CLOCKINGS_WINDOW, R.id.nav_clockings);
        put(SETTINGS_WINDOW, R.id.nav_settings);
    }};

    /**
     * Maps each of the nine settings sub-windows, 2071 to 2079, to the string resource id of its
     * preference key, not to the key text itself; the text needs a getString lookup.
     */
    public static final SparseIntArray settingsAccess = new SparseIntArray() {{
        put(SERVER_WINDOW, R.string.pref_key_servidor);
        put(USER_WINDOW, R.string.pref_key_utilizador);
        put(CLOCKING_WINDOW, R.string.pref_key_ponto);
        put(PRODUCTION_WINDOW, R.string.pref_key_producao);
        put(ACCESS_WINDOW, R.string.pref_key_acessos);
        put(INCIDENT_WINDOW, R.string.pref_key_incidentes);
        put(WIFI_WINDOW, R.string.pref_key_wireless);
        put(LOCATION_WINDOW, R.string.pref_key_location);
        put(MYLOCATION_WINDOW, R.string.pref_key_mylocation);
    }};

    public static SparseIntArray clockingsAccess = new SparseIntArray() {{
        put(CLOCKING_WINDOW, R.id.rlPonto);
        put(PRODUCTION_WINDOW, R.id.rlProduction);
        put(ACCESS_WINDOW, R.id.rlAccess);
        put(INCIDENT_WINDOW, R.id.rlIncident);
    }};

    /**
     * For the same four clocking windows, gives the string resource id of a second preference key
     * per window.
     */
    public static final SparseIntArray clockingsLowLevelAccess = new SparseIntArray() {{
        put(CLOCKING_WINDOW, R.string.pref_key_lista_identificacao_funcionario_ponto);
        put(PRODUCTION_WINDOW, R.string.pref_key_lista_identificacao_funcionario_producao);
        put(ACCESS_WINDOW, R.string.pref_key_lista_identificacao_funcionario_acessos);
        put(INCIDENT_WINDOW, R.string.pref_key_lista_identificacao_funcionario_incidentes);
    }};

    /**
     * Keyed by the six production dialog codes. PRODUCTION_WINDOW_1 maps to the same resource as
     * PRODUCTION_WINDOW in clockingsLowLevelAccess, so both resolve to one preference key.
     */
    public static final SparseIntArray productionLowLevelAccess = new SparseIntArray() {{
        put(PRODUCTION_WINDOW_1, R.string.pref_key_lista_identificacao_funcionario_producao);
        put(PRODUCTION_WINDOW_2, R.string.pref_key_lista_identificacao_ordem);
        put(PRODUCTION_WINDOW_3, R.string.pref_key_lista_identificacao_operacao);
        put(PRODUCTION_WINDOW_4, R.string.pref_key_lista_identificacao_quantidade);
        put(PRODUCTION_WINDOW_5, R.string.pref_key_lista_identificacao_maquina);
        put(PRODUCTION_WINDOW_6, R.string.pref_key_lista_identificacao_produto);
    }};

    /**
     * INCIDENT_WINDOW_1 likewise shares its resource with INCIDENT_WINDOW in
     * clockingsLowLevelAccess.
     */
    public static final SparseIntArray incidentsLowLevelAccess = new SparseIntArray() {{
        put(INCIDENT_WINDOW_1, R.string.pref_key_lista_identificacao_funcionario_incidentes);
        put(INCIDENT_WINDOW_2, R.string.pref_key_lista_identificacao_incidentes_codigo);
    }};

    public static final SparseIntArray clockingsEnabled = new SparseIntArray() {{
        put(CLOCKING_WINDOW, R.string.pref_key_ponto_funcionario);
        put(PRODUCTION_WINDOW, R.string.pref_key_producao_funcionario);
        put(ACCESS_WINDOW, R.string.pref_key_acessos_funcionario);
        put(INCIDENT_WINDOW, R.string.pref_key_incidentes_funcionario);
    }};

    /**
     * PRODUCTION_WINDOW_1 reuses the resource that clockingsEnabled gives PRODUCTION_WINDOW, so
     * the first production step and the whole production window share one key.
     */
    public static final SparseIntArray productionClockingsEnabled = new SparseIntArray() {{
        put(PRODUCTION_WINDOW_1, R.string.pref_key_producao_funcionario);
        put(PRODUCTION_WINDOW_2, R.string.pref_key_producao_ordem);
        put(PRODUCTION_WINDOW_3, R.string.pref_key_producao_operacao);
        put(PRODUCTION_WINDOW_4, R.string.pref_key_producao_quantidade);
        put(PRODUCTION_WINDOW_5, R.string.pref_key_producao_maquina);
        put(PRODUCTION_WINDOW_6, R.string.pref_key_producao_produto);
    }};

    public static final SparseIntArray incidentsClockingsEnabled = new SparseIntArray() {{
        put(INCIDENT_WINDOW_1, R.string.pref_key_incidentes_funcionario);
        put(INCIDENT_WINDOW_2, R.string.pref_key_incidentes_codigo);
    }};

    /**
     * Restriction modes with values 0 to 2, held as boxed Integers. No reverse lookup is defined,
     * so turning a saved number back into a mode means scanning values() for a match.
     */
    public enum Restriction {
        RESTRICTION_NONE(0),
        RESTRICTION_WIFI(1),
        RESTRICTION_LOCATION(2);

        private final Integer value;

        Restriction(Integer nValue) {
            this.value = nValue;
        }

        public Integer getValue() {
            return this.value;
        }
    }
}
