// Server stand-in (not the real payment network): its state, seeded from stubs/server-seed.json, and
// its answer to each call of shared/SERVER-CALLS.md, worked out from that state and the request.
package net.ixralix.mobkiosk.host.server;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Network {
    static class Agent { int id; String name, phone, code, legalType, cin, rc, patent, taxId, cnss; boolean confirmed; }
    /** A point, or a wallet (whose WalletId is its phone). pin is the md5 hex of the PIN. */
    static class Acct {
        int id, agent, region; String pin, code, phone, city, street, house, contact, serial, token, lng, lat,
                rest = "0.00", FName, LName, Passport, Email, Address; Map<String, String> status;
    }
    static class Transfer { int id, point; double Money, Rate; String regDate; }
    /** State 0 checked, 1 done, 90 delayed, -3 failed; delayed stays true once a payment was delayed. */
    static class Payment { long PayId; int point, service, State; double amount; boolean delayed, reported; }
    static class Encash { int id, point; String localId, total; Map<String, String> bills; }
    static class Service { int id; String name, ar, fr, par1; double minAmount, maxAmount; }
    static class App { int version; String apk; }

    List<Agent> agents; List<Acct> points, wallets; List<Service> services; List<Transfer> transfers;
    List<Payment> payments; List<Encash> encashments; Map<String, List<String>> firmware; App app;
    /** Services whose operator answers late: their payments are delayed, then fail at the next monitoring. */
    List<Integer> delayedServices;
    private transient Random random;

    static Network load(String seed) throws IOException {
        try (Reader in = new FileReader(seed, StandardCharsets.UTF_8)) {
            Network n = new Gson().fromJson(in, Network.class);
            n.random = new Random();
            return n;
        }
    }

    synchronized Object answer(String host, String path, Map<String, String> q) throws IOException {
        String m = q.containsKey("Mode") ? q.get("Mode") : q.getOrDefault("mode", "");
        switch (host + path + "?" + m) {
            case "server.example/jsonreg.php?checkAgentReg": return checkAgentReg(q);
            case "server.example/jsonreg.php?confirmAgent": return confirmAgent(q);
            case "server.example/jsonreg.php?regAgent": return regAgent(q);
            case "server.example/jsonreg.php?regPoint": return regPoint(q);
            case "server.example/jsonreg.php?remind": return remind(find(points, q.get("PointId")));
            case "server.example/jsonregw.php?remind": return remind(wallet(q.get("WalletId")));
            case "server.example/jsonregw.php?regWallet": return regWallet(q.getOrDefault("Phone", ""));
            case "server.example/json1st.php?askSMS": return askSMS(find(points, q.get("PointId")));
            case "server.example/json1st.php?auth": return firstLogin(find(points, q.get("PointId")), q.get("pin"));
            case "server.example/json.php?auth": return login(find(points, q.get("PointId")), q);
            case "server.example/jsonw.php?auth": return login(wallet(q.get("Phone")), q);
            case "server.example/ref.php?updateServices":
                return acct(q.get("PointId")) == null ? fail(1, "Point inconnu") : ok("Services", services);
            case "pc.kiosk.example/ref.php?Transfers": return transfers(q);
            case "kiosk.example/jsonreg.php?remind": return remind(byPhone(q.getOrDefault("Phone", "")));
            case "pc.kiosk.example/jsonreg.php?updateGG": return updateGG(q);
            case "pc.mobile-recharge.example/jsonreg.php?getPoint":
            case "pc.mobile-recharge.example/jsonreg.php?updatePoint":
                return profile(find(points, q.get("PointId")), q, "region city street house phone contact", q.get("AgentId"));
            case "api.mobile-wallet.example/jsonregw.php?getWallet":
            case "api.mobile-wallet.example/jsonregw.php?updateWallet":
                return profile(wallet(q.get("WalletId")), q, "FName LName Passport Email Address", q.get("WalletId"));
            case "payments.example/encash.w2b?encash": return encash(q);
            case "api.kiosk.example/monitoring.w2b?mon": return monitoring(q);
            case "update.kiosk.example/updateMobApp.php?": return update(q);
            case "updates.example/fdroid/repo/app-release.apk?":
                return app.apk != null && Files.exists(Path.of(app.apk)) ? Files.readAllBytes(Path.of(app.apk)) : null;
            case "downloads.example/download/ver.php?getVersion":
            case "update.example/download/ver.php?getVersion":
                return String.join(":", firmware.getOrDefault(q.get("device"), List.of()));
            case "server.example/pay.php?check": return check(q);
            case "server.example/pay.php?pay": return pay(q);
        }
        String[] p = path.split("/"); // /download/<device>/<file>?Mode=getFirmware
        if (p.length == 4 && p[1].equals("download") && m.equals("getFirmware")
                && firmware.getOrDefault(p[2], List.of()).contains(p[3])) {
            if (host.equals("downloads.example")) return itl(p[3]);
            if (host.equals("update.example")) return ccTalk(p[3]);
        }
        return null;
    }

    private Object checkAgentReg(Map<String, String> q) {
        Agent a = agent(q.get("AgentId"));
        if (a == null) return fail(1, "Agent inconnu");
        a.code = code();
        sms(a.phone, "Code de confirmation agent " + a.id + ": " + a.code);
        return ok("Description", "Un code de confirmation a été envoyé au " + a.phone);
    }

    private Object confirmAgent(Map<String, String> q) {
        Agent a = agent(q.get("AgentId"));
        if (a == null) return fail(1, "Agent inconnu");
        if (a.code == null || !a.code.equals(q.get("Code"))) return fail(2, "Code de confirmation incorrect");
        a.code = null;
        a.confirmed = true;
        return ok("AgentName", a.name, "Description", "Agent " + a.id + " confirmé");
    }

    private Object regAgent(Map<String, String> q) {
        Agent a = new Agent();
        a.name = q.getOrDefault("FullName", "").trim();
        a.phone = q.getOrDefault("contactPhone", "").trim();
        a.legalType = q.get("legalType");
        a.rc = q.get("RegCom");
        if (a.name.length() < 3) return fail(3, "Le nom est obligatoire");
        if (!a.phone.matches("[+]?[0-9]{10,13}")) return fail(3, "Le numéro de téléphone n'est pas correct");
        if ("1".equals(a.legalType) && (a.rc == null || !a.rc.matches("[0-9]+")))
            return fail(3, "Le numéro de Registre de Commerce est obligatoire");
        a.cin = q.get("CIN"); a.patent = q.get("Patent"); a.taxId = q.get("TaxId"); a.cnss = q.get("CNSS");
        a.id = agents.stream().mapToInt(x -> x.id).max().orElse(9) + 1;
        a.confirmed = true;
        agents.add(a);
        return ok("AgentId", a.id, "Description", "Agent " + a.id + " enregistré");
    }

    /** The Sign is the app's hmacSha256 keyed with the PIN hash it holds: none yet on a new device. */
    private Object regPoint(Map<String, String> q) {
        Agent a = agent(q.get("AgentId"));
        if (a == null) return fail(1, "Agent inconnu");
        if (!a.confirmed) return fail(2, "Agent non confirmé");
        String sign = q.getOrDefault("Sign", "");
        boolean signed = hmac("", "" + a.id).equals(sign);
        for (Acct p : points) signed |= p.agent == a.id && hmac(p.pin, "" + a.id).equals(sign);
        if (!signed) return fail(4, "Signature incorrecte");
        Acct p = new Acct();
        fill(p, q, "region city street house phone contact serial");
        if (p.city == null || p.city.trim().length() < 3) return fail(3, "Le nom de la ville est obligatoire");
        if (p.phone == null || !p.phone.matches("[+]?[0-9]{10,13}")) return fail(3, "Le numéro de téléphone n'est pas correct");
        p.id = points.stream().mapToInt(x -> x.id).max().orElse(24999) + 1;
        p.agent = a.id;
        points.add(p);
        sms(p.phone, "Point " + p.id + " enregistré. Votre code PIN: " + newPin(p));
        return ok("PointId", p.id, "Description", "Point " + p.id + " enregistré");
    }

    private Object regWallet(String phone) {
        if (!phone.matches("0[5-7][0-9]{8}")) return fail(3, "Le numéro de téléphone n'est pas correct");
        if (wallet(phone) != null) return fail(5, "Ce numéro a déjà un wallet");
        Acct w = new Acct();
        w.phone = phone;
        w.id = wallets.stream().mapToInt(x -> x.id).max().orElse(69999) + 1;
        wallets.add(w);
        sms(phone, "Wallet " + w.id + " créé. Votre code PIN: " + newPin(w));
        return ok("Phone", phone, "Description", "Wallet enregistré, le code PIN est envoyé par SMS");
    }

    private Object remind(Acct a) {
        if (a == null) return fail(1, "Compte inconnu");
        sms(a.phone, "Rappel: votre nouveau code PIN: " + newPin(a));
        return ok("Description", "Un nouveau code PIN a été envoyé au " + a.phone + ".");
    }

    private Object askSMS(Acct p) {
        if (p == null) return fail(1, "Point inconnu");
        p.code = code();
        sms(p.phone, "Code de première connexion du point " + p.id + ": " + p.code);
        return ok("Description", "Le code est envoyé par SMS");
    }

    private Object firstLogin(Acct p, String pin) {
        if (p == null) return fail(1, "Point inconnu");
        if (p.code == null || !md5(p.code).equals(pin)) return fail(2, "Code SMS incorrect");
        p.code = null;
        return ok("Description", "Code accepté, entrez votre code PIN");
    }

    private Object login(Acct a, Map<String, String> q) {
        if (a == null) return fail(1, "Compte inconnu");
        if (!a.pin.equals(q.get("pin"))) return fail(3, "Code PIN incorrect");
        if (q.containsKey("Token")) a.token = q.get("Token");
        if (q.containsKey("Longitude")) { a.lng = q.get("Longitude"); a.lat = q.get("Latitude"); }
        return ok("AgentId", a.agent, "AgentName", agentName(a), "PointId", a.id,
                "Phone", a.phone, "Rest", a.rest, "Description", "Bienvenue");
    }

    private Object transfers(Map<String, String> q) {
        Acct p = find(points, q.get("PointId"));
        if (p == null || !("" + p.agent).equals(q.get("AgentId"))) return fail(1, "Point inconnu");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Transfer t : transfers)
            if (t.point == p.id) list.add(map("id", t.id, "Amount", String.format(Locale.ROOT, "%.2f", t.Money * t.Rate),
                    "Rate", t.Rate, "Money", t.Money, "regDate", t.regDate));
        return ok("Transfers", list);
    }

    private Object updateGG(Map<String, String> q) {
        Acct a = acct(q.get("PointId"));
        if (a == null) return fail(1, "Point inconnu");
        if (!a.pin.equals(q.get("pin"))) return fail(3, "Code PIN incorrect");
        if (!q.getOrDefault("new", "").matches("[0-9]{4}")) return fail(3, "Le nouveau code PIN doit avoir 4 chiffres");
        a.pin = md5(q.get("new"));
        return ok("AgentId", a.agent, "AgentName", agentName(a), "PointId", a.id, "Rest", a.rest,
                "Services", services, "Description", "Code PIN modifié");
    }

    /** get* answers the named fields; update* (signed over the id given) stores them. */
    private Object profile(Acct a, Map<String, String> q, String fields, String signed) {
        if (a == null) return fail(1, "Compte inconnu");
        if (!a.pin.equals(q.get("pin"))) return fail(3, "Code PIN incorrect");
        Map<String, Object> out = ok();
        if (q.get("Mode").startsWith("get")) {
            for (String f : fields.split(" ")) out.put(f, field(a, f));
            return out;
        }
        if (points.contains(a) && !("" + a.agent).equals(signed)) return fail(1, "Agent inconnu");
        if (!hmac(a.pin, signed).equals(q.get("Sign"))) return fail(4, "Signature incorrecte");
        fill(a, q, fields + " serial");
        out.put("Description", "Profil mis à jour");
        return out;
    }

    private Object encash(Map<String, String> q) {
        Acct p = find(points, q.get("PointId"));
        if (p == null || !("" + p.agent).equals(q.get("AgentId"))) return fail(1, "Point inconnu");
        Encash e = new Encash();
        e.id = encashments.size() + 1;
        e.point = p.id;
        e.localId = q.get("Id");
        e.total = q.get("Total");
        e.bills = new LinkedHashMap<>();
        q.forEach((k, v) -> { if (k.startsWith("Bills[")) e.bills.put(k.substring(6, k.indexOf(']')), v); });
        encashments.add(e);
        return ok("id", e.id, "Description", "Encaissement " + e.id + " reçu: " + e.total);
    }

    /** Row 28, IndexForm's check: a known point and PIN, a service, a mobile number and an amount in its limits. */
    private Object check(Map<String, String> q) {
        Acct p = acct(q.get("PointId"));
        if (p == null || !p.pin.equals(q.get("pin"))) return payFail("Point inconnu ou code PIN incorrect");
        Service s = null;
        for (Service each : services) if (("" + each.id).equals(q.get("Service"))) s = each;
        if (s == null) return payFail("Service inconnu");
        if (!q.getOrDefault("Par1", "").matches("0[5-7][0-9]{8}")) return payFail("Numéro inconnu: " + q.get("Par1"));
        double amount = amount(q);
        if (amount < s.minAmount || amount > s.maxAmount)
            return payFail("Montant hors limites (" + s.minAmount + " - " + s.maxAmount + ")");
        Payment pay = new Payment();
        pay.PayId = 500000 + payments.size();
        pay.point = p.id;
        pay.service = s.id;
        pay.amount = amount;
        payments.add(pay);
        return map("ResultCode", 0, "PayId", pay.PayId, "Description", "Abonné " + q.get("Par1") + " vérifié");
    }

    /** Row 28, IndexForm's pay: takes a checked payment's amount from the balance; 90 when its operator is late. */
    private Object pay(Map<String, String> q) {
        Acct p = acct(q.get("PointId"));
        if (p == null || !p.pin.equals(q.get("pin"))) return payFail("Point inconnu ou code PIN incorrect");
        Payment pay = null;
        for (Payment each : payments) if (("" + each.PayId).equals(q.get("PayId")) && each.point == p.id) pay = each;
        if (pay == null || pay.State != 0) return payFail("Paiement inconnu");
        double rest = Double.parseDouble(p.rest);
        if (pay.amount > rest) return payFail("Solde insuffisant");
        p.rest = String.format(Locale.ROOT, "%.2f", rest - pay.amount);
        pay.delayed = delayedServices.contains(pay.service);
        pay.State = pay.delayed ? 90 : 1;
        return map("ResultCode", pay.State == 1 ? 0 : 90, "Fee", Math.round(pay.amount * 6) / 100.0, "Rest", p.rest,
                "Description", pay.delayed ? "Recharge en attente de l'opérateur" : "Recharge acceptée: " + pay.amount + " DH");
    }

    private static Map<String, Object> payFail(String description) {
        return map("ResultCode", 1, "Description", description);
    }

    private static double amount(Map<String, String> q) {
        String a = q.getOrDefault("Amount", "");
        return a.matches("[0-9]+(\\.[0-9]+)?") ? Double.parseDouble(a) : -1;
    }

    private Object monitoring(Map<String, String> q) {
        Acct p = acct(q.get("data[PointId]"));
        if (p == null) return fail(1, "Point inconnu");
        p.status = new LinkedHashMap<>();
        q.forEach((k, v) -> { if (k.startsWith("data[")) p.status.put(k.substring(5, k.length() - 1), v); });
        List<String> failed = new ArrayList<>();
        for (Payment pay : payments)
            if (pay.point == p.id && pay.State == 90) { // the late operator refuses: the point gets it back
                pay.State = -3;
                p.rest = String.format(Locale.ROOT, "%.2f", Double.parseDouble(p.rest) + pay.amount);
            }
        for (Payment pay : payments)
            if (pay.point == p.id && pay.delayed && pay.State == -3 && !pay.reported) {
                failed.add("" + pay.PayId);
                pay.reported = true;
            }
        return ok("Description", "OK", "Delay2Fail", String.join(":", failed));
    }

    private Object update(Map<String, String> q) throws IOException {
        if (acct(q.get("PointId")) == null) return map("ResultCode", 1, "Description", "Point inconnu");
        String sum = app.apk != null && Files.exists(Path.of(app.apk))
                ? hex(digest("MD5", Files.readAllBytes(Path.of(app.apk)))).toUpperCase() : "";
        int ver = q.getOrDefault("ver", "0").matches("[0-9]+") ? Integer.parseInt(q.get("ver")) : 0;
        return map("ResultCode", 0, "Update", ver < app.version ? 1 : 0, "Version", app.version,
                "CheckSum", sum, "Description", ver < app.version ? "Version " + app.version + " disponible" : "À jour");
    }

    // ---- state helpers

    private String agentName(Acct a) {
        Agent agent = agent("" + a.agent);
        return agent == null ? "" : agent.name;
    }

    private Agent agent(String id) {
        for (Agent a : agents) if (("" + a.id).equals(id)) return a;
        return null;
    }

    private static Acct find(List<Acct> in, String id) {
        for (Acct a : in) if (("" + a.id).equals(id)) return a;
        return null;
    }

    private Acct acct(String id) {
        Acct a = find(points, id);
        return a != null ? a : find(wallets, id);
    }

    private Acct wallet(String phone) {
        for (Acct w : wallets) if (w.phone.equals(phone)) return w;
        return null;
    }

    private Acct byPhone(String phone) {
        for (Acct p : points) if (phone.equals(p.phone)) return p;
        return wallet(phone);
    }

    private String code() {
        return String.format("%04d", random.nextInt(10000));
    }

    private String newPin(Acct a) {
        String pin = code();
        a.pin = md5(pin);
        return pin;
    }

    /** Every SMS the server would send goes to its log (stdout, see Server). */
    private static void sms(String phone, String text) {
        System.out.println("SMS to " + phone + ": " + text);
    }

    private static Object field(Acct a, String name) {
        try {
            return Acct.class.getDeclaredField(name).get(a);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    private static void fill(Acct a, Map<String, String> q, String fields) {
        try {
            for (String f : fields.split(" ")) {
                java.lang.reflect.Field field = Acct.class.getDeclaredField(f);
                String v = q.getOrDefault(f, "");
                field.set(a, field.getType() == int.class ? (Object) (v.matches("[0-9]+") ? Integer.parseInt(v) : 0) : v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fields, e);
        }
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("ResCode", 0);
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(int code, String description) {
        return map("ResCode", code, "Description", description);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String md5(String s) {
        return hex(digest("MD5", s.getBytes(StandardCharsets.UTF_8)));
    }

    /** HmacSHA256 in lower-case hex; like the app's, an empty key gives "" (the JDK refuses it). */
    static String hmac(String key, String value) {
        if (key == null || key.isEmpty()) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- firmware files, made from their name (no binaries kept)

    /** An ITL image as BillValidatorUpdate reads it: a 128-byte header ("ITL", loader start byte at 6,
     *  RAM size at 7..10, XOR of the RAM image at 16, code size at 17..20, no baud rate at 68..71: the
     *  updater's 38400), then the RAM image and one 4096-byte block of code. */
    static byte[] itl(String name) {
        int ram = 300;
        byte[] f = new byte[128 + ram + 4096];
        System.arraycopy("ITL".getBytes(StandardCharsets.US_ASCII), 0, f, 0, 3);
        f[6] = 0x55;
        f[9] = (byte) (ram >> 8);
        f[10] = (byte) ram;
        f[19] = 0x10;
        for (int i = 128; i < f.length; i++) f[i] = (byte) (i * 7);
        for (int i = 128; i < 128 + ram; i++) f[16] ^= f[i];
        return f;
    }

    /** A ccTalk firmware text as CoinAcceptor.flashFirmware reads it. */
    static String ccTalk(String name) {
        Random r = new Random(name.hashCode());
        StringBuilder s = new StringBuilder("[Source]\r\nFile=" + name + "\r\nBlocks=2\r\n[CompBlock]\r\nLength=4\r\nData=");
        s.append(r.nextInt(256)).append(',').append(r.nextInt(256)).append(",1,0\r\n");
        for (int b = 0; b < 2; b++) {
            int[] data = r.ints(16, 0, 256).toArray();
            s.append(String.format("[Block%04d]\r\nAddress=%d\r\nLength=16\r\nChecksum=%d\r\nData=", b, b * 16,
                    java.util.Arrays.stream(data).sum() & 0xFF));
            for (int i = 0; i < 16; i++) s.append(data[i]).append(i < 15 ? "," : "\r\n");
        }
        return s.toString();
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
