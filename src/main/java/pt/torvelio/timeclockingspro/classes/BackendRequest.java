/*
 * Sends one request to the time-clocking web server on a background thread and passes the parsed
 * reply to a BackendResponse delegate. A constructor builds the base URL from a host and port,
 * given directly or read from the "prefs" preferences. The caller executes the task with
 * Parameters whose first entry holds the operation code. doInBackground checks connectivity, then
 * picks a form-encoded POST (Send) or a query-string GET (Transceive) by task name. Each of these
 * first looks for a meta-refresh redirect, encrypts the operation value, and reads the reply as
 * text; getOperation then picks a JSON parser by operation code. Any failure along the way gives a
 * null result to processFinish.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.MetaTag;
import org.htmlparser.util.NodeList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.torvelio.timeclockingspro.adapters.AdapterDictionary;

/**
 * Takes Parameter inputs, reports no progress, and produces an Object whose concrete type depends
 * on the operation code: a list, ContentValues, Restrictions, an Integer, or null on failure.
 */
public class BackendRequest extends AsyncTask<Parameter, Void, Object> {

    // Server connection constants
    public static final Integer TIMEOUT = 10 * 1000;

    /**
     * Operation codes go out as the "op" parameter and are also the switch keys in getOperation.
     * They must be numeric strings because encryptConnection runs them through Integer.parseInt; a
     * non-numeric code throws, and the request then ends with a null result.
     */
    public static final String OP_ENTERPRISES          = "1";
    public static final String OP_LOGIN                = "2";
    public static final String OP_UPLOADPHOTO          = "4";
    public static final String OP_FUNCPERMISSIONS      = "5";
    public static final String OP_ADMINPERMISSIONS     = "6";
    public static final String OP_VIEWCLOCKINGS        = "7";
    public static final String OP_FLEXIBLERESULTS      = "8";
    public static final String OP_DAILYRESULTS         = "9";
    public static final String OP_DAILYPLAN            = "10";
    public static final String OP_EMPLOYEES            = "11";
    public static final String OP_REGISTER             = "12";
    public static final String OP_RESTRICTIONS         = "13";
    public static final String OP_ATTENDANCES          = "16";
    public static final String OP_PRODUCTION_CLOCKING  = "17";
    public static final String OP_LOCATIONSERVICE      = "19";
    public static final String OP_LOCATIONREQUEST      = "20";
    public static final String OP_EMPLOYEES_TERMINALS  = "21";
    public static final String OP_UPLOADBIO            = "22";
    public static final String OP_BIO_TEMPLATES        = "23";
    public static final String OP_CLOCKING             = "15";

    // JSON constants
    public static final String JSON_RESULT = "result";
    /**
     * Field names read from the server's JSON replies. JSON_SERVICE, JSON_HOUR1 to JSON_HOUR2 and
     * JSON_MON to JSON_SUN also serve as the keys of the ContentValues that getServiceSettings
     * returns.
     */
    public static final String JSON_NAME = "name";
    public static final String JSON_NUMBER = "number";
    public static final String JSON_KEYBOARD = "keyboard";
    public static final String JSON_PERMISSIONS = "permissions";
    public static final String JSON_ID = "id";
    public static final String JSON_CHANGE = "change";
    public static final String JSON_VALUE = "value";
    public static final String JSON_CLOCKINGS = "clockings";
    public static final String JSON_DATE = "date";
    public static final String JSON_HOUR = "hour";
    public static final String JSON_TYPE = "type";
    public static final String JSON_CLOCKING_TYPE = "clocking_type";
    public static final String JSON_DAYS = "days";
    public static final String JSON_DAILYPLANS = "daily_plans";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_COLOR = "color";
    public static final String JSON_RESULTS_CODE = "results_code";
    public static final String JSON_RESULTS_TYPE = "results_type";
    public static final String JSON_CODE = "code";
    public static final String JSON_EMPLOYEES = "employees";
    public static final String JSON_TEMPLATE = "template";
    public static final String JSON_TEMPLATES = "templates";
    public static final String JSON_RST_LOCATION = "rst_location";
    public static final String JSON_REC_LOCATION = "rec_location";
    public static final String JSON_RST_WIFI = "rst_wifi";
    public static final String JSON_RST_LOCATIONS = "locations";
    public static final String JSON_RST_WIFIS = "wifis";
    public static final String JSON_LATITUDE = "latitude";
    public static final String JSON_LONGITUDE = "longitude";
    public static final String JSON_RADIUS = "radius";
    public static final String JSON_ATTENDANCES = "attendances";
    public static final String JSON_SERVICE = "mylocation_service";
    public static final String JSON_HOUR1 = "Hour1";
    public static final String JSON_HOUR2 = "Hour2";
    public static final String JSON_MON = "Mon";
    public static final String JSON_TUE = "Tue";
    public static final String JSON_WED = "Wed";
    public static final String JSON_THU = "Thu";
    public static final String JSON_FRI = "Fri";
    public static final String JSON_SAT = "Sat";
    public static final String JSON_SUN = "Sun";
    public static final String JSON_ENTERPRISES = "enterprises";
    public static final String JSON_TEMPLOYEES = "temployees";

