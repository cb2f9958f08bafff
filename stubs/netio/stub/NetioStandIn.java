package netio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN, not the product: a small replacement for the NETIO-230 and NETIO-4 power strips that
 * the app controls, devices we cannot have here. It answers the requests that the app's own
 * communicators send (kshell.cgi for the NETIO-230; /xml and /push for the NETIO-4, over HTTP
 * and HTTPS with a self-signed certificate made by keytool when it starts) and keeps real state:
 * four outlets, credentials, sessions, timers, schedules, watchdogs and push messages. Every reply
 * is computed from the request and that state. It listens on 127.0.0.1 only.
 *
 * Started alone: java stubs/netio/stub/NetioStandIn.java --kind netio4 --port 8080
 * (options: --kind netio230|netio4, --port, --https-port, --user, --password, --https-only,
 * --reset-ms, --poll-ms). Tests start it in-process with {@link #start(Settings)}.
 */
public final class NetioStandIn implements AutoCloseable {

    public enum Kind { NETIO230, NETIO4 }

    /** What the caller or the command line sets; a port of 0 takes a free one. */
    public static final class Settings {
        public Kind kind = Kind.NETIO230;
        public int port;
        public int httpsPort;
        public String user = "admin";
        public String password = "admin";
        public boolean httpsOnly;
        public long resetMillis = 3000;
        public long pollMillis = 2000;
    }

    /** One outlet; the NETIO-230 timer fields and the NETIO-4 schedule fields sit side by side. */
    public static final class Outlet {
        public String name;
        public boolean on;
        public boolean resetting;
        public int load;
        public boolean timerMode;
        public char timerKind;
        public String onTime;
        public String offTime;
        public String days;
        public int schedule;
        public boolean scheduleEnabled;
        public boolean watchdog;
        public String watchdogIp;
        public int interval;
        public int timeout;

        Outlet(String name, boolean on, int load) {
            this.name = name;
            this.on = on;
            this.load = load;
        }

        int consumption() {
            return on && !resetting ? load : 0;
        }
    }

    /** A schedule of the NETIO-4: active while the time of day lies in [from, to). */
    public static final class Schedule {
        public final int id;
        public String name;
        public LocalTime from;
        public LocalTime to;
        private boolean announced;

        Schedule(int id, String name, LocalTime from, LocalTime to) {
            this.id = id;
            this.name = name;
            this.from = from;
            this.to = to;
            announced = active();
        }

        boolean active() {
            LocalTime now = LocalTime.now();
            return !now.isBefore(from) && (now.isBefore(to) || to.equals(LocalTime.MAX));
        }
    }

    private static final class Session {
        final String hash = hex(8);
        boolean loggedIn;
        long pushBaseline = -1;
    }

    private static final class Message {
        final long id;
        final String body;

        Message(long id, String body) {
            this.id = id;
            this.body = body;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Settings settings;
    private final Outlet[] outlets = new Outlet[4];
    private final List<Schedule> schedules = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private HttpServer http;
    private HttpsServer https;
    private Certificate certificate;

    private NetioStandIn(Settings settings) {
        this.settings = settings;
        outlets[0] = new Outlet("Lamp", true, 12);
        outlets[1] = new Outlet("Router", true, 8);
        outlets[2] = new Outlet("Heater", false, 1500);
        outlets[3] = new Outlet("Fan", false, 40);
        timer(outlets[0], false, 'd', "2026/01/01,08:00:00", "2026/01/01,17:00:00", "1111111");
        timer(outlets[1], false, 'o', "2026/12/24,18:00:00", "2026/12/26,08:00:00", "0000000");
        timer(outlets[2], true, 'w', "2026/01/01,06:00:00", "2026/01/01,07:30:00", "1111100");
        timer(outlets[3], false, 'E', "2026/01/01,00:00:00", "2026/01/01,00:00:00", "0000000");
        watchdog(outlets[0], false, "0.0.0.0", 10, 5);
        watchdog(outlets[1], true, "192.168.1.1", 30, 10);
        watchdog(outlets[2], false, "0.0.0.0", 10, 5);
        watchdog(outlets[3], false, "10.0.0.7", 60, 20);
        schedules.add(new Schedule(1, "All day", LocalTime.MIN, LocalTime.MAX));
        schedules.add(new Schedule(2, "Never", LocalTime.MIN, LocalTime.MIN));
        outlets[0].schedule = 1;
        outlets[1].schedule = 2;
        outlets[2].schedule = 1;
        outlets[2].scheduleEnabled = true;
        outlets[3].schedule = 2;
    }

    private static void timer(Outlet o, boolean timerMode, char kind, String on, String off, String days) {
        o.timerMode = timerMode;
        o.timerKind = kind;
        o.onTime = on;
        o.offTime = off;
        o.days = days;
    }

    private static void watchdog(Outlet o, boolean enabled, String ip, int interval, int timeout) {
        o.watchdog = enabled;
        o.watchdogIp = ip;
        o.interval = interval;
        o.timeout = timeout;
    }

    public static NetioStandIn start(Settings settings) throws Exception {
        NetioStandIn device = new NetioStandIn(settings);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        device.http = HttpServer.create(new InetSocketAddress(loopback, settings.port), 0);
        device.serve(device.http, settings.kind == Kind.NETIO4 && settings.httpsOnly);
        if (settings.kind == Kind.NETIO4) {
            device.https = HttpsServer.create(new InetSocketAddress(loopback, settings.httpsPort), 0);
            device.https.setHttpsConfigurator(new HttpsConfigurator(device.selfSignedContext()));
            device.serve(device.https, false);
        }
        return device;
    }

    private void serve(HttpServer server, boolean moved) {
        if (settings.kind == Kind.NETIO230) {
            server.createContext("/cgi/kshell.cgi", exchange -> reply(exchange, "text/html", kshell(exchange)));
        } else {
            server.createContext("/xml", exchange -> reply(exchange, "text/xml",
                    moved ? movedToHttps() : xml(body(exchange))));
            server.createContext("/push", exchange -> reply(exchange, "text/xml",
                    moved ? movedToHttps() : push(body(exchange))));
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The certificate that the HTTPS port presents. */
    public Certificate certificate() {
        return certificate;
    }

    /** The outlet numbered from 1, as the device numbers them; read it under the device's lock. */
    public synchronized Outlet outlet(int number) {
        return outlets[number - 1];
    }

    /** The device's own switch, as if pressed on the strip: a change from no session. */
    public synchronized void press(int number, boolean on) {
        outlets[number - 1].on = on;
        stateChanged();
    }

    /** The schedule with the given id; read or rename it under the device's lock. */
    public synchronized Schedule schedule(int id) {
        for (Schedule s : schedules) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /** The device drops every login, as when they time out; the sessions stay open. */
    public synchronized void expireLogins() {
        for (Session s : sessions.values()) {
            s.loggedIn = false;
        }
    }

    public synchronized int openSessions() {
        return sessions.size();
    }

    @Override
    public void close() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
        timers.shutdownNow();
    }

    // ---------------------------------------------------------------- NETIO-230: kshell.cgi

    private synchronized String kshell(HttpExchange exchange) {
        Map<String, String[]> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String[] words = pair.substring(eq + 1).split("\\+");
                for (int i = 0; i < words.length; i++) {
                    words[i] = URLDecoder.decode(words[i], StandardCharsets.UTF_8);
                }
                query.put(pair.substring(0, eq), words);
            }
        }
        String[] session = query.get("session");
        if (session == null || session[0].equals("0")) {
            return html("500 INVALID VALUE");
        }
        if (session[0].equals("init")) {
            String ssid = String.valueOf(1000 + RANDOM.nextInt(900000));
            Session s = new Session();
            sessions.put(ssid, s);
            return html("250 hash=" + s.hash + "\nssid=" + ssid);
        }
        Session s = session.length > 1 ? sessions.get(session[1]) : null;
        if (!session[0].equals("ssid") || s == null) {
            return html("509 INVALID SESSION ID");
        }
        String[] cmd = query.getOrDefault("cmd", new String[] {""});
        if (cmd[0].equals("quit")) {
            sessions.remove(session[1]);
            return html("110 BYE");
        }
        if (cmd[0].equals("clogin") && cmd.length == 3) {
            s.loggedIn = cmd[1].equals(settings.user)
                    && cmd[2].equalsIgnoreCase(md5(settings.user + settings.password + s.hash));
            return html(s.loggedIn ? "250 OK" : "503 INVALID LOGIN");
        }
        if (!s.loggedIn) {
            return html("505 NOT AUTHORIZED");
        }
        if (cmd.length == 2 && cmd[0].equals("port") && cmd[1].equals("elist")) {
            return html("250 " + portList());
        }
        if (cmd.length == 4 && cmd[0].equals("port") && cmd[1].equals("wd")) {
            Outlet o = outletOf(cmd[2]);
            if (o == null || !(cmd[3].equals("enable") || cmd[3].equals("disable"))) {
                return html("501 INVALID PARAMETR");
            }
            o.watchdog = cmd[3].equals("enable");
            return html("250 OK");
        }
        if (cmd.length == 3 && cmd[0].equals("port")) {
            Outlet o = outletOf(cmd[1]);
            if (o == null) {
                return html("501 INVALID PARAMETR");
            }
            switch (cmd[2]) {
                case "timer":
                case "manual":
                    o.timerMode = cmd[2].equals("timer");
                    return html("250 OK");
                case "0":
                case "1":
                case "i":
                    if (o.timerMode) {
                        return html("510 NOT IN MANUAL MODE");
                    }
                    if (cmd[2].equals("i")) {
                        interrupt(o);
                    } else {
                        o.on = cmd[2].equals("1");
                        stateChanged();
                    }
                    return html("250 OK");
                default:
                    return html("501 INVALID PARAMETR");
            }
        }
        return html("502 UNKNOWN COMMAND");
    }

    private Outlet outletOf(String number) {
        try {
            int n = Integer.parseInt(number);
            return n >= 1 && n <= 4 ? outlets[n - 1] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Fields per port: "name" STATE WD IP MODE INTERVAL TIMEOUT TMODE ON OFF DAYS. */
    private String portList() {
        StringBuilder list = new StringBuilder();
        for (Outlet o : outlets) {
            list.append('"').append(o.name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\" ")
                    .append(o.resetting ? "i" : o.on ? "1" : "0").append(' ')
                    .append(o.watchdog ? 'Y' : 'N').append(' ').append(o.watchdogIp).append(' ')
                    .append(o.timerMode ? "timer" : "manual").append(' ')
                    .append(o.interval).append(' ').append(o.timeout).append(' ')
                    .append(o.timerKind).append(' ').append(o.onTime).append(' ').append(o.offTime)
                    .append(' ').append(o.days);
        }
        return list.toString();
    }

    private static String html(String text) {
        return "<html>" + text + "</html>";
    }

    // ---------------------------------------------------------------- NETIO-4: /xml

    private synchronized String xml(String body) {
        Element request = parse(body);
        if (request == null || !request.getTagName().equals("request")) {
            return result("", error(10000, "fatal", "Not a request."));
        }
        if (child(request, "ping") != null) {
            return result("", error(0, "fatal", null));
        }
        Element session = child(request, "session");
        if (session != null && session.getAttribute("action").equals("login")) {
            Element credentials = child(session, "credentials");
            if (credentials == null || !settings.user.equals(text(credentials, "username"))
                    || !settings.password.equals(text(credentials, "password"))) {
                return result("", error(1004, "fatal", "Bad username or password."));
            }
            String id = hex(16);
            Session s = new Session();
            s.loggedIn = true;
            sessions.put(id, s);
            return result("<sessionID>" + id + "</sessionID>", ok());
        }
        String id = request.getAttribute("sessionID");
        if (!sessions.containsKey(id) || !sessions.get(id).loggedIn) {
            return result("", error(1000, "fatal", "Not authorized."));
        }
        if (session != null && session.getAttribute("action").equals("logout")) {
            sessions.remove(id);
            return result("", ok());
        }
        Element device = child(request, "device");
        String action = device == null ? "" : device.getAttribute("action");
        if (action.equals("get")) {
            return result(digitalOutputs() + variables(), ok());
        }
        if (action.equals("doAction")) {
            return result("", doAction(device));
        }
        if (action.equals("set")) {
            return result("", set(device));
        }
        Element schedule = child(request, "schedule");
        if (schedule != null && schedule.getAttribute("action").equals("get")) {
            StringBuilder list = new StringBuilder();
            for (Schedule s : schedules) {
                list.append("<schedule id=\"").append(s.id).append("\" active=\"").append(s.active())
                        .append("\"><name>").append(escape(s.name)).append("</name></schedule>");
            }
            return result(list.toString(), ok());
        }
        return result("", error(626, "fatal", "Unknown request."));
    }

    private String doAction(Element device) {
        List<Outlet> targets = new ArrayList<>();
        String value = null;
        NodeList params = device.getElementsByTagName("param");
        for (int i = 0; i < params.getLength(); i++) {
            Element param = (Element) params.item(i);
            if (param.getAttribute("name").equals("value")) {
                value = param.getTextContent().trim();
            } else if (param.getAttribute("name").equals("output")) {
                NodeList values = param.getElementsByTagName("value");
                if (values.getLength() == 0) {
                    targets.add(outletOf(param.getTextContent().trim()));
                }
                for (int v = 0; v < values.getLength(); v++) {
                    targets.add(outletOf(values.item(v).getTextContent().trim()));
                }
            }
        }
        if (targets.isEmpty() || targets.contains(null)) {
            return error(626, "fatal", "Invalid output.");
        }
        String name = device.getAttribute("actionName");
        if (name.equals("ResetOut")) {
            for (Outlet o : targets) {
                interrupt(o);
            }
            return ok();
        }
        if (name.equals("SetOut") && ("0".equals(value) || "1".equals(value))) {
            for (Outlet o : targets) {
                o.on = value.equals("1");
            }
            stateChanged();
            return ok();
        }
        return error(626, "fatal", "Invalid action.");
    }

    private String set(Element device) {
        NodeList dos = device.getElementsByTagName("do");
        for (int i = 0; i < dos.getLength(); i++) {
            Element d = (Element) dos.item(i);
            Outlet o = outletOf(d.getAttribute("id"));
            if (o == null) {
                return error(626, "fatal", "Invalid output.");
            }
            Element schedule = child(d, "schedule");
            if (schedule != null) {
                o.scheduleEnabled = schedule.getAttribute("enabled").equals("true");
            }
            Element watchdog = child(d, "watchdog");
            if (watchdog != null) {
                o.watchdog = watchdog.getAttribute("enabled").equals("true");
            }
        }
        addMessage("<category>device/update/do</category>");
        return ok();
    }

    private String digitalOutputs() {
        StringBuilder list = new StringBuilder("<digitalOutputs>");
        for (int i = 0; i < 4; i++) {
            Outlet o = outlets[i];
            list.append("<do id=\"").append(i + 1).append("\"><description>").append(escape(o.name))
                    .append("</description><schedule enabled=\"").append(o.scheduleEnabled)
                    .append("\" id=\"").append(o.schedule).append("\"/><watchdog enabled=\"")
                    .append(o.watchdog).append("\"><ping><address>").append(o.watchdogIp)
                    .append("</address><interval>").append(o.interval).append("</interval><timeout>")
                    .append(o.timeout).append("</timeout></ping></watchdog></do>");
        }
        return list.append("</digitalOutputs>").toString();
    }

    private String variables() {
        return "<variables>" + outputVars() + "</variables>";
    }

    private String outputVars() {
        StringBuilder vars = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            Outlet o = outlets[i];
            vars.append("<var key=\"output").append(i + 1).append("_state\">")
                    .append(o.resetting ? "resetting" : o.on ? "on" : "off").append("</var><var key=\"output")
                    .append(i + 1).append("_consumption\">").append(o.consumption()).append("</var>");
        }
        return vars.toString();
    }

    private static String result(String content, String error) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>" + content + error
                + "</result></response>";
    }

    private static String ok() {
        return error(0, "info", null);
    }

    private static String error(int code, String severity, String message) {
        return "<error code=\"" + code + "\" severity=\"" + severity + "\">"
                + (message == null ? "" : "<message>" + escape(message) + "</message>") + "</error>";
    }

    private static String movedToHttps() {
        return "<html><body>Web interface moved to HTTPS</body></html>";
    }

    // ---------------------------------------------------------------- NETIO-4: /push

    private String push(String body) {
        Element push = parse(body);
        String id = push == null ? "" : push.getAttribute("sessionId");
        Message message;
        synchronized (this) {
            Session s = sessions.get(id);
            if (s == null) {
                return "<push>" + error(1000, "fatal", "Not authorized.") + "</push>";
            }
            if (push.getAttribute("action").equals("connect")) {
                s.pushBaseline = lastMessageId();
                return "<push subscription=\"" + hex(4) + "\">" + ok() + "</push>";
            }
            long after = Math.max(s.pushBaseline, parseLong(push.getAttribute("ack")));
            long deadline = System.currentTimeMillis() + settings.pollMillis;
            scheduleEvents();
            while ((message = after(after)) == null && System.currentTimeMillis() < deadline
                    && sessions.containsKey(id)) {
                try {
                    wait(Math.max(1, Math.min(100, deadline - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    break;
                }
                scheduleEvents();
            }
        }
        return "<push>" + ok() + (message == null ? "" : "<message id=\"" + message.id + "\">" + message.body
                + "</message>") + "</push>";
    }

    private Message after(long id) {
        for (Message m : messages) {
            if (m.id > id) {
                return m;
            }
        }
        return null;
    }

    private long lastMessageId() {
        return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).id;
    }

    private void addMessage(String body) {
        messages.add(new Message(lastMessageId() + 1, body));
        notifyAll();
    }

    /** A schedule that starts or stops is announced with its new state. */
    private void scheduleEvents() {
        for (Schedule s : schedules) {
            if (s.active() != s.announced) {
                s.announced = !s.announced;
                addMessage("<category>device/event/ScheduleStartStop</category><scheduleId>" + s.id
                        + "</scheduleId><active>" + s.announced + "</active>");
            }
        }
    }

    private void stateChanged() {
        addMessage("<category>device/event/DoStateChanged</category>" + outputVars());
    }

    /** Off for the reset time, then on again by itself. */
    private void interrupt(Outlet o) {
        o.resetting = true;
        stateChanged();
        timers.schedule(() -> {
            synchronized (NetioStandIn.this) {
                o.resetting = false;
                o.on = true;
                stateChanged();
            }
        }, settings.resetMillis, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------------------------- helpers

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Element parse(String body) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            return doc.getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    private static Element child(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static String md5(String text) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                s.append(String.format("%02x", b));
            }
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new key pair and self-signed certificate from the running JDK's keytool. */
    private SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("netio-standin").toFile();
        File store = new File(dir, "device.p12");
        char[] pass = "standin".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=NETIO stand-in " + hex(4), "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        store.delete();
        dir.delete();
        certificate = keyStore.getCertificate("device");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        Settings s = new Settings();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--kind": s.kind = Kind.valueOf(args[++i].toUpperCase()); break;
                case "--port": s.port = Integer.parseInt(args[++i]); break;
                case "--https-port": s.httpsPort = Integer.parseInt(args[++i]); break;
                case "--user": s.user = args[++i]; break;
                case "--password": s.password = args[++i]; break;
                case "--https-only": s.httpsOnly = true; break;
                case "--reset-ms": s.resetMillis = Long.parseLong(args[++i]); break;
                case "--poll-ms": s.pollMillis = Long.parseLong(args[++i]); break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        NetioStandIn device = start(s);
        System.out.println(s.kind + " stand-in on http://127.0.0.1:" + device.port()
                + (s.kind == Kind.NETIO4 ? " and https://127.0.0.1:" + device.httpsPort() : "")
                + " (user " + s.user + ")");
    }
}
