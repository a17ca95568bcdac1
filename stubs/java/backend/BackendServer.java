/*
 * Stand-in for the time-report backend, which can't be had here: a small HTTP server on 127.0.0.1
 * that answers the ops the app calls (GET /TimeReportWeb.dll?MfcISAPICommand=AGet&op=…, POST
 * /TimeReportWeb.dll) in the JSON that BackendRequest parses. Its data come from
 * stubs/backend-seed.json and from what it receives. The op arrives encrypted by DCript; reading
 * it is a protocol need, so decryptOp inverts that cipher. Registration (op 12) is a licence check
 * and is always refused.
 *
 * Run on its own: mvn -q exec:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=test -Dexec.args=8080
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class BackendServer {

    private static final String RING = "VQ8SL9BPKE3TMICDNJZAXGHOUWF640571Y2R";

    private final HttpServer server;
    private final JSONObject data;
    /** What the app sent, by op code, in arrival order. */
    private final Map<Integer, JSONArray> received = new HashMap<>();

    public BackendServer(int nPort, String szSeedFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(szSeedFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/backend-seed.json");
        System.out.println("Backend stand-in listening on 127.0.0.1:" + backend.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONArray getReceived(int nOp) {
        if (!received.containsKey(nOp)) received.put(nOp, new JSONArray());
        return received.get(nOp);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String szBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String szQuery = "POST".equals(exchange.getRequestMethod()) ? szBody : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseQuery(szQuery);
        String szAnswer;
        int nStatus = 200;
        if (!exchange.getRequestURI().getPath().startsWith("/TimeReportWeb.dll")) {
            // The page that BackendRequest.checkForRedirection reads: no meta refresh, no redirection.
            szAnswer = "<html><head><title>TimeReportWeb</title></head><body></body></html>";
        } else {
            try {
                szAnswer = answer(decryptOp(params.get("op")), params).toString();
            } catch (Exception e) {
                nStatus = 400;
                szAnswer = String.valueOf(e.getMessage());
            }
        }
        byte[] bytes = szAnswer.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(nStatus, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String szQuery) {
        Map<String, String> params = new HashMap<>();
        if (szQuery == null) return params;
        for (String szPair : szQuery.split("&")) {
            int nEq = szPair.indexOf('=');
            if (nEq > 0)
                params.put(URLDecoder.decode(szPair.substring(0, nEq), StandardCharsets.UTF_8),
                        URLDecoder.decode(szPair.substring(nEq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Inverts DCript.encrypt: each character was moved forward (key - 1) places along the ring,
     * keyed by 100 for the first and by the previous encrypted character after that. The plain
     * key is op(2) user type(2) user id(5) enterprise(4) day(2) month(2) year(4) checksum(2).
     */
    static Request decryptOp(String szEncrypted) {
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < szEncrypted.length(); i++) {
            int nKey = i == 0 ? 100 : szEncrypted.charAt(i - 1);
            int nPos = RING.indexOf(szEncrypted.charAt(i));
            plain.append(RING.charAt(Math.floorMod(nPos - (nKey - 1), RING.length())));
        }
        String szKey = plain.toString();
        return new Request(Integer.parseInt(szKey.substring(0, 2)), Integer.parseInt(szKey.substring(2, 4)),
                Integer.parseInt(szKey.substring(4, 9)), Integer.parseInt(szKey.substring(9, 13)));
    }

    static class Request {
        final int nOp, nUserType, nUserId, nEnterprise;

        Request(int nOp, int nUserType, int nUserId, int nEnterprise) {
            this.nOp = nOp;
            this.nUserType = nUserType;
            this.nUserId = nUserId;
            this.nEnterprise = nEnterprise;
        }
    }

    private synchronized JSONObject answer(Request request, Map<String, String> params) throws JSONException {
        JSONObject result = new JSONObject();
        switch (request.nOp) {
            case 1:
                result.put("enterprises", data.getJSONArray("enterprises"));
                break;
            case 2:
                login(params.get("usr"), params.get("pwd"), result);
                break;
            case 4:
            case 20:
                getReceived(request.nOp).put(new JSONObject(params));
                result.put("result", 1);
                break;
            case 5:
            case 6:
                // Employee (op 5) or administrator (op 6) permissions, by the user type.
                result.put("permissions", data.getJSONObject("permissions").getJSONArray(request.nOp == 5 ? "2" : "1"));
                break;
            case 7:
                JSONArray clockings = new JSONArray();
                JSONArray day = clockingsOf(params.get("fnc"), params.get("dat"), params.get("dat"));
                for (int i = 0; i < day.length(); i++) {
                    JSONObject clocking = day.getJSONObject(i);
                    clockings.put(new JSONObject().put("date", clocking.getString("Date")).put("hour", clocking.getString("Hour"))
                            .put("type", i % 2 == 0 ? "ENT" : "SAI").put("clocking_type", clocking.getInt("PunchType")));
                }
                result.put("clockings", clockings);
                break;
            case 8:
            case 9:
                results(request.nOp, params, result);
                break;
            case 10:
                JSONObject plan = data.getJSONObject("daily_plan");
                result.put("daily_plans", new JSONArray().put(new JSONObject().put("date", params.get("dat"))
                        .put("hour", plan.getString("code")).put("description", plan.getString("description")).put("color", plan.getInt("color"))));
                break;
            case 11:
                result.put("employees", employees(request.nEnterprise));
                break;
            case 16:
                JSONArray attendances = new JSONArray(), staff = employees(request.nEnterprise);
                for (int i = 0; i < staff.length(); i++) {
                    JSONArray all = clockingsOf(staff.getJSONObject(i).getString("id"), "0000-00-00", "9999-99-99");
                    if (all.length() == 0) continue;
                    JSONObject last = all.getJSONObject(all.length() - 1);
                    attendances.put(new JSONObject().put("id", staff.getJSONObject(i).getInt("id")).put("type", all.length() % 2)
                            .put("date", last.getString("Date") + " " + last.getString("Hour")));
                }
                result.put("attendances", attendances);
                break;
            case 12:
                // Licence check: this stand-in never registers a terminal.
                result.put("result", 0);
                result.put("days", 0);
                break;
            case 13:
                JSONObject restrictions = data.getJSONObject("restrictions");
                for (String szKey : new String[]{"rst_location", "rec_location", "rst_wifi", "locations", "wifis"})
                    result.put(szKey, restrictions.get(szKey));
                break;
            case 15:
            case 17:
            case 22:
                result.put("result", store(request.nOp, new JSONArray(params.get("data"))));
                break;
            case 19:
                JSONObject service = data.getJSONObject("service");
                for (java.util.Iterator<String> keys = service.keys(); keys.hasNext(); ) {
                    String szKey = keys.next();
                    result.put(szKey, service.get(szKey));
                }
                break;
            case 21:
                JSONArray terminal = new JSONArray();
                JSONArray ids = data.getJSONArray("terminal_employees");
                for (int i = 0; i < ids.length(); i++)
                    if (employeeOf(ids.getInt(i), request.nEnterprise) != null) terminal.put(ids.getInt(i));
                result.put("temployees", terminal);
                break;
            case 23:
                // The fingerprint templates the terminals sent for this enterprise's employees.
                JSONArray templates = new JSONArray();
                JSONArray sent = getReceived(22);
                for (int i = 0; i < sent.length(); i++) {
                    JSONObject template = sent.getJSONObject(i);
                    if (employeeOf(template.getInt("IDEmployee"), request.nEnterprise) != null)
                        templates.put(new JSONObject().put("id", template.getInt("IDEmployee")).put("template", template.getString("Template")));
                }
                result.put("templates", templates);
                break;
            default:
                throw new IllegalArgumentException("op " + request.nOp + " is not served");
        }
        return result;
    }

    /** The clockings received for an employee between two dates, in date and hour order. */
    private JSONArray clockingsOf(String szEmployee, String szFrom, String szTo) throws JSONException {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        JSONArray received = getReceived(15);
        for (int i = 0; i < received.length(); i++) {
            JSONObject clocking = received.getJSONObject(i);
            String szDate = clocking.optString("Date");
            if (clocking.optString("IDEmployee").equals(szEmployee) && szDate.compareTo(szFrom) >= 0 && szDate.compareTo(szTo) <= 0)
                list.add(clocking);
        }
        list.sort(java.util.Comparator.comparing(c -> c.optString("Date") + c.optString("Hour")));
        return new JSONArray(list);
    }

    /**
     * Hours worked between each entry and the following exit: by code (HT) and by type
     * (Presença), per day for the daily results (op 9, dat) or summed over the period (op 8,
     * dtt to dtf).
     */
    private void results(int nOp, Map<String, String> params, JSONObject result) throws JSONException {
        String szFrom = nOp == 9 ? params.get("dat") : params.get("dtt"), szTo = nOp == 9 ? params.get("dat") : params.get("dtf");
        JSONArray clockings = clockingsOf(params.get("fnc"), szFrom, szTo);
        double dHours = 0;
        for (int i = 0; i + 1 < clockings.length(); i += 2) {
            JSONObject in = clockings.getJSONObject(i), out = clockings.getJSONObject(i + 1);
            if (in.getString("Date").equals(out.getString("Date")))
                dHours += (java.time.LocalTime.parse(out.getString("Hour")).toSecondOfDay() - java.time.LocalTime.parse(in.getString("Hour")).toSecondOfDay()) / 3600.0;
        }
        JSONObject byCode = new JSONObject().put("code", "HT").put("description", "Horas trabalhadas").put("value", dHours);
        JSONObject byType = new JSONObject().put("type", "Presença").put("value", dHours);
        if (nOp == 9) {
            byCode.put("date", szFrom);
            byType.put("date", szFrom);
        }
        result.put("results_code", new JSONArray().put(byCode));
        result.put("results_type", new JSONArray().put(byType));
    }

    private JSONArray employees(int nEnterprise) throws JSONException {
        JSONArray all = data.getJSONArray("employees"), employees = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("enterprise") == nEnterprise) employees.put(all.getJSONObject(i));
        return employees;
    }

    private JSONObject employeeOf(int nId, int nEnterprise) throws JSONException {
        JSONArray employees = employees(nEnterprise);
        for (int i = 0; i < employees.length(); i++)
            if (employees.getJSONObject(i).getInt("id") == nId) return employees.getJSONObject(i);
        return null;
    }

    /** Keeps each row sent and answers the ids of the rows it kept (by their key column). */
    private JSONArray store(int nOp, JSONArray rows) throws JSONException {
        String szId = nOp == 15 ? "IDClocking" : nOp == 17 ? "IDProductionClocking" : "IDTemplate";
        JSONArray ids = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            getReceived(nOp).put(rows.getJSONObject(i));
            ids.put(rows.getJSONObject(i).getInt(szId));
        }
        return ids;
    }

    /** id 0: unknown user; id -1: wrong password. The app sends the password in Base64. */
    private void login(String szUser, String szPwd, JSONObject result) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        result.put("id", 0);
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(szUser)) {
                String szPassword = new String(Base64.getDecoder().decode(szPwd), StandardCharsets.UTF_8);
                if (!user.getString("password").equals(szPassword)) {
                    result.put("id", -1);
                } else {
                    result.put("id", user.getInt("id"));
                    result.put("type", user.getInt("type"));
                    result.put("name", user.getString("name"));
                    result.put("number", user.getString("number"));
                }
            }
        }
    }
}
