// Stand-in for the car-wash server, which commands the wash equipment and is not rebuilt: see README.
package app.carwash.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One HTTPS server on 127.0.0.1:443 for every host the app calls (stubs/hosts points them here).
 * It keeps accounts, balances, transactions, wash codes and rewards in memory and computes each
 * reply from them. Wash codes may be read from a file named by the system property carwash.codes,
 * one code a line: CODE,TYPE,VALUE,EXPIRY (TYPE bay, all, vac, vend, pet, petv or wash1-wash4;
 * EXPIRY Never or yyyy-mm-dd).
 */
public class CarWashServer {
    private static CarWashServer running;

    /** Washes paid for at the automatic before the next one is free. */
    static final int WASHES_FOR_A_FREE_ONE = 5;

    public boolean freeCodeOffered = true;
    public boolean tellerReady = true;
    /** The automatic's washes and prices; a fourth wash shows only when one is given. */
    public final Map<String, String> menu = new LinkedHashMap<>();

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, WashCode> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static class Account {
        String email;
        public String phone;
        public String token;
        public BigDecimal balance = BigDecimal.ZERO;
        public int washesTowardsFree;
        public final List<String> transactions = new ArrayList<>();
    }

    public static class WashCode {
        public final String code;
        public final String type;
        final BigDecimal value;
        final LocalDate expiry;
        public String owner;
        public boolean used;

        WashCode(String code, String type, BigDecimal value, LocalDate expiry) {
            this.code = code;
            this.type = type;
            this.value = value;
            this.expiry = expiry;
        }
    }

    /** Starts the server once; later calls hand back the one that runs. */
    public static synchronized CarWashServer start() throws Exception {
        if (running == null) {
            CarWashServer server = new CarWashServer();
            server.menu.put("Express Wash", "8.00");
            server.menu.put("Deluxe Wash", "9.00");
            server.menu.put("Ultimate Wash", "11.00");
            String codeFile = System.getProperty("carwash.codes");
            if (codeFile != null && !codeFile.isEmpty()) {
                for (String line : Files.readAllLines(Paths.get(codeFile))) {
                    String[] f = line.trim().split(",");
                    if (f.length == 4) {
                        server.addCode(f[0], f[1], f[2], f[3]);
                    }
                }
            }
            server.listen();
            running = server;
        }
        return running;
    }

    private void listen() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized Account account(String uid) {
        return accounts.get(uid);
    }

    /** Adds a wash code; EXPIRY is Never or yyyy-mm-dd. */
    public synchronized WashCode addCode(String code, String type, String value, String expiry) {
        WashCode washCode = new WashCode(code, type.toLowerCase(Locale.ROOT), new BigDecimal(value),
                expiry.equalsIgnoreCase("Never") ? null : LocalDate.parse(expiry));
        codes.put(code, washCode);
        return washCode;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply;
        String type = "application/json";
        try {
            if (path.endsWith(".aspx")) {
                type = "text/html";
                reply = page(path, query(exchange.getRequestURI().getRawQuery()));
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String name = path.substring(path.lastIndexOf('/') + 1);
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                reply = new JSONObject().put(name + "Result", answer(name, request)).toString();
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private synchronized String answer(String name, JSONObject request) throws JSONException {
        switch (name) {
            case "f":
                return freeCodeOffered ? "1" : "0";
            case "r":
                return register(request.getString("i"), request.getString("e"), request.optString("p", ""));
            case "b": {
                Account account = accounts.get(request.getString("i"));
                return account == null ? "" : "$" + account.balance.setScale(2);
            }
            case "rewards":
                return rewards(request.getString("i"));
            case "t": {
                Account account = accounts.get(request.getString("i"));
                if (account == null) {
                    return "0";
                }
                account.token = request.getString("t");
                return "1";
            }
            case "s":
                return spend(request.getString("i"), new BigDecimal(request.getString("a")), request.getString("d"));
            case "wc":
                return useCode(request.getString("wc"), request.getString("d"));
            case "wca":
                return checkAutomaticCode(request.getString("wc"));
            case "menu": {
                List<String> items = new ArrayList<>();
                for (Map.Entry<String, String> wash : menu.entrySet()) {
                    items.add(wash.getKey() + " $" + wash.getValue());
                }
                if (items.size() == 3) {
                    items.add("notinuse");
                }
                return String.join(",", items);
            }
            case "fbonus": {
                Account account = accounts.get(request.getString("user"));
                if (account == null) {
                    return "-1";
                }
                return String.valueOf(Math.max(0, WASHES_FOR_A_FREE_ONE - account.washesTowardsFree));
            }
            default:
                throw new IllegalArgumentException(name);
        }
    }

    private String register(String uid, String email, String phone) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return "0";
            }
        }
        if (accounts.containsKey(uid)) {
            return "0";
        }
        Account account = new Account();
        account.email = email;
        account.phone = phone;
        accounts.put(uid, account);
        if (freeCodeOffered) {
            String code;
            do {
                code = String.format("%06d", random.nextInt(1000000));
            } while (codes.containsKey(code));
            addCode(code, "all", "5.00", "Never").owner = uid;
        }
        return "1";
    }

