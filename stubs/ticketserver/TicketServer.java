// Stand-in for the app's ticket server: the real one can't be had here. A small working server on
// the JDK's com.sun.net.httpserver that speaks the app's protocol (POST <api url>Konverter.ashx, a
// form whose "m" names the request, answers of tokens each ended by (char) 30) and keeps its state
// in memory: registrations, purchases, tickets. Ticket types, cities, prices, notices, patterns and
// the user agreement come from ticket-types.txt beside it. JDK only: it uses none of the app's classes.
package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class TicketServer {

    /** The system property that BimApplication reads the API URL from. */
    public static final String API_URL_PROPERTY = "stadsbiljetten.api.url";

    private static final char RS = (char) 30;
    private static final ZoneId STOCKHOLM = ZoneId.of("Europe/Stockholm");
    /** The longest round trip of a clock sync (cs42) that the app may accept, in ms. */
    private static final long MAX_ROUND_TRIP_MS = 5000;
    /** Patterns handed out: one a day, from yesterday on. */
    private static final int PATTERN_DAYS = 8;
    /** Weather icons: the app's wi_* drawables, as the weather service names them. */
    private static final String[] SNOW_ICONS = {"wi-snow", "wi-day-snow", "wi-sleet", "wi-cloudy", "wi-fog", "wi-day-snow-thunderstorm"};
    private static final String[] RAIN_ICONS = {"wi-day-sunny", "wi-day-cloudy", "wi-cloudy", "wi-rain", "wi-day-showers", "wi-sprinkles", "wi-rain-mix", "wi-fog", "wi-storm-showers", "wi-day-storm-showers"};
    /** Mean temperature a month in the north of the grid's middle (Stockholm). */
    private static final int[] MONTH_TEMPERATURE = {-1, -1, 2, 7, 12, 17, 19, 18, 13, 8, 4, 1};

    private static TicketServer inProcess;

    private final HttpServer http;
    private final long startedAt = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private boolean verbose;

    // Data from ticket-types.txt
    private final List<Product> products = new ArrayList<>();
    private final Map<Integer, City> cities = new LinkedHashMap<>();
    private final List<String[]> prices = new ArrayList<>();
    private final List<String[]> notices = new ArrayList<>();
    private final List<int[]> patterns = new ArrayList<>();
    private final TreeMap<Integer, Map<String, String[]>> agreements = new TreeMap<>();
    private String about = "";
    private boolean campaign;
    private String ticketTypesTag;
    private String infoTag;

    // State
    private final Map<String, Registration> registrations = new LinkedHashMap<>();
    private final Map<String, String> lastCodes = new LinkedHashMap<>();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final Map<String, ServerTicket> tickets = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private int nextAppId = 1001;
    private int nextTransactionId = 700001;
    private int nextTicketId = 100001;

    private TicketServer(InetSocketAddress address) throws IOException {
        loadData();
        http = HttpServer.create(address, 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ticketserver");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
    }

    /**
     * Starts the one in-process server of this class loader on a free 127.0.0.1 port, points the
     * app at it (system property stadsbiljetten.api.url) and returns it. Later calls return the
     * same running server. Call it before the app sends its first request.
     */
    public static synchronized TicketServer startInProcess() {
        if (inProcess == null) {
            try {
                final TicketServer server = new TicketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                // Started from a daemon thread, so that the server's own threads are daemons too and
                // don't keep the JVM alive after the tests.
                Thread starter = new Thread(server.http::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                inProcess = server;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("ticket server stand-in did not start", e);
            }
        }
        System.setProperty(API_URL_PROPERTY, inProcess.getApiUrl());
        return inProcess;
    }

    /** Standalone: java -cp target/classes ticketserver.TicketServer <port> */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        TicketServer server = new TicketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server.verbose = true;
        server.http.start();
        System.out.println("Ticket server stand-in on " + server.getApiUrl()
                + " (start the app with -D" + API_URL_PROPERTY + "=" + server.getApiUrl() + ")");
    }

    /** The API URL the app is to use: http://127.0.0.1:<port>/ */
    public String getApiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Prints each request and its answer on the console, as the standalone server does. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * A registration of a phone number that is already confirmed, as rp37 and qp87 leave it.
     * Returns its app id, guid and Klarna API key.
     */
    public synchronized String[] registerConfirmed(String phone) {
        Registration r = new Registration(String.valueOf(nextAppId++), UUID.randomUUID().toString(),
                UUID.randomUUID().toString().replace("-", ""));
        registrations.put(r.appId, r);
        r.phone = phone;
        r.confirmed = true;
        return new String[] {r.appId, r.guid, r.klarnaKey};
    }

    /** The current user-agreement version (ua93). */
    public synchronized int getAgreementVersion() {
        return currentAgreement();
    }

    /** The last activation code sent to a phone number (rp37 or sw28), or null. */
    public synchronized String getActivationCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Whether a registration of this phone number has been confirmed with its code (qp87). */
    public synchronized boolean isConfirmed(String phone) {
        for (Registration r : registrations.values()) {
            if (r.confirmed && phone.equals(r.phone)) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the paid transactions (orders), oldest first. */
    public synchronized List<String> getPaidTransactionIds() {
        List<String> ids = new ArrayList<>();
        for (Transaction t : transactions.values()) {
            if (t.state == Transaction.PAID || t.state == Transaction.FETCHED) {
                ids.add(t.id);
            }
        }
        return ids;
    }

    /** The log alarms (lw81) received, oldest first, each as "<ticket id>: <message>". */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** The ids of the tickets of a phone number, bought or handed out. */
    public synchronized List<String> getTicketIds(String phone) {
        List<String> ids = new ArrayList<>();
        for (ServerTicket t : tickets.values()) {
            if (phone.equals(t.ownerPhone)) {
                ids.add(t.id);
            }
        }
        return ids;
    }

    /**
     * Hands a ticket out to a phone number, as customer service does; the phone gets it with its
     * next ticket sync (ts78). Returns the ticket id.
     */
    public synchronized String handOutTicket(String phone, int productId, int stopId) {
        for (Product product : products) {
            if (product.id == productId && cities.containsKey(stopId)) {
                return newTicket(product, cities.get(stopId), phone, null).id;
            }
        }
        throw new IllegalArgumentException("no product " + productId + " or city " + stopId);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type = "text/plain; charset=utf-8";
        if (path.endsWith("/Konverter.ashx")) {
            Form form = Form.parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
            if (verbose) {
                System.out.println("<- " + form);
            }
            String answer;
            try {
                answer = answer(form);
            } catch (Refusal e) {
                answer = token("-1") + token(e.title) + token(e.getMessage());
            } catch (RuntimeException e) {
                answer = token("-1") + token("Felaktig begäran") + token("Servern kunde inte läsa begäran (" + e + ").");
            }
            if (verbose) {
                System.out.println("-> " + answer.replace(RS, '|'));
            }
            body = answer.getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/Agreement.aspx")) {
            Form query = Form.parse(exchange.getRequestURI().getRawQuery());
            String[] page = agreement(query.get("id"), query.get("l"));
            if (page == null) {
                status = 404;
                page = new String[] {"Villkoren finns inte", "Det finns inga villkor med id " + query.get("id") + "."};
            }
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(page[0]) + "</title></head><body><h1>"
                    + escape(page[0]) + "</h1>");
            for (int i = 1; i < page.length; i++) {
                html.append("<p>").append(escape(page[i])).append("</p>");
            }
            body = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            status = 404;
            body = ("No such page: " + path).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(Form f) {
        String m = f.get("m");
        switch (m) {
            case "rp37": return registerPhone(f);
            case "qp87": return verifyCode(f);
            case "sw28": return changePhone(f);
            case "ua93": return agreementVersion(f);
            case "td22": return ticketTypes(f);
            case "wi90": return weather(f);
            case "up58": return accountState(f);
            case "ra51": return registerActiveUser(f);
            case "pw56": return preparePayment(f);
            case "bt16": return buyTickets(f);
            case "qc59": return paidTickets(f);
            case "f33": return acknowledgeTransaction(f);
            case "ts78": return syncTickets(f);
            case "f34": return acknowledgeTickets(f);
            case "s14": return statusReports(f);
            case "ac43": return okToActivate(f);
            case "cs42": return clock(f);
            case "tr63": return receipt(f);
            case "lw81": return log(f);
            default: throw new Refusal("Okänd begäran", "Servern känner inte till begäran \"" + m + "\".");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Requests

    /** rp37: p0 phone, p1 stored guid (may be empty). Answers app id, guid, phone, Klarna API key. */
    private String registerPhone(Form f) {
        Registration r = registrationByGuid(f.get("p1"));
        if (r == null) {
            r = new Registration(String.valueOf(nextAppId++), UUID.randomUUID().toString(),
                    UUID.randomUUID().toString().replace("-", ""));
            registrations.put(r.appId, r);
        }
        r.phone = f.get("p0");
        r.pendingPhone = null;
        r.confirmed = false;
        sendCode(r, r.phone);
        return ok(r.appId, r.guid, r.phone, r.klarnaKey);
    }

    /** qp87: p0 app id, p1 guid, p3 code. Answers session key, language, version, phone, app id. */
    private String verifyCode(Form f) {
        Registration r = registration(f);
        if (r.code == null || !r.code.equals(f.get("p3"))) {
            throw new Refusal("Fel kod", "Koden stämmer inte. Kontrollera koden i sms:et och försök igen.");
        }
        if (r.pendingPhone != null) {
            r.phone = r.pendingPhone;
            r.pendingPhone = null;
        }
        r.confirmed = true;
        return ok(UUID.randomUUID().toString(), f.get("l"), currentAgreement(), r.phone, r.appId);
    }

    /** sw28: p0 app id, p1 guid, p2 language, p3 new phone. Sends a code to it; qp87 then moves. */
    private String changePhone(Form f) {
        Registration r = registration(f);
        r.pendingPhone = f.get("p3");
        sendCode(r, r.pendingPhone);
        return ok(r.pendingPhone);
    }

    /** ua93: the current user-agreement version; also to apps not yet registered. */
    private String agreementVersion(Form f) {
        if (!anonymous(f)) {
            registration(f);
        }
        return ok(currentAgreement());
    }

    /** td22: p0 ticket-types tag, p1 info tag; a section is left out when its tag is the client's. */
    private String ticketTypes(Form f) {
        StringBuilder a = new StringBuilder(ok(ticketTypesTag));
        if (!ticketTypesTag.equals(f.get("p0"))) {
            a.append(token(products.size()));
            for (Product p : products) {
                a.append(token(p.id)).append(translations(p)).append(token(p.code)).append(token(p.selectedId));
            }
            a.append(token(cities.size()));
            for (City c : cities.values()) {
                a.append(token(c.id)).append(token(c.name)).append(token(c.x)).append(token(c.y));
            }
            a.append(token(prices.size()));
            for (String[] price : prices) {
                // price|<stop id>|<option id>|<price>|<second value>: the wire has option id first
                a.append(token(price[2])).append(token(price[1])).append(token(price[3])).append(token(price[4]));
            }
            a.append(token(products.size())).append(token(about));
        }
        a.append(token(infoTag));
        if (!infoTag.equals(f.get("p1"))) {
            a.append(token(notices.size()));
            for (String[] n : notices) {
                a.append(token(n[1])).append(token(n[4])).append(token(n[5]))
                        .append(token(dayStart(LocalDate.parse(n[2]))))
                        .append(token(dayStart(LocalDate.parse(n[3]).plusDays(1)) - 1));
            }
        }
        return a.append(token(campaign ? "T" : "F")).toString();
    }

    /** wi90: c stop id. Today's weather there: icon name and temperature, worked out per day and place. */
    private String weather(Form f) {
        City city = city(f.get("c"));
        LocalDate today = LocalDate.now(STOCKHOLM);
        int day = today.getDayOfYear();
        // About a degree warmer for each 100 km south of Stockholm, and a few degrees' swing a day.
        int temperature = MONTH_TEMPERATURE[today.getMonthValue() - 1] + (6581269 - city.x) / 100000
                + (city.id * 5 + day * 3) % 7 - 3;
        String[] icons = temperature <= 0 ? SNOW_ICONS : RAIN_ICONS;
        return ok(icons[(city.id + day) % icons.length], temperature);
    }

    /** up58: g guid, p0 accepted agreement version. Count 0 go on, 1 not confirmed, 2 new agreement. */
    private String accountState(Form f) {
        Registration r = registrationByGuidOrRefuse(f.get("g"));
        if (!r.confirmed) {
            return ok(1, "Registreringen är inte klar", "Bekräfta ditt telefonnummer med koden från sms:et innan du köper biljetter.");
        }
        if (number(f.get("p0")) < currentAgreement()) {
            return ok(2, "Nya användarvillkor", "Användarvillkoren har ändrats. Läs och godkänn dem för att fortsätta.", currentAgreement());
        }
        return ok(0);
    }

    /** ra51: g guid, p0 phone. Type 0 with merchant and Klarna API key, else a title and message. */
    private String registerActiveUser(Form f) {
        Registration r = registrationByGuidOrRefuse(f.get("g"));
        if (!f.get("p0").equals(r.phone)) {
            return ok(1, "Fel telefonnummer", "Numret stämmer inte med registreringen. Registrera numret igen.");
        }
        return ok(0, "Stadsbiljetten", r.klarnaKey);
    }

    /**
     * pw56: p0 app id, p1 guid, p4 amount, p5 e-mail, p7 agreement version, p9 Klarna user token,
     * c stop id, then one p4 quantity per product in product order, p8 discount group. Answers
     * zone 0 with the transaction id.
     */
    private String preparePayment(Form f) {
        Registration r = registration(f);
        City city = city(f.get("c"));
        List<String> p4 = f.all("p4");
        int[] quantities = new int[products.size()];
        int count = 0;
        for (int i = 0; i < quantities.length; i++) {
            quantities[i] = i + 1 < p4.size() ? number(p4.get(i + 1)) : 0;
            count += quantities[i];
        }
        if (count <= 0) {
            throw new Refusal("Inga biljetter", "Välj minst en biljett.");
        }
        Transaction t = new Transaction(String.valueOf(nextTransactionId++), r, city, p4.get(0), quantities);
        transactions.put(t.id, t);
        return ok(0, t.id, t.amount);
    }

    /** bt16: g guid, p0 Klarna user token, p1 origin proof, p3 transaction id. Pays with the token. */
    private String buyTickets(Form f) {
        Registration r = registrationByGuidOrRefuse(f.get("g"));
        Transaction t = transaction(r, f.get("p3"));
        if (t.state == Transaction.PREPARED) {
            if (f.get("p0").isEmpty()) {
                t.state = Transaction.DECLINED;
            } else {
                t.state = Transaction.PAID;
                t.paidAt = System.currentTimeMillis();
                for (int i = 0; i < products.size(); i++) {
                    for (int n = 0; n < t.quantities[i]; n++) {
                        t.tickets.add(newTicket(products.get(i), t.city, r.phone, r.guid));
                    }
                }
            }
        }
        return order(t, false);
    }

    /** qc59: p0 app id, p1 guid, p3 transaction id. The order as bt16 gives it, and three values more. */
    private String paidTickets(Form f) {
        Registration r = registration(f);
        Transaction t = transactions.get(f.get("p3"));
        if (t == null || t.owner != r) {
            return ok(f.get("p3"), 1, "Okänt köp", "Servern känner inte till köpet.");
        }
        return order(t, true);
    }

    /** f33: p0 app id, p1 guid, p2 transaction id, whose tickets the phone has saved. Echoes it. */
    private String acknowledgeTransaction(Form f) {
        Transaction t = transaction(registration(f), f.get("p2"));
        if (t.state == Transaction.PAID) {
            t.state = Transaction.FETCHED;
        }
        return ok(t.id);
    }

    /**
     * ts78: p0 app id, p1 guid, p2 language, (p3 id, p4 guid) per inactive and (p5, p6) per active
     * ticket, p7 phone. Answers the listed ticket ids that aren't this phone's to remove, the
     * tickets handed out to its number that it lacks, and (if any) the patterns.
     */
    private String syncTickets(Form f) {
        Registration r = registration(f);
        List<String[]> listed = pairs(f.all("p3"), f.all("p4"));
        listed.addAll(pairs(f.all("p5"), f.all("p6")));
        Set<String> listedIds = new HashSet<>();
        List<String[]> remove = new ArrayList<>();
        for (String[] pair : listed) {
            listedIds.add(pair[0]);
            ServerTicket t = tickets.get(pair[0]);
            if (t == null || !t.guidKey().equals(pair[1].replace("-", "")) || !t.belongsTo(r)) {
                remove.add(pair);
            }
        }
        List<ServerTicket> handOut = new ArrayList<>();
        for (ServerTicket t : tickets.values()) {
            if (t.holderGuid == null && t.belongsTo(r) && !t.consumed && !listedIds.contains(t.id)) {
                handOut.add(t);
            }
        }
        StringBuilder a = new StringBuilder(ok(remove.size()));
        for (String[] pair : remove) {
            a.append(token(pair[0])).append(token(pair[1]));
        }
        a.append(tickets(handOut));
        if (!handOut.isEmpty()) {
            a.append(patterns());
        }
        return a.toString();
    }

    /** f34: p0 app id, p1 guid, (p2 id, p3 guid) per ticket the phone has saved. Answers the ids taken. */
    private String acknowledgeTickets(Form f) {
        Registration r = registration(f);
        List<String> taken = new ArrayList<>();
        for (String[] pair : pairs(f.all("p2"), f.all("p3"))) {
            ServerTicket t = tickets.get(pair[0]);
            if (t != null && t.guidKey().equals(pair[1].replace("-", "")) && t.belongsTo(r)) {
                t.holderGuid = r.guid;
                taken.add(t.id);
            }
        }
        StringBuilder a = new StringBuilder(ok(taken.size()));
        for (String id : taken) {
            a.append(token(id));
        }
        return a.toString();
    }

    /** s14: p0 app id, p1 guid, then per ticket p2 id, p3 guid, p4 0 activated / 1 used up, p5 time. */
    private String statusReports(Form f) {
        Registration r = registration(f);
        List<String> ids = f.all("p2");
        List<String> states = f.all("p4");
        List<String> times = f.all("p5");
        for (int i = 0; i < ids.size() && i < states.size() && i < times.size(); i++) {
            ServerTicket t = tickets.get(ids.get(i));
            if (t != null && t.belongsTo(r)) {
                if ("0".equals(states.get(i)) && t.activatedAt == 0) {
                    t.activatedAt = Long.parseLong(times.get(i));
                } else if ("1".equals(states.get(i))) {
                    t.consumed = true;
                }
            }
        }
        return ok();
    }

    /**
     * ac43: p0 app id, p1 guid, p3 ticket id, p4 ticket guid, p5 server time. In StopListParser's
     * form: label, patterns, logo, logo type, validity minutes, activation time, purchase time.
     */
    private String okToActivate(Form f) {
        Registration r = registration(f);
        ServerTicket t = tickets.get(f.get("p3"));
        if (t == null || !t.guidKey().equals(f.get("p4").replace("-", "")) || !t.belongsTo(r)) {
            throw new Refusal("Okänd biljett", "Biljetten finns inte hos servern och kan inte aktiveras.");
        }
        if (t.consumed) {
            throw new Refusal("Förbrukad biljett", "Biljetten har redan använts.");
        }
        if (t.activatedAt == 0) {
            t.activatedAt = Long.parseLong(f.get("p5"));
        }
        return ok(t.product.names.get("sv")) + patterns() + tokens("", "", t.product.validityMinutes, t.activatedAt, t.purchaseTime);
    }

    /** cs42: this server's UTC clock, the longest round trip allowed, and its start time. */
    private String clock(Form f) {
        if (!anonymous(f)) {
            registration(f);
        }
        return ok(System.currentTimeMillis(), MAX_ROUND_TRIP_MS, startedAt);
    }

    /** tr63: p0 app id, p1 guid, p3 transaction id, p4 e-mail. Sends the receipt (to the console). */
    private String receipt(Form f) {
        Transaction t = transaction(registration(f), f.get("p3"));
        if (t.state != Transaction.PAID && t.state != Transaction.FETCHED) {
            throw new Refusal("Inget kvitto", "Köpet är inte betalt, så det finns inget kvitto.");
        }
        t.email = f.get("p4");
        System.out.println("[ticketserver] Kvitto för köp " + t.id + " (" + t.amount + " kr, " + t.tickets.size()
                + " biljetter) skickat till " + t.email);
        return ok();
    }

    /** lw81: p0 app id, p1 guid, p2 level, p3 ticket id, p4 message. Written to the console. */
    private String log(Form f) {
        registration(f);
        logs.add(f.get("p3") + ": " + f.get("p4"));
        System.out.println("[ticketserver] Logg från app " + f.get("p0") + " (" + f.get("p2") + ", biljett "
                + f.get("p3") + "): " + f.get("p4"));
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private void sendCode(Registration r, String phone) {
        r.code = String.format("%04d", random.nextInt(10000));
        lastCodes.put(phone, r.code);
        System.out.println("[ticketserver] SMS till " + phone + ": Din aktiveringskod är " + r.code);
    }

    /** No app id yet ("0" or empty) and no guid: an app that hasn't registered. */
    private static boolean anonymous(Form f) {
        return ("0".equals(f.get("p0")) || f.get("p0").isEmpty()) && f.get("p1").isEmpty();
    }

    /** The registration that p0 (app id) and p1 (guid) name, or a refusal. */
    private Registration registration(Form f) {
        Registration r = registrations.get(f.get("p0"));
        if (r == null || !r.guid.equals(f.get("p1"))) {
            throw unknownApp();
        }
        return r;
    }

    private Registration registrationByGuid(String guid) {
        for (Registration r : registrations.values()) {
            if (r.guid.equals(guid)) {
                return r;
            }
        }
        return null;
    }

    private Registration registrationByGuidOrRefuse(String guid) {
        Registration r = registrationByGuid(guid);
        if (r == null) {
            throw unknownApp();
        }
        return r;
    }

    private static Refusal unknownApp() {
        return new Refusal("Okänd app", "Appen är inte registrerad hos servern. Registrera ditt telefonnummer igen.");
    }

    private Transaction transaction(Registration r, String id) {
        Transaction t = transactions.get(id);
        if (t == null || t.owner != r) {
            throw new Refusal("Okänt köp", "Servern känner inte till köpet " + id + ".");
        }
        return t;
    }

    private City city(String id) {
        City city = cities.get(number(id));
        if (city == null) {
            throw new Refusal("Okänd stad", "Servern känner inte till staden " + id + ".");
        }
        return city;
    }

    private ServerTicket newTicket(Product product, City city, String phone, String holderGuid) {
        ServerTicket t = new ServerTicket(String.valueOf(nextTicketId++), UUID.randomUUID().toString(), product, city);
        t.purchaseTime = System.currentTimeMillis();
        t.ownerPhone = phone;
        t.holderGuid = holderGuid;
        for (String[] price : prices) {
            if (number(price[1]) == city.id && number(price[2]) == product.selectedId) {
                t.priceCode = new BigDecimal(price[3].replace(',', '.')).stripTrailingZeros().toPlainString();
            }
        }
        tickets.put(t.id, t);
        return t;
    }

    /**
     * An order as TravelPlanParser (bt16) or TravelProductParser (qc59, withTimes) reads it:
     * order id, status (0 waiting, 1 declined, 2 paid, 3 already fetched), title, message, then
     * for a paid one its tickets and the patterns.
     */
    private String order(Transaction t, boolean withTimes) {
        switch (t.state) {
            case Transaction.PREPARED:
                return ok(t.id, 0, "Betalningen behandlas", "Biljetterna kommer när betalningen är klar.");
            case Transaction.DECLINED:
                return ok(t.id, 1, "Betalningen nekades", "Betalningen kunde inte genomföras. Inga pengar har dragits.");
            case Transaction.FETCHED:
                return ok(t.id, 3, "Redan hämtat", "Biljetterna från köpet finns redan i telefonen.");
            default:
                String a = ok(t.id, 2, "Tack för ditt köp!", "Dina biljetter finns under Mina biljetter.")
                        + tickets(t.tickets) + patterns();
                return withTimes ? a + tokens(t.tickets.size(), t.paidAt, t.createdAt) : a;
        }
    }

    /** A products block of ResponseParser.readProducts. */
    private static String tickets(List<ServerTicket> list) {
        StringBuilder a = new StringBuilder(token(list.size()));
        for (ServerTicket t : list) {
            List<String> zones = t.city.zones;
            a.append(token(t.id)).append(token(t.guid)).append(token(t.purchaseTime)).append(token(t.priceCode))
                    .append(token(t.city.name)).append(token(zones.get(0)))
                    .append(token(t.city.name)).append(token(zones.get(zones.size() - 1)))
                    .append(token("F")).append(translations(t.product))
                    .append(token(t.product.selectedId)).append(token(t.product.validityType));
            if (t.product.validityType == 0 || t.product.validityType == 1) {
                a.append(token(t.product.validityMinutes));
            }
            if (t.product.validityType == 1) {
                a.append(token(t.product.expiryMinute));
            }
            a.append(token("")).append(token("")).append(token(zones.size()));
            for (String zone : zones) {
                a.append(token(zone));
            }
        }
        return a.toString();
    }

    private static String translations(Product p) {
        StringBuilder a = new StringBuilder(token(p.names.size()));
        for (Map.Entry<String, String> name : p.names.entrySet()) {
            a.append(token(name.getKey())).append(token(name.getValue()));
        }
        return a.toString();
    }

    /**
     * A price-groups block: one pattern a day (Stockholm time) from yesterday on, colours from the
     * data file in turn and a rotation 0..7, all by the day's number.
     */
    private String patterns() {
        StringBuilder a = new StringBuilder(token(PATTERN_DAYS));
        LocalDate day = LocalDate.now(STOCKHOLM).minusDays(1);
        for (int i = 0; i < PATTERN_DAYS; i++, day = day.plusDays(1)) {
            long n = day.toEpochDay();
            int[] colours = patterns.get((int) Math.floorMod(n, (long) patterns.size()));
            a.append(token(colours[0])).append(token(colours[1])).append(token(Math.floorMod(n, 8L)))
                    .append(token(dayStart(day))).append(token(dayStart(day.plusDays(1))));
        }
        return a.toString();
    }

    private int currentAgreement() {
        return agreements.lastKey();
    }

    /** Title and paragraphs of an agreement version in a language (else Swedish), or null. */
    private synchronized String[] agreement(String id, String language) {
        Map<String, String[]> versions = agreements.get(number(id));
        if (versions == null) {
            return null;
        }
        return versions.containsKey(language) ? versions.get(language) : versions.get("sv");
    }

    private static long dayStart(LocalDate day) {
        return day.atStartOfDay(STOCKHOLM).toInstant().toEpochMilli();
    }

    private static List<String[]> pairs(List<String> ids, List<String> guids) {
        List<String[]> pairs = new ArrayList<>();
        for (int i = 0; i < ids.size() && i < guids.size(); i++) {
            pairs.add(new String[] {ids.get(i), guids.get(i)});
        }
        return pairs;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String token(Object value) {
        return String.valueOf(value).replace(RS, ' ') + RS;
    }

    /** "0", then each value, every one ended by the separator. */
    private static String ok(Object... values) {
        return token("0") + tokens(values);
    }

    private static String tokens(Object... values) {
        StringBuilder a = new StringBuilder();
        for (Object value : values) {
            a.append(token(value));
        }
        return a.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void loadData() throws IOException {
        InputStream in = TicketServer.class.getResourceAsStream("ticket-types.txt");
        if (in == null) {
            throw new IOException("ticketserver/ticket-types.txt is not on the class path");
        }
        CRC32 typesSum = new CRC32();
        CRC32 infoSum = new CRC32();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] p = line.split("\\|", -1);
                byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
                switch (p[0]) {
                    case "product":
                        products.add(new Product(p));
                        typesSum.update(bytes);
                        break;
                    case "city":
                        cities.put(Integer.parseInt(p[1]), new City(p));
                        typesSum.update(bytes);
                        break;
                    case "price":
                        prices.add(p);
                        typesSum.update(bytes);
                        break;
                    case "about":
                        about = p[1];
                        typesSum.update(bytes);
                        break;
                    case "info":
                        notices.add(p);
                        infoSum.update(bytes);
                        break;
                    case "campaign":
                        campaign = "T".equals(p[1]);
                        break;
                    case "pattern":
                        patterns.add(new int[] {Integer.parseInt(p[1], 16), Integer.parseInt(p[2], 16)});
                        break;
                    case "agreement":
                        agreements.computeIfAbsent(Integer.parseInt(p[1]), k -> new LinkedHashMap<>())
                                .put(p[2], Arrays.copyOfRange(p, 3, p.length));
                        break;
                    default:
                        throw new IOException("ticket-types.txt: unknown line: " + line);
                }
            }
        }
        // The tags change with the data and are never empty.
        ticketTypesTag = "tt" + Long.toHexString(typesSum.getValue());
        infoTag = "in" + Long.toHexString(infoSum.getValue());
    }

    // ---------------------------------------------------------------------------------------------
    // Model

    /** A request's form: its name/value pairs in order, names may repeat. */
    static final class Form {
        final List<String[]> pairs = new ArrayList<>();

        static Form parse(String encoded) {
            Form form = new Form();
            if (encoded != null && !encoded.isEmpty()) {
                for (String part : encoded.split("&")) {
                    int eq = part.indexOf('=');
                    String name = eq < 0 ? part : part.substring(0, eq);
                    String value = eq < 0 ? "" : part.substring(eq + 1);
                    form.pairs.add(new String[] {URLDecoder.decode(name, StandardCharsets.ISO_8859_1),
                            URLDecoder.decode(value, StandardCharsets.ISO_8859_1)});
                }
            }
            return form;
        }

        /** The first value of a name, or "" when there is none. */
        String get(String name) {
            for (String[] pair : pairs) {
                if (pair[0].equals(name)) {
                    return pair[1];
                }
            }
            return "";
        }

        List<String> all(String name) {
            List<String> values = new ArrayList<>();
            for (String[] pair : pairs) {
                if (pair[0].equals(name)) {
                    values.add(pair[1]);
                }
            }
            return values;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(get("m"));
            for (String[] pair : pairs) {
                if (!pair[0].equals("m")) {
                    s.append(' ').append(pair[0]).append('=').append(pair[1]);
                }
            }
            return s.toString();
        }
    }

    /** An answer "-1", title, message. */
    static final class Refusal extends RuntimeException {
        final String title;

        Refusal(String title, String message) {
            super(message);
            this.title = title;
        }
    }

    static final class Product {
        final int id;
        final int selectedId;
        final String code;
        final int validityType;
        final long validityMinutes;
        final int expiryMinute;
        final Map<String, String> names = new LinkedHashMap<>();

        Product(String[] p) {
            id = Integer.parseInt(p[1]);
            selectedId = Integer.parseInt(p[2]);
            code = p[3];
            validityType = Integer.parseInt(p[4]);
            validityMinutes = Long.parseLong(p[5]);
            expiryMinute = Integer.parseInt(p[6]);
            for (int i = 7; i < p.length; i++) {
                names.put(p[i].substring(0, p[i].indexOf('=')), p[i].substring(p[i].indexOf('=') + 1));
            }
        }
    }

    static final class City {
        final int id;
        final String name;
        final int x;
        final int y;
        final List<String> zones;

        City(String[] p) {
            id = Integer.parseInt(p[1]);
            name = p[2];
            x = Integer.parseInt(p[3]);
            y = Integer.parseInt(p[4]);
            zones = Arrays.asList(p[5].split(","));
        }
    }

    static final class Registration {
        final String appId;
        final String guid;
        final String klarnaKey;
        String phone;
        String pendingPhone;
        String code;
        boolean confirmed;

        Registration(String appId, String guid, String klarnaKey) {
            this.appId = appId;
            this.guid = guid;
            this.klarnaKey = klarnaKey;
        }
    }

    static final class Transaction {
        static final int PREPARED = 0;
        static final int DECLINED = 1;
        static final int PAID = 2;
        static final int FETCHED = 3;

        final String id;
        final Registration owner;
        final City city;
        final String amount;
        final int[] quantities;
        final List<ServerTicket> tickets = new ArrayList<>();
        final long createdAt = System.currentTimeMillis();
        long paidAt;
        String email;
        int state = PREPARED;

        Transaction(String id, Registration owner, City city, String amount, int[] quantities) {
            this.id = id;
            this.owner = owner;
            this.city = city;
            this.amount = amount;
            this.quantities = quantities;
        }
    }

    static final class ServerTicket {
        final String id;
        final String guid;
        final Product product;
        final City city;
        long purchaseTime;
        String priceCode = "0";
        /** The phone number the ticket is for. */
        String ownerPhone;
        /** The registration (guid) that holds it; null while handed out and not yet taken. */
        String holderGuid;
        long activatedAt;
        boolean consumed;

        ServerTicket(String id, String guid, Product product, City city) {
            this.id = id;
            this.guid = guid;
            this.product = product;
            this.city = city;
        }

        /** The app keeps the guid without dashes. */
        String guidKey() {
            return guid.replace("-", "");
        }

        boolean belongsTo(Registration r) {
            return r.guid.equals(holderGuid) || (holderGuid == null && r.phone != null && r.phone.equals(ownerPhone));
        }
    }
}