    // Server communication strings
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    /**
     * The GET path already opens the query with the AGet command, so Transceive adds every
     * parameter after "&". The POST path has no query, and Send puts MfcISAPICommand=APost in the
     * body instead.
     */
    public static final String MFCISAPI_GET = "/TimeReportWeb.dll?MfcISAPICommand=AGet";
    public static final String MFCISAPI_POST = "/TimeReportWeb.dll";
    public static final String GET = "GET";
    public static final String POST = "POST";
    /**
     * Task names that doInBackground switches on; any other task name produces a null result.
     */
    public static final String SEND = "SEND";
    public static final String TRANSCEIVE = "TRANSCEIVE";
    public static final String MFCISAPI = "MfcISAPICommand";
    public static final String AGET = "AGet";
    public static final String APOST = "APost";

    // ParamName Variables
    public static final String OPERATION = "op";    // Operation code
    /**
     * Form and query parameter names. OPERATION is the only one whose value Send and Transceive
     * replace with an encrypted string.
     */
    public static final String USER = "usr";        // Utilizador
    public static final String PASSWORD = "pwd";    // Password
    public static final String ENTERPRISE = "ent";  // Empresa
    public static final String EMPLOYEE = "fnc";    // Funcionário
    public static final String CID = "cid";         // ClientID
    public static final String ID = "id";           // Id do funcionários
    public static final String READER = "idr";      // Número do leitor
    public static final String DAT = "dat";         // Data
    public static final String HOUR = "hr";         // Hora
    public static final String TYPE = "tp";         // Type
    public static final String PUNCH = "pch";       // Picagem TimeClockingsPro
    public static final String FINDATE = "dtf";     // Data Final
    public static final String INIDATE = "dtt";     // Data Inicial
    public static final String IMEI = "imei";
    public static final String LONGITUDE = "lng";
    public static final String LATITUDE = "lat";
    public static final String DATA = "data";

    /**
     * Base address from makeURL, with scheme and optional port, computed once in the constructor.
     * Send and Transceive append the request paths to it unless a redirect replaces it.
     */
    private final String szURL;             // URL do servidor
    private final String szIPAddress;       // IP do servidor
    private final Integer nPort;                  // Porto do servidor
    /**
     * Either SEND or TRANSCEIVE; it decides which request method doInBackground uses.
     */
    private final String szTask;            // Tarefa

    /**
     * Needed for the connectivity check and for reading the shared preferences in
     * encryptConnection, so it must stay valid while the task runs.
     */
    private Context mContext;

    // Delegate
    private BackendResponse delegate = null;

    /**
     * Uses an explicit host and port instead of the stored preferences, for example to try a
     * server address before it is saved.
     */
    public BackendRequest(Context context, String szIp, Integer nPorto, String szT, BackendResponse del) {
        szIPAddress = szIp;
        nPort = nPorto;
        delegate = del;
        szURL = makeURL(szIp, nPorto);
        szTask = szT;
        mContext = context;
    }

    public BackendRequest(Context context, String szT, BackendResponse del) {
        SharedPreferences sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String szIp = sharedPref.getString("pt.torvelio.timeclockingspro.PREFERENCE_SERVER", "");
        Integer nPorto = sharedPref.getInt("pt.torvelio.timeclockingspro.PREFERENCE_PORT", Constants.DEFAULT_WEB_PORT);

        szIPAddress = szIp;
        nPort = nPorto;
        delegate = del;
        szURL = makeURL(szIp, nPorto);
        szTask = szT;
        mContext = context;
    }

    ///////////////////////////
    // Assyncronious Methods //
    ///////////////////////////

