/*
 * Stands in for every server the app talks to: the contact-center command API
 * (https://api.contactcenter.example//RemoteAPI.aspx, form field "command", with its SSO sign-in
 * pages), the callback services that the service definitions name (callback.contactcenter.example),
 * the callback portal (www.callback-portal.example) and the help-desk portal
 * (www.helpdesk-portal.example). One HTTPS server on 127.0.0.1:443 serves all of them and tells
 * them apart by the Host header; the hosts file stubs/hosts points those names here. Its data comes
 * from stubs/server/data.json; tokens, history, bookings and portal conversations are kept in
 * memory. Its certificate (stubs/server/server.p12) is signed by the stand-in root in
 * src/main/assets/onecontactglobal.cer.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContactCenterServer {

    public static final int PORT = 443;
    public static final String DATA_FILE = "stubs/server/data.json";
    public static final String KEY_STORE = "stubs/server/server.p12";
    public static final String KEY_STORE_PASSWORD = "standin";

    public static final String API_HOST = "api.contactcenter.example";
    public static final String CALLBACK_HOST = "callback.contactcenter.example";
    public static final String PORTAL_HOST = "www.callback-portal.example";
    public static final String HELPDESK_HOST = "www.helpdesk-portal.example";

    /** Slot keys of the availability answer and the callback portal, always in UTC. */
    private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    /** Dates as the history table stores and answers them, in UTC. */
    private static final DateTimeFormatter DB_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int SLOT_MINUTES = 15;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One request as the server received it: the command (or endpoint name) and its fields. */
    public record Request(String host, String method, String path, String command, Map<String, String> fields) {
        public String field(String name) {
            return fields.get(name);
        }
    }

    private record Session(String email, Instant expires) {
    }

    private static HttpsServer server;
    private static ExecutorService executor;
    private static boolean verbose;

    // State, all guarded by the class lock.
    private static JsonObject data;
    private static final List<Request> requests = new ArrayList<>();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final List<JsonObject> history = new ArrayList<>();
    private static int nextHistoryId;
    /** Callback-service bookings: service path to slot key to booking. */
    private static final Map<String, Map<String, JsonObject>> bookings = new HashMap<>();
    private static final List<JsonObject> calls = new ArrayList<>();
    private static final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    private static final List<JsonObject> logActions = new ArrayList<>();

    /**
     * Starts listening on port 443 of the address the hosts file gives the API host (127.0.0.1); does nothing when already started. Loads the data file
     * on the first start.
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        if (data == null) {
            reset();
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file(KEY_STORE))) {
                keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
            }
            // The JDK's own provider, so a test environment's added providers don't change the
            // server side.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(kmf.getKeyManagers(), null, null);
            buildTlsTables(context);

            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(API_HOST), PORT), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(context));
            s.createContext("/", ContactCenterServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "contact-center-stand-in");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("contact-center stand-in could not start on 127.0.0.1:" + PORT, e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS tables
     * (built once per JVM, on the first TLS engine) can't be built through it: build them while
     * only the JDK's providers are there, then put the first provider back.
     */
    private static void buildTlsTables(SSLContext context) {
        Provider first = Security.getProviders()[0];
        boolean foreign = !first.getName().equals("SUN");
        if (foreign) {
            Security.removeProvider(first.getName());
        }
        try {
            context.createSSLEngine();
        } finally {
            if (foreign) {
                Security.insertProviderAt(first, 1);
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /**
     * Reloads the data file and drops all state: tokens, history written since, bookings, portal
     * conversations and the recorded requests.
     */
    public static synchronized void reset() {
        try (Reader reader = new InputStreamReader(new FileInputStream(file(DATA_FILE)), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        requests.clear();
        sessions.clear();
        history.clear();
        nextHistoryId = 1;
        for (JsonElement e : data.getAsJsonArray("history")) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            row.addProperty("id", String.valueOf(nextHistoryId++));
            history.add(row);
        }
        bookings.clear();
        calls.clear();
        conversations.clear();
        logActions.clear();
    }

    /** Every request received since the last reset, oldest first. */
    public static synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The received requests with this command or endpoint name. */
    public static synchronized List<Request> requests(String command) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (command.equals(r.command())) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Password login as CheckLogin does it: returns a new token, or null when the e-mail and
     * password don't match a password user.
     */
    public static synchronized String login(String email, String password) {
        JsonObject user = user(email);
        if (user == null || user.has("ssoCode") || !password.equals(str(user, "password"))) {
            return null;
        }
        return issueToken(str(user, "email"));
    }

    public static void main(String[] args) {
        verbose = true;
        start();
        System.out.println("contact-center stand-in listening on https://127.0.0.1:" + PORT + " for " + API_HOST + ", "
                + CALLBACK_HOST + ", " + PORTAL_HOST + ", " + HELPDESK_HOST);
        Runtime.getRuntime().addShutdownHook(new Thread(ContactCenterServer::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            stop();
        }
    }

    // ------------------------------------------------------------------ dispatch

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String method = ex.getRequestMethod();
            // Retrofit joins the endpoint and "/" into paths like "//RemoteAPI.aspx/", which
            // java.net.URI reads as an authority: put it back in front of the path.
            URI uri = ex.getRequestURI();
            String path = uri.getScheme() == null && uri.getRawAuthority() != null
                    ? "/" + uri.getRawAuthority() + nz(uri.getRawPath()) : nz(uri.getRawPath());
            path = path.replaceAll("/+", "/");
            if (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> fields = parseForm(ex.getRequestURI().getRawQuery());
            fields.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

            Reply reply;
            synchronized (ContactCenterServer.class) {
                String command = commandName(host, method, path, fields);
                requests.add(new Request(host, method, path, command, Collections.unmodifiableMap(fields)));
                if (verbose) {
                    System.out.println(method + " " + host + path + (command != null ? "  " + command : ""));
                }
                reply = route(host, method, path, command, fields, ex.getRequestHeaders().getFirst("Cookie"));
            }
            send(ex, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, Reply.json(500, error("Internal error: " + e)));
        } finally {
            ex.close();
        }
    }

    private static String commandName(String host, String method, String path, Map<String, String> fields) {
        switch (host) {
            case API_HOST:
                if (path.equalsIgnoreCase("/RemoteAPI.aspx")) {
                    return fields.get("command");
                }
                return path.substring(path.lastIndexOf('/') + 1).replace(".aspx", "");
            case CALLBACK_HOST:
                if (method.equals("GET") && path.endsWith("/availability")) {
                    return "availability";
                }
                return fields.containsKey("_desired_time") ? "scheduleCallback" : "immediateCall";
            default:
                return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private static Reply route(String host, String method, String path, String command, Map<String, String> f,
                               String cookies) {
        switch (host) {
            case API_HOST:
                if (path.equalsIgnoreCase("/RemoteAPI.aspx") && method.equals("POST")) {
                    return command(command == null ? "" : command, f);
                }
                if (path.equalsIgnoreCase("/sso/SAMLAuthRequestInit.aspx") && method.equals("GET")) {
                    return ssoInit(f);
                }
                if (path.equalsIgnoreCase("/sso/SAMLAuthRequest.aspx") && method.equals("POST")) {
                    return ssoSignIn(f);
                }
                if (path.equalsIgnoreCase("/Auth.aspx") && method.equals("GET")) {
                    return ssoDone(cookies);
                }
                break;
            case CALLBACK_HOST:
                return callbackService(method, path, command, f);
            case PORTAL_HOST:
                if (method.equals("POST") && path.equalsIgnoreCase("/api/genesys/createACallBack")) {
                    return portalCreate(f);
                }
                if (method.equals("POST") && path.equalsIgnoreCase("/api/genesys/editACallBack")) {
                    return portalEdit(f);
                }
                break;
            case HELPDESK_HOST:
                if (method.equals("POST") && path.equalsIgnoreCase("/api/genesys/cancelACallback")) {
                    return portalCancel(f);
                }
                break;
            default:
                break;
        }
        return Reply.json(404, error("No such resource: " + method + " " + host + path));
    }

    // ------------------------------------------------------------------ RemoteAPI.aspx commands

    private static Reply command(String command, Map<String, String> f) {
        switch (command) {
            case "ValidatePhoneEmail":
                return validatePhoneEmail(f);
            case "CheckLogin":
                return checkLogin(f);
            case "CheckSSOCode":
                return checkSsoCode(f);
            case "UpdateUserPhone":
                return updateUserPhone(f);
            default:
                break;
        }
        // Every other command needs a live token.
        JsonObject user = sessionUser(f.get(command.equals("AddLogActions") ? "param5" : "token"));
        if (user == null) {
            return Reply.json(401, error("Invalid or expired token"));
        }
        switch (command) {
            case "GetLanguages":
                return getLanguages(f);
            case "GetTranslations":
                return getTranslations(f);
            case "GetServiceDefinitionFallback":
                return getServiceDefinitions(f);
            case "GetServiceTimes":
                return companyMatches(f.get("param1"))
                        ? table(data.getAsJsonArray("serviceTimes")) : table(new JsonArray());
            case "GetDynaMenuDefinition":
                return getMenu(f);
            case "UpdateUserSettings":
                setIfPresent(user, "lang", f.get("lang"));
                setIfPresent(user, "Location", decode(f.get("location")));
                setIfPresent(user, "subscribedToPushNotifications", f.get("subscribedToPushNotifications"));
                setIfPresent(user, "Organization", f.get("organization"));
                return Reply.text(200, "1");
            case "UpdateSubscribeNotifications":
                setIfPresent(user, "subscribedToPushNotifications", f.get("subscribedToPushNotifications"));
                return Reply.text(200, "1");
            case "UpdatePushToken":
                if (!str(user, "email").equalsIgnoreCase(nz(f.get("email")))) {
                    return Reply.json(403, error("Token and e-mail don't match"));
                }
                setIfPresent(user, "pushToken", f.get("pushToken"));
                setIfPresent(user, "platform", f.get("platform"));
                return Reply.text(200, "1");
            case "AddLogActions":
                JsonObject entry = new JsonObject();
                entry.addProperty("email", f.get("param2"));
                entry.addProperty("company", f.get("param3"));
                entry.addProperty("location", f.get("param4"));
                entry.addProperty("phone", f.get("param6"));
                entry.addProperty("screen", f.get("param7"));
                entry.addProperty("time", DB_DATE.format(LocalDateTime.now(ZoneOffset.UTC)));
                logActions.add(entry);
                return Reply.text(200, "1");
            case "AddHistoryOneContact":
                return addHistory(user, f);
            case "UpdateHistoryOneContact":
                return updateHistory(user, f);
            case "GetHistoryOneContact":
                return getHistory(user, f);
            default:
                return Reply.json(400, error("Unknown command: " + command));
        }
    }

    /** "OK" for a password user, "SSO" with the code for a single-sign-on user, "NOK" otherwise. */
    private static Reply validatePhoneEmail(Map<String, String> f) {
        JsonObject user = user(f.get("param1"));
        JsonObject answer = new JsonObject();
        if (user == null || !samePhone(str(user, "phone"), f.get("param2"))) {
            answer.addProperty("status", "NOK");
        } else if (user.has("ssoCode")) {
            answer.addProperty("status", "SSO");
            answer.addProperty("ssoCode", str(user, "ssoCode"));
        } else {
            answer.addProperty("status", "OK");
        }
        return Reply.json(200, answer);
    }

    /**
     * By password (param1 e-mail, param2 password, param3 phone) a new token is issued; by token
     * (token, param1 e-mail) the token must be live and the user's. A failure answers no Table; an
     * unknown company gets an empty Table.
     */
    private static Reply checkLogin(Map<String, String> f) {
        if (f.containsKey("company") && !companyMatches(f.get("company"))) {
            return table(new JsonArray());
        }
        String password = nz(f.get("param2"));
        String email = nz(f.get("param1"));
        JsonObject user;
        String token;
        if (!password.isEmpty()) {
            token = login(email, password);
            user = user(email);
            if (token != null && !nz(f.get("param3")).isEmpty() && !samePhone(str(user, "phone"), f.get("param3"))) {
                sessions.remove(token);
                token = null;
            }
        } else {
            token = nz(f.get("token"));
            user = sessionUser(token);
            if (user != null && !email.isEmpty() && !email.equalsIgnoreCase(str(user, "email"))) {
                user = null;
            }
        }
        if (token == null || user == null) {
            return Reply.json(200, new JsonObject());
        }
        JsonObject login = data.getAsJsonObject("branding").deepCopy();
        for (String key : new String[]{"email", "firstName", "lastName", "lang", "Location", "Organization",
                "select_Menu", "bool_quickSwitch", "DataAccessList", "survey", "report", "urlGenesys"}) {
            login.addProperty(key, str(user, key));
        }
        login.addProperty("token", token);
        JsonArray rows = new JsonArray();
        rows.add(login);
        return table(rows);
    }

    private static Reply checkSsoCode(Map<String, String> f) {
        JsonObject sso = sso(f.get("param1"));
        if (sso == null) {
            return Reply.json(200, new JsonObject());
        }
        JsonArray rows = new JsonArray();
        rows.add(sso);
        return table(rows);
    }

    /** Saves the phone (without "+") of the token's user; the body is "1", or "0" for a bad token. */
    private static Reply updateUserPhone(Map<String, String> f) {
        JsonObject user = sessionUser(f.get("token"));
        if (user == null || digits(f.get("phone")).isEmpty()) {
            return Reply.text(200, "0");
        }
        user.addProperty("phone", digits(f.get("phone")));
        return Reply.text(200, "1");
    }

    /** The location's languages; an unknown or empty location gets every language once. */
    private static Reply getLanguages(Map<String, String> f) {
        if (!companyMatches(f.get("company"))) {
            return Reply.json(200, new JsonObject());
        }
        JsonObject byLocation = data.getAsJsonObject("languages");
        String location = decode(f.get("location"));
        if (byLocation.has(location)) {
            return table(byLocation.getAsJsonArray(location));
        }
        JsonArray all = new JsonArray();
        Set<String> seen = new HashSet<>();
        for (String loc : byLocation.keySet()) {
            for (JsonElement lang : byLocation.getAsJsonArray(loc)) {
                if (seen.add(str(lang.getAsJsonObject(), "GMS_Code"))) {
                    all.add(lang);
                }
            }
        }
        return table(all);
    }

    /** English and the requested language (by its ISO code); an unknown language gets no texts. */
    private static Reply getTranslations(Map<String, String> f) {
        JsonObject texts = data.getAsJsonObject("translations");
        String lang = nz(f.get("lang")).toLowerCase();
        JsonObject answer = new JsonObject();
        answer.add("EN", tableObject(texts.getAsJsonArray("en")));
        answer.add("requestedLang", tableObject(texts.has(lang) ? texts.getAsJsonArray(lang) : new JsonArray()));
        return Reply.json(200, answer);
    }

    /**
     * The company's definitions offered at the location (all of them for an empty or "default"
     * location), plus the definitions they name as fallbacks.
     */
    private static Reply getServiceDefinitions(Map<String, String> f) {
        JsonArray result = new JsonArray();
        if (!companyMatches(f.get("param1"))) {
            return table(result);
        }
        String location = decode(f.get("param2"));
        boolean all = location.isEmpty() || location.equalsIgnoreCase("default");
        Set<String> wanted = new HashSet<>();
        for (JsonElement e : data.getAsJsonArray("services")) {
            JsonObject def = e.getAsJsonObject();
            if (all || decode(str(def, "select_Location")).contains("\"" + location + "\"")) {
                for (String id = str(def, "ServiceDefinitionID"); !id.isEmpty() && wanted.add(id); ) {
                    JsonObject next = service("ServiceDefinitionID", id);
                    id = next == null ? "" : str(next, "FallbackId");
                }
            }
        }
        for (JsonElement e : data.getAsJsonArray("services")) {
            if (wanted.contains(str(e.getAsJsonObject(), "ServiceDefinitionID"))) {
                result.add(e);
            }
        }
        return table(result);
    }

    /** The menu named by param1 (the login's select_Menu). */
    private static Reply getMenu(Map<String, String> f) {
        JsonObject menus = data.getAsJsonObject("menus");
        String name = nz(f.get("param1"));
        if (!companyMatches(f.get("param2")) || !menus.has(name)) {
            return Reply.json(200, new JsonObject());
        }
        return table(menus.getAsJsonArray(name));
    }

    /** Records one contact; status "1" is stored as SUCCESS. Answers the new row's id. */
    private static Reply addHistory(JsonObject user, Map<String, String> f) {
        JsonObject row = new JsonObject();
        row.addProperty("id", String.valueOf(nextHistoryId++));
        row.addProperty("genesysRequestID", nz(f.get("genesysRequestID")));
        row.addProperty("status", historyStatus(f.get("status")));
        row.addProperty("customer", nz(f.get("customer")));
        row.addProperty("R_Language", nz(f.get("R_Language")));
        row.addProperty("phone", digits(f.get("phone")));
        row.addProperty("email", f.get("email") != null ? f.get("email") : str(user, "email"));
        row.addProperty("actionType", nz(f.get("actionType")));
        row.addProperty("subject", nz(f.get("subject")));
        row.addProperty("target", nz(f.get("target")).replace("+", ""));
        row.addProperty("msgContent", nz(f.get("msgContent")));
        row.addProperty("requestDateTime", dbDate(f.get("requestDateTime")));
        row.addProperty("location", nz(f.get("location")));
        row.addProperty("deviceDatetime", dbDate(f.get("deviceDatetime")));
        history.add(row);
        return Reply.text(200, str(row, "id"));
    }

    private static Reply updateHistory(JsonObject user, Map<String, String> f) {
        for (JsonObject row : history) {
            if (str(row, "id").equals(f.get("historyID")) && str(row, "email").equalsIgnoreCase(str(user, "email"))) {
                if (f.get("status") != null) {
                    row.addProperty("status", historyStatus(f.get("status")));
                }
                if (f.get("requestDateTime") != null) {
                    row.addProperty("requestDateTime", dbDate(f.get("requestDateTime")));
                }
                setIfPresent(row, "location", f.get("location"));
                if (f.get("deviceDatetime") != null) {
                    row.addProperty("deviceDatetime", dbDate(f.get("deviceDatetime")));
                }
                return Reply.text(200, "1");
            }
        }
        return Reply.text(404, "0");
    }

    /** The rows matching every given filter (customer, phone, email), newest request first. */
    private static Reply getHistory(JsonObject user, Map<String, String> f) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : history) {
            if ((f.get("customer") == null || str(row, "customer").equals(f.get("customer")))
                    && (f.get("phone") == null || samePhone(str(row, "phone"), f.get("phone")))
                    && (f.get("email") == null || str(row, "email").equalsIgnoreCase(f.get("email")))
                    && str(row, "email").equalsIgnoreCase(str(user, "email"))) {
                rows.add(row);
            }
        }
        if (rows.isEmpty()) {
            return Reply.json(200, new JsonObject());
        }
        rows.sort((a, b) -> str(b, "requestDateTime").compareTo(str(a, "requestDateTime")));
        JsonArray table = new JsonArray();
        rows.forEach(table::add);
        return table(table);
    }

    // ------------------------------------------------------------------ SSO pages

    /** The SSO start page: a sign-in form that posts to the code's remote end point. */
    private static Reply ssoInit(Map<String, String> f) {
        JsonObject sso = sso(f.get("ssoCode"));
        if (sso == null) {
            return Reply.html(404, "<p>Unknown SSO code.</p>");
        }
        return Reply.html(200, signInForm(sso, ""));
    }

    /**
     * Checks the SSO user's e-mail and password, issues a token and sends the browser to the local
     * call-back page with the cookies "email" and "token2" set.
     */
    private static Reply ssoSignIn(Map<String, String> f) {
        JsonObject sso = sso(f.get("ssoCode"));
        if (sso == null) {
            return Reply.html(404, "<p>Unknown SSO code.</p>");
        }
        JsonObject user = user(f.get("email"));
        if (user == null || !str(user, "ssoCode").equals(str(sso, "SSOCode"))
                || !str(user, "password").equals(f.get("password"))) {
            return Reply.html(401, signInForm(sso, "<p>Wrong e-mail or password.</p>"));
        }
        String token = issueToken(str(user, "email"));
        Reply reply = Reply.html(302, "<p>Signed in.</p>");
        reply.headers.put("Location", List.of(str(sso, "localCallBackUrl")));
        reply.headers.put("Set-Cookie", List.of("email=" + str(user, "email") + "; Path=/; Secure",
                "token2=" + token + "; Path=/; Secure"));
        return reply;
    }

    private static Reply ssoDone(String cookies) {
        String email = null;
        for (String c : nz(cookies).split(";\\s*")) {
            if (c.startsWith("email=")) {
                email = c.substring(6);
            }
        }
        return email == null ? Reply.html(401, "<p>Not signed in.</p>")
                : Reply.html(200, "<p>Signed in as " + email + ". You can return to the app.</p>");
    }

    private static String signInForm(JsonObject sso, String message) {
        return "<html><body><h1>Example Company sign-in</h1>" + message
                + "<form method=\"post\" action=\"" + str(sso, "remoteEndPointUrl") + "\">"
                + "<input type=\"hidden\" name=\"ssoCode\" value=\"" + str(sso, "SSOCode") + "\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }

    // ------------------------------------------------------------------ callback services

    private static Reply callbackService(String method, String path, String command, Map<String, String> f) {
        String servicePath = command.equals("availability") ? path.substring(0, path.lastIndexOf('/')) : path;
        JsonObject def = service("path", servicePath);
        if (def == null) {
            return Reply.json(404, error("No service at " + servicePath));
        }
        if (command.equals("availability")) {
            Instant start = instant(f.get("start"));
            Instant end = instant(f.get("end"));
            if (start == null || end == null || !start.isBefore(end)) {
                return Reply.json(400, error("start and end must be times like 2030-01-31T09:00:00.000Z, start before end"));
            }
            JsonObject slots = new JsonObject();
            for (String slot : freeSlots(def, start, end)) {
                slots.addProperty(slot, 1);
            }
            return Reply.json(200, slots);
        }
        if (!method.equals("POST")) {
            return Reply.json(405, error("Method not allowed"));
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject entry = new JsonObject();
        entry.addProperty("_id", id);
        entry.addProperty("phone", digits(f.get("_customer_number") != null ? f.get("_customer_number") : f.get("_phone_number")));
        entry.addProperty("email", nz(f.get("EmailAddress")));
        entry.addProperty("subject", nz(f.get("subject")));
        if (command.equals("scheduleCallback")) {
            // The desired time must be one of the service's free slots.
            Instant desired = instant(f.get("_desired_time"));
            if (desired == null || freeSlots(def, desired, desired.plusMillis(1)).isEmpty()) {
                return Reply.json(400, error("The desired time is not an available slot"));
            }
            entry.addProperty("_desired_time", SLOT.format(desired));
            bookings.computeIfAbsent(servicePath, k -> new HashMap<>()).put(SLOT.format(desired), entry);
            JsonObject answer = new JsonObject();
            answer.addProperty("_id", id);
            return Reply.json(200, answer);
        }
        // immediateCall: the access number routes the caller to the service's queue while it is open.
        String accessNumber = str(data.getAsJsonObject("accessNumbers"), str(def, "ServiceDefinitionID"));
        if (accessNumber.isEmpty()) {
            return Reply.json(404, error("The service takes no calls"));
        }
        if (!isOpen(def, Instant.now(), 0)) {
            return Reply.json(503, error("The service is closed"));
        }
        entry.addProperty("_access_number", accessNumber);
        calls.add(entry);
        JsonObject answer = new JsonObject();
        answer.addProperty("_id", id);
        answer.addProperty("_access_number", accessNumber);
        return Reply.json(200, answer);
    }

    /**
     * 15-minute slots starting in [start, end), in the future, inside the service's opening days
     * and hours (in its timezone_gmt), and not booked; as UTC slot keys in time order.
     */
    private static List<String> freeSlots(JsonObject def, Instant start, Instant end) {
        List<String> slots = new ArrayList<>();
        Map<String, JsonObject> booked = bookings.getOrDefault(str(def, "path"), Collections.emptyMap());
        Instant now = Instant.now();
        long step = SLOT_MINUTES * 60_000L;
        long first = Math.floorDiv(start.toEpochMilli() + step - 1, step) * step;
        for (Instant t = Instant.ofEpochMilli(first); t.isBefore(end); t = t.plus(SLOT_MINUTES, ChronoUnit.MINUTES)) {
            String key = SLOT.format(t);
            if (t.isAfter(now) && isOpen(def, t, SLOT_MINUTES) && !booked.containsKey(key)) {
                slots.add(key);
            }
        }
        return slots;
    }

    /** Whether the service is open from t for the given minutes, in its own time zone. */
    private static boolean isOpen(JsonObject def, Instant t, int minutes) {
        OffsetDateTime local = t.atOffset(offset(str(def, "timezone_gmt")));
        DayOfWeek day = local.getDayOfWeek();
        if (!("," + str(def, "Opening_days").replace(" ", "") + ",").contains("," + day.getValue() + ",")) {
            return false;
        }
        LocalTime open = LocalTime.parse(str(def, "Opening_time"));
        LocalTime close = LocalTime.parse(str(def, "Closing_time"));
        LocalTime from = local.toLocalTime();
        LocalTime to = from.plusMinutes(minutes);
        // A span running past midnight counts as closed.
        if (from.isBefore(open) || to.isBefore(from)) {
            return false;
        }
        return minutes == 0 ? from.isBefore(close) : !to.isAfter(close);
    }

    // ------------------------------------------------------------------ portals

    /** Creates a scheduled callback conversation for the token's user. */
    private static Reply portalCreate(Map<String, String> f) {
        if (!ownsToken(f)) {
            return Reply.json(401, error("Invalid token"));
        }
        String id = UUID.randomUUID().toString();
        JsonObject conv = new JsonObject();
        conv.addProperty("id", id);
        conv.addProperty("selfUri", "/api/v2/conversations/" + id);
        conv.addProperty("email", f.get("email"));
        conv.addProperty("phone", digits(f.get("phone")));
        conv.addProperty("state", "scheduled");
        scheduleConversation(conv, f);
        conversations.put(id, conv);
        return conversationReply(conv);
    }

    /** Moves an existing conversation to the new time and frees its old slot. */
    private static Reply portalEdit(Map<String, String> f) {
        if (!ownsToken(f)) {
            return Reply.json(401, error("Invalid token"));
        }
        JsonObject conv = ownConversation(f);
        if (conv == null) {
            return Reply.json(404, error("No such callback"));
        }
        String oldTime = str(conv, "scheduleDate");
        String oldQueue = str(conv, "queueId");
        scheduleConversation(conv, f);
        if (!oldTime.equals(str(conv, "scheduleDate")) || !oldQueue.equals(str(conv, "queueId"))) {
            releaseSlot(oldQueue, oldTime);
        }
        conv.addProperty("state", "scheduled");
        return conversationReply(conv);
    }

    /** Cancels the conversation and frees its slot on the callback service. */
    private static Reply portalCancel(Map<String, String> f) {
        if (!ownsToken(f)) {
            return Reply.json(401, error("Invalid token"));
        }
        JsonObject conv = ownConversation(f);
        if (conv == null || str(conv, "state").equals("cancelled")) {
            return Reply.json(404, error("No such scheduled callback"));
        }
        conv.addProperty("state", "cancelled");
        releaseSlot(str(conv, "queueId"), str(conv, "scheduleDate"));
        JsonObject answer = new JsonObject();
        answer.addProperty("id", str(conv, "id"));
        answer.addProperty("state", "cancelled");
        return Reply.json(200, answer);
    }

    private static void scheduleConversation(JsonObject conv, Map<String, String> f) {
        Instant when = instant(f.get("scheduleDate"));
        conv.addProperty("scheduleDate", when != null ? SLOT.format(when) : nz(f.get("scheduleDate")));
        conv.addProperty("queueId", nz(f.get("queueId")));
        conv.addProperty("scriptId", nz(f.get("scriptId")));
    }

    private static Reply conversationReply(JsonObject conv) {
        JsonObject c = new JsonObject();
        c.addProperty("id", str(conv, "id"));
        c.addProperty("selfUri", str(conv, "selfUri"));
        JsonObject payload = new JsonObject();
        payload.add("conversation", c);
        JsonObject answer = new JsonObject();
        answer.add("payload", payload);
        return Reply.json(200, answer);
    }

    private static boolean ownsToken(Map<String, String> f) {
        JsonObject user = sessionUser(f.get("token"));
        return user != null && str(user, "email").equalsIgnoreCase(nz(f.get("email")));
    }

    private static JsonObject ownConversation(Map<String, String> f) {
        JsonObject conv = conversations.get(nz(f.get("genesysRequestId")));
        return conv != null && str(conv, "email").equalsIgnoreCase(nz(f.get("email"))) ? conv : null;
    }

    /** Frees the booked slot at this time on the callback service of this queue. */
    private static void releaseSlot(String queueId, String slot) {
        JsonObject def = service("GC_QueueID", queueId);
        if (def != null && !queueId.isEmpty() && bookings.containsKey(str(def, "path"))) {
            bookings.get(str(def, "path")).remove(slot);
        }
    }

    // ------------------------------------------------------------------ data helpers

    private static String issueToken(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long minutes = data.has("tokenLifetimeMinutes") ? data.get("tokenLifetimeMinutes").getAsLong() : 720;
        sessions.put(token, new Session(email, Instant.now().plus(Duration.ofMinutes(minutes))));
        return token;
    }

    /** The user of a live token, or null. */
    private static JsonObject sessionUser(String token) {
        Session s = token == null ? null : sessions.get(token);
        if (s == null) {
            return null;
        }
        if (s.expires().isBefore(Instant.now())) {
            sessions.remove(token);
            return null;
        }
        return user(s.email());
    }

    private static JsonObject user(String email) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (str(e.getAsJsonObject(), "email").equalsIgnoreCase(nz(email).trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject sso(String code) {
        for (JsonElement e : data.getAsJsonArray("sso")) {
            if (str(e.getAsJsonObject(), "SSOCode").equals(code)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject service(String field, String value) {
        for (JsonElement e : data.getAsJsonArray("services")) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean companyMatches(String company) {
        return str(data, "company").equals(company);
    }

    /** Phone numbers compare by their digits, without a leading "00". */
    private static boolean samePhone(String a, String b) {
        String da = digits(a).replaceFirst("^00", "");
        return !da.isEmpty() && da.equals(digits(b).replaceFirst("^00", ""));
    }

    private static String digits(String s) {
        return nz(s).replaceAll("[^0-9]", "");
    }

    private static String historyStatus(String status) {
        return "1".equals(status) ? "SUCCESS" : nz(status);
    }

    /** Dates are stored as "yyyy-MM-dd HH:mm:ss" UTC; ISO slot times are converted. */
    private static String dbDate(String value) {
        Instant t = instant(value);
        return t != null ? DB_DATE.format(LocalDateTime.ofInstant(t, ZoneOffset.UTC)) : nz(value);
    }

    private static Instant instant(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Instant.parse(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static ZoneOffset offset(String tz) {
        try {
            return tz == null || tz.isEmpty() ? ZoneOffset.UTC : ZoneOffset.of(tz);
        } catch (RuntimeException e) {
            return ZoneOffset.UTC;
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static void setIfPresent(JsonObject o, String key, String value) {
        if (value != null) {
            o.addProperty(key, value);
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(nz(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return nz(s);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) {
            return fields;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(name), decode(value));
        }
        return fields;
    }

    private static Reply table(JsonArray rows) {
        return Reply.json(200, tableObject(rows));
    }

    private static JsonObject tableObject(JsonArray rows) {
        JsonObject o = new JsonObject();
        o.add("Table", rows.deepCopy());
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        return o;
    }

    // ------------------------------------------------------------------ replies

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body));
        }

        static Reply text(int status, String body) {
            return new Reply(status, "text/plain; charset=utf-8", body);
        }

        static Reply html(int status, String body) {
            return new Reply(status, "text/html; charset=utf-8", body);
        }
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach((name, values) -> values.forEach(v -> ex.getResponseHeaders().add(name, v)));
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            ex.getResponseBody().write(reply.body);
        }
    }

    /** Finds a project file from the working directory or one of its parents. */
    private static File file(String relative) {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, relative);
            if (f.exists()) {
                return f;
            }
        }
        return new File(relative);
    }
}
