package com.galsario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's cloud API server (the fulong requests), a sign-in service that can't
 * be had. It is an HTTPS server on 127.0.0.1 (the JDK's HttpsServer) with a self-signed
 * certificate for localhost and 127.0.0.1 made by the JDK's keytool, and answers verify,
 * features, servers.xml, getpolicy, relaysrc, src, service/TOKEN, group/ID.xml, rmsrs/UID,
 * activate and initpassword under /api/ from the accounts, computers, groups, shared sessions and
 * activation codes that a run gives it. features is the licence check: its reply never holds a
 * classroom feature. A computer's meeting state is the run's: none (null), supported and not
 * running (0) or running (1).
 */
public class CloudServer {

    public static final String STORE_PASSWORD = "changeit";

    public static class Contact {
        public String kind, addr, key, name = "eth0";
        public int port;
        public boolean useApiAddr;
    }

    public static class Computer {
        public final String id, uuid, name;
        public int os = 5;
        public String status = "up", srsKey;
        public Integer meeting;
        public final List<Contact> contacts = new ArrayList<>();

        public Computer(String id, String uuid, String name) {
            this.id = id;
            this.uuid = uuid;
            this.name = name;
        }

        public Contact contact(String kind, String addr, int port, String key) {
            Contact c = new Contact();
            c.kind = kind;
            c.addr = addr;
            c.port = port;
            c.key = key;
            contacts.add(c);
            return c;
        }
    }

    public static class Group {
        public final String id, uuid, name;
        public final List<Computer> members = new ArrayList<>();

        public Group(String id, String uuid, String name) {
            this.id = id;
            this.uuid = uuid;
            this.name = name;
        }
    }

    public static class Account {
        /** password null: only the one-time password is set. activationCode set: devices must be activated. */
        public String password, oneTimePassword, activationCode, scUuid = "0A1B";
        public boolean disabled;
        public int updatePolicy, savePassword = 1, frameRate, sessionIdle;
        public final Set<String> devices = new HashSet<>();
        public final Map<String, String> macs = new ConcurrentHashMap<>();
        public final List<Computer> computers = new ArrayList<>(), shared = new ArrayList<>();
        public final List<Group> groups = new ArrayList<>();
    }

    public static class Session {
        public final String token, credential, host;
        public final Computer computer;
        public boolean open = true;

        public Session(String token, String credential, String host, Computer computer) {
            this.token = token;
            this.credential = credential;
            this.host = host;
            this.computer = computer;
        }
    }

    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public CloudServer() throws Exception {
        this(keyStore());
    }

    public CloudServer(File store) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public Account account(String email, String password) {
        Account a = new Account();
        a.password = password;
        accounts.put(email.toLowerCase(), a);
        return a;
    }

    /** The address as the app's address fields take it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The keystore that the servers of this run share, a trust store for the client too; named in
     * a system property so that every class loader of the run finds the same one.
     */
    public static synchronized File keyStore() throws Exception {
        if (System.getProperty("cloud.keystore") == null)
            System.setProperty("cloud.keystore", newKeyStore().getPath());
        return new File(System.getProperty("cloud.keystore"));
    }

    public static File newKeyStore() throws Exception {
        File f = File.createTempFile("cloud", ".p12");
        f.delete();
        f.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "cloud", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost,ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
                "-keystore", f.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        p.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (p.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        return f;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/api/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Map<String, String> f = form(body);
        String method = ex.getRequestMethod();
        int status = 200;
        String xml;
        synchronized (this) {
            if (path.equals("verify") && method.equals("POST")) {
                Account a = accounts.get(lower(f.get("email")));
                String pw = f.get("password");
                boolean otp = a != null && a.oneTimePassword != null && a.oneTimePassword.equals(pw);
                if (a == null) {
                    status = 404;
                    xml = errors("No account for this email");
                } else if (a.disabled) {
                    status = 403;
                    xml = errors("This account is disabled");
                } else if (!otp && (a.password == null || !a.password.equals(pw))) {
                    status = 401;
                    xml = errors("Wrong password");
                } else {
                    String flags = "<flags>" + (otp ? "<flag>ONE_TIME_PASSWORD</flag>" : "")
                            + (a.activationCode != null ? "<flag>DA_FLOW_201305</flag>" : "") + "</flags>";
                    if (a.activationCode != null && !a.devices.contains(f.get("dev_uuid"))) {
                        status = 423;
                        xml = "<errors><error>This device is not activated</error>" + flags + "</errors>";
                    } else {
                        xml = "<user activated=\"yes\"" + attr("sc_uuid", a.scUuid) + ">" + flags + "</user>";
                    }
                }
            } else if (path.equals("activate") && method.equals("PUT")) {
                Account a = accounts.get(lower(tag(body, "username").replace("&amp;", "&")));
                if (a == null) {
                    status = 404;
                    xml = errors("No account for this email");
                } else if (a.disabled) {
                    status = 403;
                    xml = errors("This account is disabled");
                } else if (a.activationCode == null || !sha1Hex(a.activationCode).equalsIgnoreCase(tag(body, "tokenhash"))) {
                    status = 401;
                    xml = errors("Invalid activation code");
                } else {
                    a.devices.add(URLDecoder.decode(tag(body, "dev_uuid"), "UTF-8"));
                    // 200: the account still has to set its password; 202: activated, nothing more
                    status = a.password == null ? 200 : 202;
                    xml = "<activate/>";
                }
            } else if (path.equals("initpassword") && method.equals("POST")) {
                Account a = accounts.get(lower(f.get("email")));
                if (a == null) {
                    status = 404;
                    xml = errors("No account for this email");
                } else if (a.oneTimePassword == null || !sha1Hex(a.oneTimePassword).equalsIgnoreCase(f.get("tokenhash"))) {
                    status = 401;
                    xml = errors("Invalid one-time password");
                } else {
                    String v1 = f.get("passwordv1");
                    a.password = v1 != null ? URLDecoder.decode(v1, "UTF-8") : f.get("password");
                    a.oneTimePassword = null;
                    if (a.activationCode != null && !a.devices.contains(f.get("dev_uuid"))) {
                        status = 423;
                        xml = errors("This device is not activated");
                    } else {
                        xml = "<user activated=\"yes\"/>";
                    }
                }
            } else {
                Account a = signedIn(ex.getRequestHeaders().getFirst("Authorization"));
                Matcher m;
                if (a == null) {
                    status = 401;
                    xml = errors("Wrong email or password");
                } else if (path.equals("features")) {
                    xml = "<features></features>";
                } else if (path.equals("getpolicy")) {
                    xml = "<policy version=\"1.3\" name=\"default\"><security" + attr("save_password", a.savePassword)
                            + "/><setting" + attr("framerate", a.frameRate) + attr("session_idle", a.sessionIdle) + "/></policy>";
                } else if (path.equals("servers.xml")) {
                    StringBuilder sb = new StringBuilder("<streamers><options" + attr("update_policy", a.updatePolicy) + "/><servers>");
                    for (Computer c : a.computers)
                        sb.append(server(c.id, c.uuid, c.name, c.os, c.status, c.srsKey, c.meeting, c.contacts));
                    sb.append("</servers><groups>");
                    for (Group g : a.groups)
                        sb.append("<group").append(attr("id", g.id)).append(attr("uuid", g.uuid)).append(attr("name", g.name)).append("/>");
                    sb.append("</groups><shared>");
                    for (Computer c : a.shared)
                        sb.append(server(c.id, c.uuid, c.name, c.os, c.status, c.srsKey, c.meeting, c.contacts));
                    xml = sb.append("</shared></streamers>").toString();
                } else if ((m = Pattern.compile("group/(.+)\\.xml").matcher(path)).matches() && find(a.groups, m.group(1)) != null) {
                    Group g = find(a.groups, m.group(1));
                    List<Contact> contacts = new ArrayList<>();
                    for (Computer c : g.members)
                        contacts.addAll(c.contacts);
                    xml = server(g.id, g.uuid, g.name, 5, "up", null, null, contacts);
                } else if (path.equals("relaysrc") && computer(a, q.get("id")) != null) {
                    StringBuilder sb = new StringBuilder("<relays>");
                    for (Contact c : computer(a, q.get("id")).contacts)
                        if (c.kind.equals("RELAY"))
                            sb.append("<relay").append(attr("ip_addr", c.addr)).append(attr("port", c.port))
                                    .append(attr("src_key", c.key)).append(c.useApiAddr ? " useapiaddr=\"1\"" : "").append("/>");
                    xml = sb.append("</relays>").toString();
                } else if (path.equals("src") && method.equals("POST")) {
                    a.macs.put(f.get("uuid"), String.valueOf(f.get("macaddr")));
                    xml = "<src" + attr("uuid", f.get("uuid")) + "/>";
                } else if (path.startsWith("service/")) {
                    Session s = sessions.get(path.substring(8));
                    if (s == null || !s.open) {
                        status = 409;
                        xml = errors("No open session has this code");
                    } else {
                        Computer c = s.computer;
                        xml = "<service" + attr("token", s.token) + "><info" + attr("credential", s.credential) + attr("host", s.host)
                                + "/>" + server(c.id, c.uuid, c.name, c.os, c.status, c.srsKey, c.meeting, c.contacts) + "</service>";
                    }
                } else if (path.startsWith("rmsrs/") && method.equals("DELETE") && computer(a, path.substring(6)) != null) {
                    a.computers.remove(computer(a, path.substring(6)));
                    xml = "<rmsrs" + attr("uuid", path.substring(6)) + "/>";
                } else {
                    status = 404;
                    xml = errors("Not found");
                }
            }
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Account signedIn(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return null;
        String[] user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account a = accounts.get(user[0].toLowerCase());
        return a != null && !a.disabled && user.length == 2
                && (user[1].equals(a.password) || user[1].equals(a.oneTimePassword)) ? a : null;
    }

    private static Computer computer(Account a, String uuid) {
        for (Computer c : a.computers)
            if (c.uuid.equals(uuid))
                return c;
        return null;
    }

    private static Group find(List<Group> groups, String id) {
        for (Group g : groups)
            if (g.id.equals(id))
                return g;
        return null;
    }

    private static String server(String id, String uuid, String name, int os, String status, String srsKey, Integer meeting,
            List<Contact> contacts) {
        StringBuilder sb = new StringBuilder("<server").append(attr("id", id)).append(attr("uuid", uuid)).append(attr("name", name))
                .append(attr("os", os)).append(attr("status", status)).append(" force_auth=\"0\" max_encryption=\"0\" latestheartbeat=\"0\"")
                .append(srsKey != null ? attr("srskey", srsKey) : "").append(meeting != null ? attr("meeting", meeting) : "")
                .append("><contacts>");
        for (Contact c : contacts)
            sb.append("<contact").append(attr("kind", c.kind)).append(attr("addr", c.addr)).append(attr("port", c.port))
                    .append(attr("name", c.name)).append(c.key != null ? attr("key", c.key) : "")
                    .append(c.useApiAddr ? " useapiaddr=\"1\"" : "").append("/>");
        return sb.append("</contacts></server>").toString();
    }

    private static String errors(String message) {
        return "<errors><error>" + esc(message) + "</error></errors>";
    }

    private static String attr(String name, Object value) {
        return " " + name + "=\"" + esc(String.valueOf(value)) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s != null && !s.startsWith("<"))
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    map.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return map;
    }

    private static String sha1Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