    // Background Tread Task for server Connection
    @Override
    protected Object doInBackground(Parameter... params) {

        // Stays null when there is no connection or the task name is unknown, so the delegate gets
        // null just as it does for a failed request.
        Object obj = null;

        // Check Internet connection
        if(Utils.isInternetConnected(mContext)) {

            // Circuit switch for methods
            switch (szTask) {
                case TRANSCEIVE:
                    // Faz uma operação de GET ao servidor
                    obj = Transceive(params);
                    break;
                case SEND:
                    // Faz uma operação de POST ao servidor
                    obj = Send(params);
                    break;
            }
        }

        return obj;
    }

    // On completion of the background task
    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread and always calls processFinish, even with null, so callers must
        // treat null as failure. delegate must not be null.
        delegate.processFinish(result);
    }

    // On cancel of the tread
    @Override
    protected void onCancelled() {
        // When the task is cancelled, AsyncTask calls this instead of onPostExecute, so
        // processFinish is not called.
        delegate.processCancelled();
    }


    ////////////////////////////
    // Connection Class Tasks //
    ////////////////////////////

    // Tarefa de POST
    private Object Send(Parameter... params){

        // The result is filled only when the server answers 200 and getOperation returns a
        // non-null object; in every other case the method returns null.
        Object result = null;
        try {
            // URL para fazer pedidos
            String szAddress = szURL + MFCISAPI_POST;

            // Verifica se o servidor redireciona para outro endereço
            String szNewUrl = checkForRedirection(szURL);

            // Se redirecionar usa o novo endereço
            if(!szNewUrl.isEmpty()) {
                // The redirect target replaces the whole base address, including any port makeURL
                // added.
                szAddress = szNewUrl + MFCISAPI_POST;
            }

            // Cria uma ligação
            URL url = new URL(szAddress);
            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();

            // Parametros necessários a uma comunicação com o servidor
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Parameters go in the request body as a form-encoded string, so output must be
            // enabled before getOutputStream is called.
            httpURLConnection.setRequestMethod(POST);
            httpURLConnection.setConnectTimeout(TIMEOUT);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);

            // Variável que contém todos os parametros
            Uri.Builder builder = new Uri.Builder().appendQueryParameter(MFCISAPI, APOST);

            // Ciclo que lê os parametros e atualiza a variável
            for (Parameter param : params) {

                // Verifica o nome do parametro
                String szPName = param.getName();
                String szPValue;

                // Only the value sent is encrypted. params[0].getValue() still holds the plain
                // code that getOperation later uses to pick the parser, so the operation must be
                // the first Parameter.
                if(szPName.equals(OPERATION)){
                    // Se for o campo operation encripta o seu conteúdo
                    szPValue = encryptConnection(param.getValue());
                }else{
                    szPValue = param.getValue();
                }

                // Adiciona o parametro a variável
                builder.appendQueryParameter(szPName, szPValue);
            }

            // Codifica o URL
            String szQuery = builder.build().getEncodedQuery();

            // Envia os parametros através do canal
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(szQuery);
            writer.flush();
            writer.close();
            // getOutputStream already opens the connection and sends the body, so the connect call
            // that follows does nothing more. The body must be written before getResponseCode
            // reads the reply.
            os.close();


            // Abre a ligação
            httpURLConnection.connect();

            // Verifica a resposta
            int responseCode = httpURLConnection.getResponseCode();
            // Any status other than 200 leaves result null. An empty params array also ends here,
            // because params[0] throws and the catch returns null.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                // Recebe a resposta
                InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());

                // Converte a resposta de um stream de bits para uma string
                String response = convertInputStreamToString(inputStream);

                // Faz o parse do JSON
                result = getOperation(String.valueOf(params[0].getValue()), response);
            }

            // Verifica o parse
            if(result == null)
                throw new Exception();

        } catch (Exception e) {
            // A null parse result is turned into an exception only so that this handler logs it;
            // the method returns null either way.
            e.printStackTrace();
        }
        return result;
    }

    // Tarefa de GET
    private Object Transceive(Parameter... params){

        // Works like Send, but the parameters go in the URL and nothing is written to the body.
        // getResponseCode opens the connection itself.
        Object result = null;

        try {
            // URL para fazer pedidos
            String szAddress = szURL + MFCISAPI_GET;

            // Verifica se o servidor redireciona para outro endereço
            String szNewUrl = checkForRedirection(szURL);

            // Se redirecionar usa o novo endereço
            if(!szNewUrl.isEmpty())
                szAddress = szNewUrl + MFCISAPI_GET;

            // Ciclo que lê os parametros e junta-os ao URL
            for(Parameter param : params){

                // Verifica o nome do parametro
                String szPName = param.getName();
                String szPValue;

                if(szPName.equals(OPERATION)){
                    // Se for o campo operation encripta o seu conteúdo
                    szPValue = encryptConnection(param.getValue());
                }else {
                    szPValue = param.getValue();
                }

                // Only the value is URL-encoded as UTF-8; names are appended as they are.
                // String.valueOf turns a null value into the text "null". For example, op 7 gives
                // "&op=" followed by the encoded encrypted string.
                szAddress += "&" + szPName + "=" + URLEncoder.encode(String.valueOf(szPValue), "UTF-8");
            }

            URL url = new URL(szAddress);
            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();

            // Parametros necessários a uma comunicação com o servidor
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // JSON content headers are sent even though a GET carries no body; the reply is still
            // parsed as JSON by getOperation.
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setConnectTimeout(TIMEOUT);
            httpURLConnection.setRequestMethod(GET);

            // Verifica a resposta
            int responseCode = httpURLConnection.getResponseCode();
            // Same rule as in Send: only a 200 reply is read and parsed; anything else ends with a
            // null result.
            if(responseCode == HttpURLConnection.HTTP_OK){

                // Recebe a resposta
                InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());

                // Converte a resposta de um stream de bits para uma string
                String response = convertInputStreamToString(inputStream);

                // Faz o parse do JSON
                result = getOperation(String.valueOf(params[0].getValue()), response);
            }
            // Verifica o parse
            if(result == null)
                throw new Exception();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // Faz o parse do HTML para detetar um redirecionamento (meta refresh)
    private String checkForRedirection(String szUrl){

        // Returns an empty string when no redirect is found, which tells Send and Transceive to
        // keep szURL. This costs one extra request to the base address before every call.
        String response = "";
        try {
            // This is a static switch, so it changes redirect handling for every HttpURLConnection
            // in the process, not just this one.
            HttpURLConnection.setFollowRedirects(true);

            HttpURLConnection urlCon = (HttpURLConnection) new URL(szUrl).openConnection();

            // The HTML parser reads the page at the base address and keeps only meta tags, where a
            // meta refresh redirect would appear.
            Parser parser = new Parser(urlCon);
            NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassFilter (MetaTag.class));

            for(int i = 0; i < nodes.size(); i++) {
                Node node = nodes.elementAt(i);
                MetaTag meta = (MetaTag) node;

                String equiv = meta.getHttpEquiv();
                if(equiv != null && equiv.toLowerCase().equals("refresh")) {
                    String refresh = meta.getMetaContent();
                    // For the content "0;url=target" the group captures "target". "0; url=target"
                    // with a space, or "URL=" in capitals, does not match, so no redirect is used.
                    Pattern p = Pattern.compile("\\d+\\;url\\=(.*)");
                    Matcher matcher = p.matcher(refresh);
                    if (matcher.find()) {
                        // When several refresh tags match, the last one wins because the loop does
                        // not stop early.
                        response = matcher.group(1);
                    }
                }
            }
        } catch(Exception e) {
            // Any network or parse failure is logged, and the empty response means no redirect.
            e.printStackTrace();
        }

        return response;
    }

    // Encripta a Operação de Uma comunicação com o servidor
    private String encryptConnection(String szOperation) {
        // Builds a plain key from the operation code, the stored user type, user id and
        // enterprise, and today's date, then encrypts it with DCript. The encrypted value differs
        // per user and per day.
        String szKey;

        // Classe de encriptação
        DCript eEncriptacao = new DCript();
        Calendar calendar = Calendar.getInstance();

        // Classe de dados partilhados para interagir com a conta
        SharedPreferences sharedPref = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Fields are zero-padded to 2, 2, 5, 4, 2, 2 and 4 digits. For example, op "7", user type
        // 1, user id 42 and enterprise 3 give "07", "01", "00042" and "0003", followed by the day,
        // the month (MONTH is zero-based, hence +1) and the four-digit year. Missing preferences
        // count as 0.
        szKey = String.format("%02d%02d%05d%04d%02d%02d%04d",
                Integer.parseInt(szOperation), sharedPref.getInt("pt.torvelio.timeclockingspro.PREFERENCE_USER_TYPE", 0), sharedPref.getInt("pt.torvelio.timeclockingspro.PREFERENCE_USER_ID", 0),
                sharedPref.getInt("pt.torvelio.timeclockingspro.PREFERENCE_ENTERPRISE", 0), calendar.get(Calendar.DAY_OF_MONTH), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.YEAR));

        // The 0 argument is passed to DCript.encrypt as it stands; its meaning is set inside
        // DCript.
        return eEncriptacao.encrypt(szKey, 0);
    }

    // Converte a resposta de um stream de bits para uma string
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Reads the reply as ISO-8859-1, so multi-byte UTF-8 text arrives as separate Latin-1
        // characters.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream, "iso-8859-1"));
        String result = "";
        String line = "";

        // readLine drops the line breaks, so the lines are joined with nothing between them. This
        // suits JSON, where whitespace between tokens is optional.
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    // Constrói o URL
    private String makeURL(String szURL, int nPorto) {
        // Defaults to https when the address has no scheme. A scheme in the input is kept as it
        // was typed, because only the test, not the split, uses lower case.
        String szHttps = HTTPS;
        String szURLMake = "";

        // Verifica se o https ou http está presente na string: separa-o do resto do endereço
        if (szURL.toLowerCase().startsWith(HTTP) || szURL.toLowerCase().startsWith(HTTPS)) {
            String szRegex = "(?<=//)";
            String[] szSplitHttps = szURL.split(szRegex, 2);
            szHttps = szSplitHttps[0];
            szURL = szSplitHttps[1];
        }

        // Se o http ou https não estiver presente usa o https
        szURLMake = szHttps + szURL;

        // Se o porto for diferente do defeituoso muda o porto
        if (nPorto != Constants.DEFAULT_WEB_PORT) {
            // Verifica se o URL tem alguma barra(/) presente
            if (countChar(szURL, '/') > 0) {
                // Cria um Array com o URL antes e depois da primeira barra
                String[] szSplit = szURL.split("/", 2);
                szURLMake = szHttps + szSplit[0] + ":" + nPorto + "/" + szSplit[1];
            } else {
                szURLMake = szHttps + szURL + ":" + nPorto;
            }
        }

        return szURLMake;
    }

    // Vê a quantidade de cada caracter numa String
    private int countChar(String szString, char cLetter) {
        // Counts how many times a character occurs; makeURL only checks whether the result is
        // above zero.
        int nCount = 0;

        for (int i = 0; i < szString.length(); i++)
            if (szString.charAt(i) == cLetter)
                nCount++;

        return nCount;
    }


    ///////////////////////
    // JSON Tasks Parser //
    ///////////////////////

    private Object getOperation(String szOperation, String response){

        // Returns null when the reply is not a JSON object or the code is not listed. Send and
        // Transceive treat that null as failure.
        Object result;
        JSONObject jsonRespObject;

        // Faz o parse da resposta
        try {
            // The whole reply must be a single JSON object; a top-level array or plain text fails
            // here.
            jsonRespObject = new JSONObject(response);
        }catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Two overloads named getResults exist. The one-argument form reads an integer array under
        // "result", and the two-argument form builds Results objects for the daily and flexible
        // result operations.
        switch (szOperation){
            case OP_EMPLOYEES:
                result = getEmployees(jsonRespObject);
                break;
            case OP_VIEWCLOCKINGS:
                result = getClockings(jsonRespObject);
                break;
            case OP_EMPLOYEES_TERMINALS:
                result = getEmployeesTerminals(jsonRespObject);
                break;
            case OP_ATTENDANCES:
                result = getAttendances(jsonRespObject);
                break;
            case OP_RESTRICTIONS:
                result = getRestrictions(jsonRespObject);
                break;
            case OP_LOCATIONSERVICE:
                result = getServiceSettings(jsonRespObject);
                break;
            // These operations only return an array of integers under "result", one per submitted
            // item.
            case OP_PRODUCTION_CLOCKING:
            case OP_UPLOADBIO:
            case OP_CLOCKING:
                result = getResults(jsonRespObject);
                break;
            // These operations return a single integer status, read by getResult.
            case OP_UPLOADPHOTO:
            case OP_LOCATIONREQUEST:
                result = getResult(jsonRespObject);
                break;
            case OP_ENTERPRISES:
                result = getEnterprises(jsonRespObject);
                break;
            case OP_LOGIN:
                result = doLogin(jsonRespObject);
                break;
            case OP_DAILYPLAN:
                result = getDailyPlans(jsonRespObject);
                break;
            case OP_BIO_TEMPLATES:
                result = getBioTemplates(jsonRespObject);
                break;
            case OP_FUNCPERMISSIONS:
            case OP_ADMINPERMISSIONS:
                result = getPermissions(jsonRespObject);
                break;
            // Both share a parser that uses szOperation to decide whether entries carry a date.
            case OP_DAILYRESULTS:
            case OP_FLEXIBLERESULTS:
                result = getResults(szOperation, jsonRespObject);
                break;
            case OP_REGISTER:
                result = getRegistration(jsonRespObject);
                break;
            // An unknown code gives null, so a new operation needs its own case here or every call
            // to it fails.
            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * id and type default to 0 when missing. name, number and keyboard are added only when
     * non-empty, so consumers must expect those keys to be absent.
     */
    private ContentValues doLogin(JSONObject obj){
        ContentValues values = new ContentValues();
        values.put("id", obj.optInt(JSON_ID));
        values.put("type", obj.optInt(JSON_TYPE));
        if(!obj.optString(JSON_NAME).isEmpty())
            values.put("name", obj.optString(JSON_NAME));
        if(!obj.optString(JSON_NUMBER).isEmpty())
            values.put("number", obj.optString(JSON_NUMBER));
        if(!obj.optString(JSON_KEYBOARD).isEmpty())
            values.put("keyboard", obj.optString(JSON_KEYBOARD));
        return values;
    }

    /**
     * Turns each {id, name} entry into an AdapterDictionary, keeping the server's order.
     */
    private ArrayList<AdapterDictionary> getEnterprises(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_ENTERPRISES);
        ArrayList<AdapterDictionary> alAdapterDictionary = new ArrayList<>();
        JSONObject obj;

        // When the array key is missing, optJSONArray returns null and this line throws. Send or
        // Transceive catch that and return null. The other list parsers behave the same way.
        for(int i = 0 ; i < jsonArray.length(); i++){
            obj = jsonArray.optJSONObject(i);

            String szName = obj.optString(JSON_NAME);
            Integer nId =  obj.optInt(JSON_ID);

            AdapterDictionary dc = new AdapterDictionary(nId,szName);
            alAdapterDictionary.add(dc);
        }

        return alAdapterDictionary;
    }

    /**
     * A missing or non-numeric "result" gives 0.
     */
    private Integer getResult(JSONObject jsonObj){
        return jsonObj.optInt(JSON_RESULT);
    }

    /**
     * Builds one Permission per entry from id, change flag and value string. A missing change flag
     * is read as false.
     */
    private ArrayList<Permission> getPermissions(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_PERMISSIONS);
        ArrayList<Permission> alPermissions = new ArrayList<>();
        JSONObject obj;
        for(int i = 0 ; i < jsonArray.length(); i++){

            obj = jsonArray.optJSONObject(i);

            Permission perm = new Permission(obj.optInt(JSON_ID), obj.optBoolean(JSON_CHANGE), obj.optString(JSON_VALUE));
            alPermissions.add(perm);
        }
        return alPermissions;
    }

    /**
     * Dates are parsed as yyyy-MM-dd in the device time zone. The hour stays a separate string. An
     * entry with a bad date is logged and skipped, and the others are still returned.
     */
    private ArrayList<Clocking> getClockings(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_CLOCKINGS);
        ArrayList<Clocking> alClockings = new ArrayList<>();
        JSONObject obj;

        for(int i = 0 ; i < jsonArray.length(); i++){
            obj = jsonArray.optJSONObject(i);
            // A new formatter is made for each entry instead of sharing one; SimpleDateFormat is
            // not thread-safe.
            DateFormat dfServer = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dtDate = dfServer.parse(obj.optString(JSON_DATE));
                Clocking clock = new Clocking(dtDate, obj.optString(JSON_HOUR), obj.optString(JSON_TYPE),  obj.optInt(JSON_CLOCKING_TYPE));
                alClockings.add(clock);
            } catch (ParseException e) {
                // Only this entry is dropped; the loop carries on with the next one.
                e.printStackTrace();
            }
        }
        return alClockings;
    }

    /**
     * Same date rule as getClockings: yyyy-MM-dd, and an entry with a bad date is skipped. color
     * is read as an integer, 0 when missing.
     */
    private ArrayList<DailyPlan> getDailyPlans(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_DAILYPLANS);
        ArrayList<DailyPlan> alDailyPlans = new ArrayList<>();
        JSONObject obj;

        for(int i = 0 ; i < jsonArray.length(); i++){
            obj = jsonArray.optJSONObject(i);

            DateFormat dfServer = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dtDate = dfServer.parse(obj.optString(JSON_DATE));
                DailyPlan dp = new DailyPlan(dtDate, obj.optString(JSON_HOUR), obj.optString(JSON_DESCRIPTION), obj.optInt(JSON_COLOR));
                alDailyPlans.add(dp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return alDailyPlans;
    }

    /**
     * Merges two arrays into one list: every by-code entry first, then every by-type entry. Both
     * kinds must extend Results. Both arrays must be present, or the loop throws and the caller
     * returns null.
     */
    private ArrayList<Results> getResults(String szOperation, JSONObject jsonObj){

        JSONArray jsonArrayCode = jsonObj.optJSONArray(JSON_RESULTS_CODE);
        JSONArray jsonArrayType = jsonObj.optJSONArray(JSON_RESULTS_TYPE);

        JSONObject obj;
        ArrayList<Results> alResults = new ArrayList<>();

        for(int i = 0 ; i < jsonArrayCode.length(); i++){
            obj = jsonArrayCode.optJSONObject(i);
            ResultsByCode rc = null;

            // Flexible results have no date. Daily results carry a yyyy-MM-dd date per entry, and
            // an entry whose date fails to parse stays null and is left out.
            if(szOperation.equals(OP_FLEXIBLERESULTS))
                rc = new ResultsByCode(obj.optString(JSON_CODE), obj.optString(JSON_DESCRIPTION), obj.optDouble(JSON_VALUE));
            else {

                DateFormat dfServer = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date dtDate = dfServer.parse(obj.optString(JSON_DATE));
                    rc = new ResultsByCode(obj.optString(JSON_CODE), obj.optString(JSON_DESCRIPTION), obj.optDouble(JSON_VALUE), dtDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(rc != null) {
                alResults.add(rc);
            }
        }
        // Type entries use the same date rule as code entries, so an unparsable daily entry is
        // left out here too.
        for(int i = 0 ; i < jsonArrayType.length(); i++){
            obj = jsonArrayType.optJSONObject(i);
            ResultsByType rt = null;

            if (szOperation.equals(OP_FLEXIBLERESULTS))
                rt = new ResultsByType(obj.optString(JSON_TYPE), obj.optDouble(JSON_VALUE));
            else {

                DateFormat dfServer = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date dtDate = dfServer.parse(obj.optString(JSON_DATE));
                    rt = new ResultsByType(obj.optString(JSON_TYPE), obj.optDouble(JSON_VALUE), dtDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(rt != null) {
                alResults.add(rt);
            }
        }
        return alResults;
    }

    /**
     * Each Employee starts with two empty lists. The date is kept as the raw string, not parsed.
     */
    private ArrayList<Employee> getEmployees(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_EMPLOYEES);
        ArrayList<Employee> alEmployees = new ArrayList<>();
        JSONObject obj;

        for(int i = 0 ; i < jsonArray.length(); i++){
            obj = jsonArray.optJSONObject(i);

            Employee empl = new Employee(obj.optInt(JSON_ID), obj.optString(JSON_NAME), obj.optString(JSON_NUMBER), obj.optString(JSON_KEYBOARD), obj.optString(JSON_DATE), new ArrayList<>(), new ArrayList<>());
            alEmployees.add(empl);
        }
        return alEmployees;
    }

    /**
     * Each template string is turned into bytes by CBase64.decodeByte. The first constructor
     * argument is always 0 here, and the server id goes second.
     */
    private ArrayList<BioTemplates> getBioTemplates(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_TEMPLATES);
        ArrayList<BioTemplates> alBioTemplates = new ArrayList<>();
        JSONObject obj;

        for(int i = 0 ; i < jsonArray.length(); i++){
            obj = jsonArray.optJSONObject(i);

            BioTemplates bt = new BioTemplates(0,obj.optInt(JSON_ID),CBase64.decodeByte(obj.optString(JSON_TEMPLATE)));
            alBioTemplates.add(bt);
        }
        return alBioTemplates;
    }

    /**
     * Both fields default to 0 when missing.
     */
    private ContentValues getRegistration(JSONObject jsonObj){
        ContentValues values = new ContentValues();
        values.put("result", jsonObj.optInt(JSON_RESULT));
        values.put("days", jsonObj.optInt(JSON_DAYS));
        return values;
    }

    /**
     * Flags default to false when missing. Both the locations array and the wifis array must be
     * present, or the loops throw and the caller returns null.
     */
    private Restrictions getRestrictions(JSONObject jsonObj){

        // Converte em boolean
        boolean bRstLocation = jsonObj.optBoolean(JSON_RST_LOCATION);
        boolean bRecLocation = jsonObj.optBoolean(JSON_REC_LOCATION);
        boolean bRstWifi = jsonObj.optBoolean(JSON_RST_WIFI);

        // Dados de Coordenadas Geográficas
        JSONArray jLocations = jsonObj.optJSONArray(JSON_RST_LOCATIONS);
        // Dados de Endereços MAC dos pontos de acesso
        JSONArray jArrayMacWifi = jsonObj.optJSONArray(JSON_RST_WIFIS);
        // Tratar Array de Coordenadas GeoGráficas
        ArrayList<Locations> alLocations = new ArrayList<>();
        JSONObject objLoc;
        // Retira o MAC Address dos Wifis
        ArrayList<String> alMAC = new ArrayList<>();

        for(int i = 0 ; i < jLocations.length(); i++){
            // Latitude and longitude are read as strings and parsed with Double.parseDouble, so a
            // missing coordinate ("") throws and the whole request fails. The radius uses
            // optDouble, which gives NaN when missing.
            objLoc = jLocations.optJSONObject(i);

            // Converte as coordenadas de string para double e guarda-as no array
            Locations loc = new Locations(Double.parseDouble(objLoc.optString(JSON_LATITUDE)), Double.parseDouble(objLoc.optString(JSON_LONGITUDE)), objLoc.optDouble(JSON_RADIUS));
            alLocations.add(loc);
        }

        // Wifi entries are plain strings, kept in the order the server sends them.
        for(int i = 0 ; i < jArrayMacWifi.length(); i++)
            alMAC.add(jArrayMacWifi.optString(i));

        return new Restrictions(bRstLocation, bRecLocation,bRstWifi,alLocations,alMAC);
    }

    /**
     * Attendance dates include the time (yyyy-MM-dd HH:mm:ss); a date-only value fails to parse
     * and that entry is skipped.
     */
    private ArrayList<Attendance> getAttendances(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_ATTENDANCES);
        ArrayList<Attendance> alAttendances = new ArrayList<>();
        Date dtDate;
        JSONObject obj;

        Attendance attLocation;
        for(int i = 0 ; i < jsonArray.length(); i++){
            obj = jsonArray.optJSONObject(i);
            attLocation = null;
            DateFormat dfServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                dtDate = dfServer.parse(obj.optString(JSON_DATE));
                attLocation = new Attendance(obj.optInt(JSON_ID),obj.optInt(JSON_TYPE),dtDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if(attLocation != null) {
                alAttendances.add(attLocation);
            }
        }

        return alAttendances;
    }

    /**
     * Non-numeric elements become 0, so the list keeps one entry per array element.
     */
    private ArrayList<Integer> getResults(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_RESULT);
        ArrayList<Integer> alResults = new ArrayList<>();

        for(int i = 0 ; i < jsonArray.length(); i++)
            alResults.add(jsonArray.optInt(i));

        return alResults;
    }

    /**
     * Every value is stored as a string, "" when missing, under the same key as in the JSON.
     * Callers must parse hours and day flags themselves.
     */
    private ContentValues getServiceSettings(JSONObject jsonObj){

        ContentValues cvSettings = new ContentValues();

        // Dados de Parametros de configuração
        cvSettings.put(JSON_SERVICE, jsonObj.optString(JSON_SERVICE));
        cvSettings.put(JSON_HOUR1,jsonObj.optString(JSON_HOUR1));
        cvSettings.put(JSON_HOUR2,jsonObj.optString(JSON_HOUR2));
        cvSettings.put(JSON_MON,jsonObj.optString(JSON_MON));
        cvSettings.put(JSON_TUE,jsonObj.optString(JSON_TUE));
        cvSettings.put(JSON_WED,jsonObj.optString(JSON_WED));
        cvSettings.put(JSON_THU,jsonObj.optString(JSON_THU));
        cvSettings.put(JSON_FRI,jsonObj.optString(JSON_FRI));
        cvSettings.put(JSON_SAT,jsonObj.optString(JSON_SAT));
        cvSettings.put(JSON_SUN,jsonObj.optString(JSON_SUN));

        return cvSettings;
    }

    /**
     * Reads the "temployees" integer array; non-numeric elements become 0 and the server's order
     * is kept.
     */
    private ArrayList<Integer> getEmployeesTerminals(JSONObject jsonObj){

        JSONArray jsonArray = jsonObj.optJSONArray(JSON_TEMPLOYEES);
        ArrayList<Integer> alEmployeesTerminals = new ArrayList<>();

        for(int i = 0 ; i < jsonArray.length(); i++)
            alEmployeesTerminals.add(jsonArray.optInt(i));

        return alEmployeesTerminals;
    }
}