    private String rewards(String uid) {
        List<String> fields = new ArrayList<>();
        for (WashCode code : codes.values()) {
            if (uid.equals(code.owner) && !code.used) {
                fields.add(code.code);
                fields.add(code.value.setScale(2).toString());
                fields.add(code.type);
                fields.add(code.expiry == null ? "Never"
                        : code.expiry.format(DateTimeFormatter.ofPattern("MMM d yyyy", Locale.US)));
            }
        }
        return String.join(",", fields);
    }

    private String spend(String uid, BigDecimal amount, String device) {
        Account account = accounts.get(uid);
        if (account == null) {
            return "-1";
        }
        boolean automatic = device.startsWith("WASH");
        if (automatic && !tellerReady) {
            return "-12";
        }
        if (amount.signum() == 0) {
            // only the automatic's free wash costs nothing
            if (!automatic || account.washesTowardsFree < WASHES_FOR_A_FREE_ONE) {
                return "0";
            }
            account.washesTowardsFree = 0;
        } else if (amount.signum() < 0 || amount.compareTo(account.balance) > 0) {
            return "0";
        } else {
            account.balance = account.balance.subtract(amount);
            if (automatic) {
                account.washesTowardsFree++;
            }
        }
        account.transactions.add(LocalDate.now() + " " + device + " $" + amount.setScale(2));
        return "1";
    }

    /** 1 or -21 to -24 when the code was used; otherwise the reason it was refused. */
    private String useCode(String entered, String device) {
        WashCode code = codes.get(entered);
        String refusal = refusal(code);
        if (refusal != null) {
            return refusal;
        }
        String type = code.type;
        boolean vending = device.startsWith("VEND");
        String result = "1";
        if (device.equals("WASH0")) {
            if (!type.startsWith("wash") && !type.equals("all")) {
                return "-6";
            }
            if (!tellerReady) {
                return "-12";
            }
            if (type.startsWith("wash")) {
                result = "-2" + type.substring(4);
            }
        } else if (type.equals("bay") && !device.startsWith("BAY")) {
            return "-4";
        } else if (type.equals("vac") && !device.startsWith("VAC")) {
            return "-3";
        } else if (type.equals("vend") && !vending) {
            return "-5";
        } else if (type.equals("pet") && !device.startsWith("PET")) {
            return "-7";
        } else if (type.equals("petv") && !vending) {
            return "-8";
        } else if (type.startsWith("wash")) {
            return "-10";
        } else if (type.equals("all") && vending) {
            return "-6";
        }
        code.used = true;
        Account owner = accounts.get(code.owner);
        if (owner != null) {
            owner.transactions.add(LocalDate.now() + " " + device + " code " + code.code);
        }
        return result;
    }

    /** The automatic's code check, before the QR scan: the code is used later, by wc. */
    private String checkAutomaticCode(String entered) {
        WashCode code = codes.get(entered);
        String refusal = refusal(code);
        if (refusal != null) {
            return refusal;
        }
        return code.type.startsWith("wash") || code.type.equals("all") ? "1" : "-6";
    }

    private static String refusal(WashCode code) {
        if (code == null) {
            return "0";
        }
        if (code.used) {
            return "-2";
        }
        if (code.expiry != null && code.expiry.isBefore(LocalDate.now())) {
            return "-9";
        }
        return null;
    }

    /** The transactions page, and the payment page, which credits the amount it is given. */
    private synchronized String page(String path, Map<String, String> query) {
        Account account = accounts.get(query.getOrDefault("userID", ""));
        if (account == null) {
            return "<html><body>Unknown account</body></html>";
        }
        StringBuilder html = new StringBuilder("<html><body>");
        if (path.endsWith("/default.aspx") && query.containsKey("amount")) {
            BigDecimal amount = new BigDecimal(query.get("amount"));
            account.balance = account.balance.add(amount);
            account.transactions.add(LocalDate.now() + " PayPal $" + amount.setScale(2));
        } else if (path.endsWith("/Transactions.aspx")) {
            for (String transaction : account.transactions) {
                html.append("<p>").append(transaction).append("</p>");
            }
        }
        return html.append("<p>Balance $").append(account.balance.setScale(2)).append("</p></body></html>").toString();
    }
}
