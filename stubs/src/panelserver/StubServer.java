/*
 * A stand-in for the agent panel's PHP server, not the real service. It answers both roots, /App/ and
 * /Service/, from one set of rows held in memory, loaded at its start from a JSON data file:
 * {"fulus_retailer_payment": [rows], "fulus_user_internet_pack": [rows], "users": [users]}.
 * It stands in for the push service too: each notice is recorded and printed, and no device is reached.
 */
package panelserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private static final String[] TABLES = {"fulus_retailer_payment", "fulus_user_internet_pack"};

    private final JSONObject data;
    private final ServerSocket socket;
    /** The push notices received, each with its token, title and body. */
    public final List<Map<String, String>> notices = new CopyOnWriteArrayList<>();

    /** Loads the rows from dataFile and serves them on 127.0.0.1:port (0: any free port). */
    public StubServer(Path dataFile, int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), UTF_8));
        for (String table : new String[]{TABLES[0], TABLES[1], "users"}) {
            if (!data.has(table)) data.put(table, new JSONArray());
        }
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::serve, "stub-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Points the app's two server roots at this stand-in. */
    public void point() {
        System.setProperty("fulus.app.root", "http://127.0.0.1:" + socket.getLocalPort() + "/App/");
        System.setProperty("fulus.api.root", "http://127.0.0.1:" + socket.getLocalPort() + "/Service/");
    }

    public void close() throws IOException {
        socket.close();
    }

    /** The row of table whose id is id, or null. */
    public synchronized JSONObject row(String table, String id) {
        JSONArray rows = data.optJSONArray(table);
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.optJSONObject(i).optString("id").equals(id)) return rows.optJSONObject(i);
        }
        return null;
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> handle(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String request = readLine(in);
            while (!readLine(in).isEmpty()) {
                // the headers are read and left
            }
            // The app sends raw spaces and UTF-8 in the target, so it ends at the last " HTTP/".
            String target = request.substring(request.indexOf(' ') + 1, request.lastIndexOf(" HTTP/"));
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            Map<String, String> params = new HashMap<>();
            for (String pair : query < 0 ? new String[0] : target.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
            // the path less its root, /App/ or /Service/
            String body = answer(path.substring(path.indexOf('/', 1) + 1), params);
            byte[] bytes = (body == null ? "Not Found" : body).getBytes(UTF_8);
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK")
                    + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) line.write(b);
        return line.toString(UTF_8).trim();
    }

    private synchronized String answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "Agent/Get_All_Data.php": {
                JSONArray pending = select(new String[]{p.get("table_name")}, "pending", null);
                return pending.length() > 0 ? pending.toString() : status("no data").toString();
            }
            case "Agent/user_payment_update.php":
                return update(TABLES[0], p);
            case "Agent/user_internet_update.php":
                return update(TABLES[1], p);
            case "Agent/get_all_paid_and_cancel_data.php": {
                JSONArray rows = select(TABLES, p.get("status"), p.get("note"));
                return rows.length() > 0 ? status("success").put("data", rows).toString() : status("no data").toString();
            }
            case "Retailer/Get_all_user_info.php": {
                JSONArray users = data.getJSONArray("users");
                for (int i = 0; i < users.length(); i++) {
                    if (users.getJSONObject(i).optString("uniqueId").equals(p.get("unic_id"))) {
                        return status("success").put("data", users.getJSONObject(i)).toString();
                    }
                }
                return status("not found").toString();
            }
            case "Admin/Firebase/firebase.php":
                notices.add(p);
                System.out.println("Push notice to " + p.get("token") + ": " + p.get("title") + " / " + p.get("body"));
                return status("sent").toString();
            default:
                return null;
        }
    }

    /** The rows of the tables with this status and, unless note is null, this note. */
    private JSONArray select(String[] tables, String status, String note) throws JSONException {
        JSONArray found = new JSONArray();
        for (String table : tables) {
            JSONArray rows = data.optJSONArray(table == null ? "" : table);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (row.optString("status").equals(status) && (note == null || row.optString("note").equals(note))) {
                    found.put(row);
                }
            }
        }
        return found;
    }

    private String update(String table, Map<String, String> p) throws JSONException {
        JSONObject row = row(table, p.get("id"));
        if (row == null) return status("failed").toString();
        for (String field : new String[]{"tnxId", "paidBy", "note", "status"}) {
            row.put(field, p.get(field));
        }
        return status("success").toString();
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
