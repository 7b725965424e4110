package ru.zenrenix.dispatch;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Stand-in for the taxi dispatch server that the driver app (ru.zenrenix.www.Network) logs in to
 * over TCP. It speaks the client's binary protocol (/work/shared/protocol.md; the client code is
 * the authority) from its own state, loaded from a data file (format: sample-data.txt beside this
 * class). Listens on 127.0.0.1 only, a thread per connection. A person on stdin or a test through
 * {@link #command} plays the dispatcher. Strings and tariff scripts go out in Cp1251 (the client
 * reads a script in its protocol charset).
 * Run: java ru.zenrenix.dispatch.DispatchServer port|0 [data-file]
 */
public class DispatchServer {
    static final Charset CS = Charset.forName("windows-1251");
    /** Order states (0..4 are also the state byte of old 20). */
    public static final int FREE = -1, OFFERED = 0, CONFIRMED = 1, ACCEPTED = 2, AT_PLACE = 3, INSIDE = 4,
            DONE = 5, FAILED = 6, CANCELLED = 7;
    /** Payload sizes of the client's old (fixed-layout) messages by type; -1 = unknown. 15 has a length. */
    static final int[] OLD = new int[64];
    static {
        Arrays.fill(OLD, -1);
        int[] k = {0, 6, 1, 0, 4, 8, 5, 2, 8, 4, 9, 4, 10, 4, 11, 5, 12, 4, 13, 0, 14, 9, 16, 0, 17, 0, 18, 0, 19, 0,
                20, 0, 21, 5, 22, 0, 24, 4, 25, 0, 26, 0, 27, 0, 28, 0, 29, 0, 31, 8, 32, 0, 36, 0, 41, 9};
        for (int i = 0; i < k.length; i += 2) OLD[k[i]] = k[i + 1];
    }

    public static class Driver {
        public final int login, hash;
        public String name, code, mark, model, color, plate, group;
        public int carId, state, tariff, groupId, auth, park = -1, pings;
        public float balance, lat, lon, speed;
        public boolean online;
        public Order order;
        /** Messages from the driver, "recipient:text". */
        public final List<String> messages = new ArrayList<>();
        public final List<Shift> shifts = new ArrayList<>();
        /** Photo inspection: view ids asked for and those uploaded. */
        public final List<Integer> plan = new ArrayList<>(), planOk = new ArrayList<>(),
                express = new ArrayList<>(), expressOk = new ArrayList<>();
        /** Parks whose orders the driver subscribed to (uni 194). */
        public final Set<Integer> subs = new TreeSet<>();
        /** Last text received per message kind, e.g. last.get("uni 125") = the order filters. */
        public final Map<String, String> last = new HashMap<>();
        Conn conn;

        Driver(String[] f) {
            login = num(g(f, 1), 0);
            hash = hash(g(f, 2));
            name = g(f, 3); code = g(f, 4); carId = num(g(f, 5), 0);
            mark = g(f, 6); model = g(f, 7); color = g(f, 8); plate = g(f, 9);
            balance = fnum(g(f, 10)); state = num(g(f, 11), 0); tariff = num(g(f, 12), 0);
            groupId = num(g(f, 13), 0); group = g(f, 14); auth = num(g(f, 15), 0);
        }

        public boolean connected() { return conn != null; }
    }

    public static class Order {
        public int id, park, tariff, state = FREE, finish, trip, usedTariff;
        public String src, dst, customer, phone, comment, bill = "";
        public char type;
        public boolean prior, cashlessPay;
        public long time;
        /** Route points: lat, lon, lat, lon ... (source first, destination last). */
        public float[] route = {};
        /** amount = price from the dispatcher; the rest come with the driver's terminate. */
        public float amount, total = -1, cash, cashless, bonus, card, dist;
        public Driver driver;
        long deadline;
        /** A market order: its market and market tariff, creator taxi, param values "CODE=value;..." (command market). */
        public int market, marketTariff;
        public String taxi = "", marketParams = "";
    }

    /** A shift a driver bought: id = template id * 100000 + day number; status 0 bought, 2 in work, 3 done. */
    public static class Shift {
        public final int id;
        public int status;
        Shift(int id) { this.id = id; }
    }

    final Map<String, List<String[]>> data = new HashMap<>();
    final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new TreeMap<>();
    final Map<Integer, List<Driver>> queues = new HashMap<>();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final List<String> sent = Collections.synchronizedList(new ArrayList<>());
    final Set<Conn> conns = new HashSet<>();
    /** Print each received line to stdout. */
    public volatile boolean echo;
    int port;
    ServerSocket ss;
    volatile boolean running;

    /** dataFile null = the sample (class-path resource, else stubs/ru/zenrenix/dispatch/sample-data.txt). */
    public DispatchServer(int port, String dataFile) throws IOException {
        this.port = port;
        InputStream in = dataFile != null ? new FileInputStream(dataFile)
                : DispatchServer.class.getResourceAsStream("sample-data.txt");
        if (in == null) in = new FileInputStream("stubs/ru/zenrenix/dispatch/sample-data.txt");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            load(r);
        }
    }

    void load(BufferedReader r) throws IOException {
        String l;
        String[] tariff = null;
        while ((l = r.readLine()) != null) {
            if (tariff != null) {
                if (l.equals(".")) tariff = null; else tariff[3] += l + "\n";
                continue;
            }
            if (l.isBlank() || l.startsWith("#")) continue;
            String[] f = l.split("\\|", -1);
            switch (f[0]) {
                case "driver": Driver d = new Driver(f); drivers.put(d.login, d); break;
                case "order": addOrder(f, 1); break;
                case "hist": {
                    Order o = addOrder(f, 3);
                    o.driver = drivers.get(num(f[1], 0));
                    o.state = num(f[2], 2) == 2 ? DONE : FAILED;
                    o.finish = unix(o.time) + 1800;
                    o.total = o.amount;
                    break;
                }
                case "tariff": case "tshift": case "rule": rows(f[0]).add(tariff = new String[]{f[0], f[1], g(f, 2), ""}); break;
                case "news": rows("news").add(new String[]{f[0], f[1], g(f, 2), g(f, 3), "" + now()}); break;
                default: rows(f[0]).add(f);
            }
        }
    }

    Order addOrder(String[] f, int k) {
        Order o = new Order();
        o.id = num(g(f, k), 0); o.park = num(g(f, k + 1), -1); o.src = g(f, k + 2); o.dst = g(f, k + 3);
        o.amount = fnum(g(f, k + 4)); o.time = System.currentTimeMillis() + num(g(f, k + 5), 0) * 60000L;
        o.customer = g(f, k + 6); o.phone = g(f, k + 7); o.comment = g(f, k + 8);
        o.type = g(f, k + 9).isEmpty() ? 'C' : g(f, k + 9).charAt(0);
        o.prior = g(f, k + 10).equals("1"); o.tariff = num(g(f, k + 11), 0); o.cashlessPay = g(f, k + 12).equals("1");
        String[] r = g(f, k + 13).isEmpty() ? new String[0] : g(f, k + 13).split("[;,]");
        o.route = new float[r.length];
        for (int i = 0; i < r.length; i++) o.route[i] = fnum(r[i]);
        orders.put(o.id, o);
        return o;
    }

    // ---------------------------------------------------------------- small helpers

    static String g(String[] f, int i) { return i < f.length ? f[i].trim() : ""; }
    static int num(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; } }
    static float fnum(String s) { try { return Float.parseFloat(s.trim().replace(',', '.')); } catch (Exception e) { return 0; } }

    /** Utils.hashString of the client: sum of (byte)c_i * 31^(n-1-i) in int arithmetic. */
    public static int hash(String s) {
        int r = 0, p = 1;
        for (int i = s.length() - 1; i >= 0; i--, p *= 31) r += (byte) s.charAt(i) * p;
        return r;
    }

    /** Local wall-clock seconds, as the client's Utils.date2UnixTime. */
    static int unix(long ms) { return (int) ((ms + TimeZone.getDefault().getOffset(ms)) / 1000); }
    static int now() { return unix(System.currentTimeMillis()); }
    static int today() { return Math.floorDiv(now(), 86400) * 86400; }

    List<String[]> rows(String k) { return data.computeIfAbsent(k, x -> new ArrayList<>()); }
    String[] row(String k, int id) {
        for (String[] r : rows(k)) if (num(r[1], 0) == id) return r;
        return null;
    }
    String opt(String k, String d) {
        for (String[] r : rows("set")) if (r[1].equals(k)) return g(r, 2);
        return d;
    }
    int opt(String k, int d) { return num(opt(k, "" + d), d); }

    List<Driver> q(int park) { return queues.computeIfAbsent(park, x -> new ArrayList<>()); }

    /** Free orders of a park list: park id, -1 no park, -2 free prior (-3/-4 are empty here). */
    List<Order> free(int park) {
        List<Order> l = new ArrayList<>();
        for (Order o : orders.values())
            if (o.state == FREE && (park == -2 ? o.prior : !o.prior && o.park == park)) l.add(o);
        return l;
    }

    /** The driver's queue: orders he took beside his current one. */
    List<Order> queue(Driver d) {
        List<Order> l = new ArrayList<>();
        for (Order o : orders.values()) if (o.driver == d && o != d.order && !o.prior && o.state >= CONFIRMED && o.state <= INSIDE) l.add(o);
        return l;
    }

    /** Orders of a park list (old 10 after uni 144): the free ones; -3 the driver's prior orders, -4 his queue. */
    void parkOrders(Conn c, int park) {
        List<Order> l = park == -4 ? queue(c.d) : free(park);
        if (park == -3) for (Order x : orders.values()) if (x.prior && x.driver == c.d && x.state <= INSIDE) l.add(x);
        StringBuilder b = new StringBuilder();
        for (Order x : l) b.append(b.length() > 0 ? "\4" : "").append(ostr(x));
        byte[] a = b.toString().getBytes(CS);
        Msg m = old(10).s(l.size()).i(a.length);
        for (Order x : l) m.i(x.id);
        c.send(uni(144).i(park));
        c.send(m.raw(a));
        if (!l.isEmpty()) extras(c, l);
    }

    /** Outgoing message: old = type byte + fixed layout; uni = 0x2B, short id, int len, payload. LE. */
    static class Msg {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final String name;
        final int uni;
        Msg(int uni, String name) { this.uni = uni; this.name = name; }
        Msg b(int v) { o.write(v); return this; }
        Msg s(int v) { return b(v).b(v >> 8); }
        Msg i(int v) { return s(v).s(v >> 16); }
        Msg f(float v) { return i(Float.floatToIntBits(v)); }
        Msg raw(byte[] a) { o.write(a, 0, a.length); return this; }
        Msg istr(String s) { byte[] a = s.getBytes(CS); return i(a.length).raw(a); }
        Msg bstr(String s) { byte[] a = s.getBytes(CS); a = Arrays.copyOf(a, Math.min(a.length, 255)); return b(a.length).raw(a); }
        byte[] bytes() {
            byte[] p = o.toByteArray();
            return uni < 0 ? p : new Msg(-1, "").b(0x2B).s(uni).i(p.length).raw(p).o.toByteArray();
        }
    }
    static Msg old(int t) { return new Msg(-1, "old " + t).b(t); }
    static Msg uni(int id) { return new Msg(id, "uni " + id); }

    /** Reads a received payload. */
    static class R {
        final byte[] a;
        int p;
        R(byte[] a) { this.a = a; }
        int b() { return a[p++]; }
        int s() { p += 2; return (a[p - 2] & 255) | a[p - 1] << 8; }
        int i() { p += 4; return (a[p - 4] & 255) | (a[p - 3] & 255) << 8 | (a[p - 2] & 255) << 16 | a[p - 1] << 24; }
        float f() { return Float.intBitsToFloat(i()); }
        String str(int n) { p += n; return new String(a, p - n, n, CS); }
        String istr() { return str(i()); }
        /** The ";"/","-joined filter lists of uni 125/143: "type:use:values ...". */
        String filters() {
            StringBuilder b = new StringBuilder();
            for (int n = i(); n > 0; n--) b.append(' ').append(i()).append(':').append(b()).append(':').append(istr());
            return b.toString().trim();
        }
    }

    // ---------------------------------------------------------------- network

    /** Binds 127.0.0.1 and starts accepting; returns the port. */
    public synchronized int start() throws IOException {
        ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        port = ss.getLocalPort();
        running = true;
        daemon(() -> {
            while (running) {
                try {
                    Conn c = new Conn(ss.accept());
                    synchronized (this) { conns.add(c); }
                    daemon(c);
                } catch (IOException e) { /* closed */ }
            }
        });
        daemon(() -> { // offers nobody answered go back to the free orders
            while (running) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                synchronized (this) {
                    boolean ch = false;
                    for (Order o : orders.values())
                        if (o.state == OFFERED && o.deadline < System.currentTimeMillis()) { release(o); ch = true; }
                    if (ch) changed();
                }
            }
        });
        return port;
    }

    static void daemon(Runnable r) { Thread t = new Thread(r, "dispatch"); t.setDaemon(true); t.start(); }

    public int getPort() { return port; }

    public synchronized void stop() {
        running = false;
        try { if (ss != null) ss.close(); } catch (IOException e) { /* ignore */ }
        for (Conn c : new ArrayList<>(conns)) c.close();
    }

    class Conn implements Runnable {
        final Socket s;
        final InputStream in;
        final OutputStream out;
        Driver d;
        int tariff, finish; // from uni 136 / uni 103, used by the next terminate
        float speed;

        Conn(Socket s) throws IOException { this.s = s; in = s.getInputStream(); out = s.getOutputStream(); }

        String who() { return d == null ? "?" : "" + d.login; }

        void send(Msg m) {
            try { out.write(m.bytes()); out.flush(); } catch (IOException e) { close(); }
            if (!m.name.equals("old 1")) sent.add("-> " + who() + " " + m.name);
        }

        void close() { try { s.close(); } catch (IOException e) { /* ignore */ } }

        byte[] read(int n) throws IOException {
            byte[] a = in.readNBytes(n);
            if (a.length < n) throw new EOFException();
            return a;
        }

        public void run() {
            try {
                for (int t; (t = in.read()) >= 0; ) {
                    if (t == 0x2B) {
                        R h = new R(read(6));
                        int id = h.s() & 0xFFFF, len = h.i();
                        if (len < 0) break;
                        handle(this, 1000 + id, new R(read(len)));
                    } else if (t == 15) {
                        byte[] n = read(2);
                        handle(this, t, new R(read((n[0] & 255) | (n[1] & 255) << 8)));
                    } else if (t < OLD.length && OLD[t] >= 0) {
                        handle(this, t, new R(read(OLD[t])));
                    } else {
                        rec(this, "old " + t, "unknown type, closing");
                        break;
                    }
                }
            } catch (IOException e) { /* dropped */
            } catch (RuntimeException e) {
                rec(this, "error", e.toString());
            } finally {
                close();
                gone(this);
            }
        }
    }

    synchronized void gone(Conn c) {
        conns.remove(c);
        if (c.d != null && c.d.conn == c) {
            c.d.conn = null;
            rec(c, "disconnected", "");
        }
    }

    synchronized void rec(Conn c, String kind, String text) {
        String l = "<- " + c.who() + " " + kind + (text.isEmpty() ? "" : " " + text);
        received.add(l);
        if (c.d != null) c.d.last.put(kind, text);
        if (echo) System.out.println(l);
        notifyAll();
    }

    boolean send(Driver d, Msg m) {
        if (d.conn == null) return false;
        d.conn.send(m);
        return true;
    }

    // ---------------------------------------------------------------- client messages

    synchronized void handle(Conn c, int k, R p) throws IOException {
        Driver d = c.d;
        String kind = k >= 1000 ? "uni " + (k - 1000) : "old " + k;
        if (d == null && k != 0 && k != 1 && k != 4 && k != 5 && k != 1001 && k != 1059 && k != 1072 && k != 1206) {
            rec(c, kind, "before login, ignored");
            return;
        }
        Order o;
        int id;
        switch (k) {
            case 1: c.send(old(1)); if (d != null) d.pings++; return;
            case 1059: c.send(uni(59).i(p.i())); return; // cache ack
            case 0: p.s(); id = p.i(); rec(c, kind, "app version " + (id >> 16) + "." + (id >> 8 & 255) + "." + (id & 255)); return;
            case 5: rec(c, kind, "proto " + p.s()); return;
            case 1001: rec(c, kind, "extra proto " + p.i()); return;
            case 1072: rec(c, kind, "car " + p.i()); return;
            case 1206: rec(c, kind, "device " + p.istr()); return;
            case 4: login(c, p.i(), p.i()); return;
            case 16: case 17: online(d, k == 16); rec(c, kind, k == 16 ? "online" : "offline"); c.send(old(k)); return;
            case 25: rec(c, kind, "balance?"); c.send(old(25).f(d.balance)); return;
            case 26: rec(c, kind, "ALARM"); c.send(old(26)); alarm(d); return;
            case 32: rec(c, kind, "client absent"); c.send(old(32)); return;
            case 36: rec(c, kind, "city ranges?"); c.send(cities()); return;
            case 1091: rec(c, kind, "zones?"); c.send(zones(true)); return;
            case 1092: rec(c, kind, "zone paths?"); c.send(zonePaths(true)); return;
            case 13: case 18: case 19: case 20: case 22: case 27: rec(c, kind, "ack"); return;
            case 1012: case 1044: case 1057: rec(c, kind, "ack"); return;
            case 8: { // crews of a park: uni 129 (fresh list, same count) then old 8
                int park = p.i();
                List<Driver> l = q(park);
                Msg m = uni(129).i(l.size());
                StringBuilder b = new StringBuilder();
                for (Driver x : l) {
                    m.i(x.state).i(0);
                    b.append(b.length() > 0 ? "\4" : "").append(x.code).append(' ').append(x.name).append(x.online ? "\1" : "");
                }
                byte[] a = b.toString().getBytes(CS);
                rec(c, kind, "crews of park " + park);
                c.send(m);
                c.send(old(8).s(a.length).raw(a));
                return;
            }
            case 9: register(d, p.i()); rec(c, kind, "register park " + d.park); return;
            case 10: {
                int park = p.i();
                rec(c, kind, "orders of park " + park);
                parkOrders(c, park);
                return;
            }
            case 11: id = p.i(); rec(c, kind, "take " + id + " min " + p.b()); take(c, orders.get(id), id); return;
            case 21: { int min = p.b(); id = p.i(); rec(c, kind, "confirm " + id + " min " + min); take(c, orders.get(id), id); return; }
            case 12: {
                id = p.i();
                rec(c, kind, "refuse " + id);
                o = orders.get(id);
                if (o == null || o.driver != d) o = d.order;
                if (o != null && o.state <= INSIDE) { release(o); changed(); }
                c.send(old(12));
                return;
            }
            case 1021: rec(c, kind, "refuse (border trip)"); if (d.order != null && d.order.state == OFFERED) { release(d.order); changed(); } return;
            case 1043: {
                id = p.i();
                rec(c, kind, "cancel prior " + id);
                o = orders.get(id);
                if (o != null && o.driver == d) { release(o); changed(); }
                c.send(uni(43));
                return;
            }
            case 28: case 29:
                rec(c, kind, k == 28 ? "at place" : "inside");
                if (d.order != null && d.order.state >= CONFIRMED) d.order.state = k == 28 ? AT_PLACE : INSIDE;
                return;
            case 1009: rec(c, kind, "taximeter " + (p.b() != 0 ? "started" : "stopped")); return;
            case 1109: { // sums of a terminate or calc-completed
                id = p.i();
                float cash = p.f(), less = p.f(), bonus = p.f(), card = p.f(), sum = p.f();
                rec(c, kind, "sums " + id + " cash " + cash + " cashless " + less + " bonus " + bonus + " card " + card + " sum " + sum);
                if ((o = orders.get(id)) != null) { o.cash = cash; o.cashless = less; o.bonus = bonus; o.card = card; }
                return;
            }
            case 1136: c.tariff = p.i(); rec(c, kind, "tariff " + c.tariff); return;
            case 1103: { int st = p.i(); c.finish = p.i(); rec(c, kind, "times " + st + " " + c.finish); return; }
            case 14: { // terminate
                float total = p.f();
                boolean ok = p.b() != 0;
                id = p.i();
                o = orders.get(id);
                if (o != null && o.driver == d && o.state <= INSIDE) {
                    o.state = ok ? DONE : FAILED;
                    o.total = total;
                    o.usedTariff = c.tariff;
                    o.finish = c.finish != 0 ? c.finish : now();
                    if (d.order == o) d.order = null;
                }
                rec(c, kind, "terminate " + id + (ok ? " done" : " failed") + " total " + total); // recorded once the driver is free, so an offer after it finds him free
                if (d.order == null || d.order.id == id) c.send(old(14));
                return;
            }
            case 1065: {
                id = p.i();
                String bill = p.istr();
                rec(c, kind, "bill " + id + " " + bill.replace('\n', ' '));
                if ((o = orders.get(id)) != null) o.bill = bill;
                return;
            }
            case 1006: {
                id = p.i();
                float dist = p.f();
                p.p += 20;
                int trip = p.i();
                rec(c, kind, "trip " + id + " distance " + dist + " time " + trip);
                if ((o = orders.get(id)) != null) { o.dist = dist; o.trip = trip; }
                return;
            }
            case 1154: { float t = p.f(); id = p.i(); rec(c, kind, "calc completed " + id + " total " + t + " bill " + p.istr().replace('\n', ' ') + " distance " + p.f() + " time " + p.i()); return; }
            case 1017: rec(c, kind, "border " + (p.b() != 0 ? "done" : "failed")); return;
            case 41: { int st = p.b(); int type = p.i(); rec(c, kind, "border " + (st == 0 ? "start" : "close") + " type " + type + " sum " + p.f()); return; }
            case 1133: {
                id = p.i();
                int kd = p.b();
                rec(c, kind, "payment order " + id + " kind " + kd + " amount " + p.f() + " pan " + p.istr() + " payment " + p.istr()
                        + " date " + p.i() + " phone " + p.istr() + " currency " + p.i() + " xml " + p.istr() + " system " + p.i());
                return;
            }
            case 1105: rec(c, kind, "cashless order " + p.i() + " count " + p.i()); return;
            case 1170: rec(c, kind, "addresses " + p.istr() + " " + p.f() + " " + p.f() + " -> " + p.istr() + " " + p.f() + " " + p.f()); return;
            case 15: {
                String t = p.str(p.a.length);
                d.messages.add(t);
                rec(c, kind, "message " + t);
                c.send(old(18));
                return;
            }
            case 1127: c.speed = p.f(); p.i(); p.b(); return; // GPS, recorded with its old 31
            case 31:
                d.lat = p.f(); d.lon = p.f(); d.speed = c.speed;
                rec(c, "uni 127", "gps " + d.lat + " " + d.lon + " speed " + d.speed);
                return;
            case 1030: rec(c, kind, "crew states?"); c.send(crewStates()); return;
            case 1031: {
                id = p.i();
                String[] r = row("state", id);
                if (r != null && g(r, 4).equals("1")) d.state = id;
                rec(c, kind, "set crew state " + id + (d.state == id ? "" : " refused"));
                c.send(uni(31).i(d.state));
                return;
            }
            case 1045: rec(c, kind, "templates?"); c.send(templates()); return;
            case 1052: rec(c, kind, "news?"); c.send(newsList()); return;
            case 1053: {
                id = p.i();
                rec(c, kind, "news item " + id);
                String[] r = row("news", id);
                if (r != null) c.send(uni(53).i(id).i(1).i(num(r[4], 0)).i(num(r[4], 0)).istr(r[2]).istr(r[3]));
                return;
            }
            case 1066: rec(c, kind, "time?"); c.send(uni(66).i(now())); return;
            case 1068: {
                rec(c, kind, "tariffs?");
                Msg m = uni(68).i(rows("tariff").size()).i(opt("tariffver", 1));
                for (String[] r : rows("tariff")) m.i(num(r[1], 0)).istr(r[2]).raw(exec(r));
                c.send(m);
                return;
            }
            case 1201: {
                id = p.i();
                rec(c, kind, "tariff " + id + "?");
                String[] r = row("tariff", id);
                if (r != null) c.send(uni(201).i(id).i(opt("tariffver", 1)).istr(r[2]).raw(exec(r)));
                return;
            }
            case 1081: case 1119: case 1120: rules(c, k, p); return;
            case 1041: history(c, d, p.i()); return;
            case 1013: {
                int day = p.i();
                if (day == 0) day = today();
                rec(c, kind, "shift plan " + day);
                List<String[]> l = rows("shift");
                Msg m = uni(13).i(day).b(l.size()), e = uni(27).b(l.size());
                for (String[] r : l) {
                    int sid = num(r[1], 0) * 100000 + Math.floorDiv(day, 86400);
                    shift(m.i(sid).bstr(r[2]), sid).b(num(g(r, 6), 1));
                    e.i(sid).b(num(g(r, 7), 1)).i(num(r[4], 0));
                }
                c.send(m);
                c.send(e);
                return;
            }
            case 1014: { id = p.i(); int res = buy(d, id); rec(c, kind, "buy shift " + id + " result " + res); buyReply(c, res, id); return; }
            case 1015: {
                int page = p.b(), n = d.shifts.size(), pages = (n + 9) / 10;
                rec(c, kind, "shift history page " + page);
                List<Shift> l = d.shifts.subList(Math.min(n, page * 10), Math.min(n, page * 10 + 10));
                Msg m = uni(15).b(page).b(pages).b(l.size()), e = uni(28).b(l.size());
                for (Shift s : l) {
                    String[] r = row("shift", s.id / 100000);
                    shift(m.i(s.id).bstr(g(r, 2)), s.id).b(s.status);
                    e.i(s.id).b(num(g(r, 7), 1)).i(num(g(r, 4), 0));
                }
                c.send(m);
                c.send(e);
                return;
            }
            case 1016: {
                id = p.i();
                Shift s = find(d, id);
                boolean ok = s != null && s.status <= 1;
                if (ok) { d.shifts.remove(s); d.balance += fnum(g(row("shift", id / 100000), 5)); c.send(old(25).f(d.balance)); }
                rec(c, kind, "sell shift " + id + (ok ? " ok" : " refused"));
                c.send(uni(16).b(ok ? 0 : 1));
                return;
            }
            case 1165: {
                rec(c, kind, "current shift?");
                for (Shift s : d.shifts)
                    if (s.status == 2) {
                        String[] r = row("shift", s.id / 100000);
                        c.send(shift(uni(165).istr(g(r, 2)), s.id).b(num(g(r, 6), 1)).b(num(g(r, 7), 1)).i(num(g(r, 4), 0)));
                    }
                return;
            }
            case 1192: {
                rec(c, kind, "shifts to select?");
                List<Shift> l = new ArrayList<>();
                for (Shift s : d.shifts) if (s.status == 0 || s.status == 2) l.add(s);
                for (String[] r : rows("shift")) {
                    Shift s = new Shift(num(r[1], 0) * 100000 + today() / 86400);
                    s.status = 3;
                    if (find(d, s.id) == null) l.add(s);
                }
                Msg m = uni(192).i(l.size());
                for (Shift s : l) {
                    String[] r = row("shift", s.id / 100000);
                    shift(m.i(s.id).istr(g(r, 2)), s.id).b(num(g(r, 6), 1)).b(num(g(r, 7), 1)).i(num(g(r, 4), 0)).i(0).i(s.status);
                }
                c.send(m);
                return;
            }
            case 1191: {
                id = p.i();
                int res = find(d, id) == null ? buy(d, id) : 0;
                rec(c, kind, "start shift " + id + (res == 0 ? "" : " refused " + res));
                if (res != 0) { buyReply(c, res, id); c.send(old(17)); return; }
                find(d, id).status = 2;
                online(d, true);
                c.send(old(16));
                return;
            }
            case 1180: rec(c, kind, "camera angles?"); c.send(angles()); return;
            case 1182: {
                int type = p.b();
                id = p.i();
                String guid = p.istr();
                int n = p.i();
                rec(c, kind, "photo type " + type + " id " + id + " guid " + guid + " bytes " + n);
                (d.plan.contains(id) ? d.planOk : d.expressOk).add(id);
                c.send(inspection(d));
                return;
            }
            case 1194: case 1195: {
                id = p.i();
                rec(c, kind, (k == 1194 ? "subscribe " : "unsubscribe ") + id);
                if (k == 1195) d.subs.remove(id);
                else { d.subs.add(id); subscription(c, id); }
                return;
            }
            case 1125: rec(c, kind, "order filters " + p.filters()); return;
            case 1143: rec(c, kind, "distribution params " + p.filters()); return;
            case 1153: rec(c, kind, "use distribution " + p.b() + " " + p.b()); return;
            case 1141: rec(c, kind, "release address " + p.istr() + " " + p.f() + " " + p.f()); return;
            case 1095: rec(c, kind, "release park " + p.i() + " time " + p.i()); return;
            case 1124: rec(c, kind, "ping statistics " + p.i() + " avg " + p.i() + " count " + p.i()); return;
            case 1175: {
                StringBuilder b = new StringBuilder();
                for (int n = p.i(); n > 0; n--) b.append(' ').append(p.i());
                rec(c, kind, "orders by id" + b);
                return;
            }
            case 24: { // a free prior order taken for later: "pre-got" (old 24), my prior orders changed (uni 62)
                id = p.i();
                o = orders.get(id);
                boolean ok = o != null && o.prior && o.state == FREE;
                rec(c, kind, "take prior " + id + (ok ? "" : " refused"));
                if (!ok) { c.send(old(34).i(id)); return; }
                o.driver = d;
                o.state = ACCEPTED;
                c.send(old(24));
                c.send(uni(62));
                changed();
                return;
            }
            case 1086: { // a free order into the queue of a driver on an order (up to set queue N): uni 86 code, the queue (-4)
                id = p.i();
                o = orders.get(id);
                int code = o != null && o.state == FREE && d.order != null && queue(d).size() < opt("queue", 0) ? 0 : 1;
                rec(c, kind, "queue " + id + " code " + code);
                if (code == 0) { o.driver = d; o.state = CONFIRMED; changed(); }
                c.send(uni(86).i(code));
                if (code == 0) parkOrders(c, -4);
                return;
            }
            case 1116: case 1158: rec(c, kind, "order " + p.i()); return;
            case 1106: rec(c, kind, "markets?"); c.send(markets()); return;
            case 1089: rec(c, kind, "market tariffs?"); c.send(marketTariffs(true)); c.send(marketCities()); return;
            default: rec(c, kind, "len " + p.a.length);
        }
    }

    void login(Conn c, int login, int hash) {
        Driver d = drivers.get(login);
        int code = d == null || d.hash != hash ? 1 : d.auth;
        rec(c, "old 4", "login " + login + (code == 0 ? " ok" : " auth error " + code));
        if (code != 0) {
            c.send(uni(26).b(code));
            try { c.s.shutdownOutput(); } catch (IOException e) { /* ignore */ }
            return;
        }
        if (d.conn != null && d.conn != c) { d.conn.send(old(30)); d.conn.close(); }
        d.conn = c;
        c.d = d;
        int proto = opt("proto", 99);
        byte[] n = d.name.getBytes(CS), cc = d.code.getBytes(CS);
        c.send(uni(1).s(proto));
        c.send(uni(5).s(n.length).s(cc.length).raw(n).raw(cc));
        c.send(uni(100).istr(d.mark).istr(d.model).istr(d.color).istr(d.plate).i(d.groupId).istr(d.group));
        c.send(uni(23).b(rows("shift").isEmpty() ? 0 : 1));
        c.send(uni(48).b(1));
        c.send(uni(82).b(opt("stopbtn", 1))); // the taximeter's stoppage and pause buttons
        c.send(uni(93).b(opt("pausebtn", 1)));
        c.send(uni(80).b(opt("taximeter", 1)).b(opt("handsumrestrict", 0)));
        c.send(zones(false)); // versions only: the app asks for what it lacks (before old 27, so the zones come before the cities)
        c.send(zonePaths(false));
        c.send(old(27).i(opt("driverstates", 3)).b(0).i(opt("tariffver", 1)).i(opt("cityver", 1))
                .b(0).b(0).b(0).i(d.tariff).bstr(opt("phone", "")));
        c.send(uni(66).i(now()));
        c.send(uni(58).istr(opt("minutes", "5,10,15")));
        String[] min = opt("minutes", "5,10,15").split(",");
        Msg rel = uni(142).b(opt("releasepark", 1)).i(min.length);
        for (String s : min) rel.i(num(s, 0));
        c.send(uni(94).b(opt("release", 1)));
        c.send(rel);
        c.send(allowed(uni(125), "filter"));
        c.send(allowed(uni(143), "distrib").b(opt("distriboff", 1)));
        c.send(crewStates());
        c.send(uni(31).i(d.state));
        c.send(parks());
        c.send(parkStates());
        if (opt("queue", 0) > 0) c.send(uni(85).i(opt("queue", 0)));
        if (opt("notify", 0) == 1) c.send(uni(99).b(1).b(1).b(1).i(0).i(0).b(0).b(0)); // notices of new free orders
        c.send(templates());
        c.send(uni(52).i(1).b(0)); // the news version only: the app asks for the list (uni 52)
        String fast = opt("fasttake", ""); // the fast-take button: its minutes (0 "I'm here"), or accept: the accept button (uni 185)
        if (!fast.isEmpty()) c.send(uni(111).b(1).b(num(fast, 0)));
        if (fast.equals("accept")) c.send(uni(185).b(1));
        marketVersions(c);
        c.send(old(25).f(d.balance));
        List<String[]> acc = new ArrayList<>();
        for (String[] r : rows("acc")) if (num(r[1], 0) == d.login) acc.add(r);
        Msg a = uni(36).i(acc.size());
        for (String[] r : acc) a.istr(g(r, 2)).istr(g(r, 3));
        c.send(a);
        for (String[] r : rows("prio"))
            if (num(r[1], 0) == d.login) c.send(uni(128).i(num(g(r, 2), 0)).i(num(g(r, 3), 0)).i(num(g(r, 4), 0)));
        if ((opt("topup", 0) & 1) != 0) { c.send(uni(174).istr("crew" + d.login)); c.send(uni(177).b(1)); } // pay gateway id, online top-up
        if ((opt("topup", 0) & 2) != 0) c.send(uni(134).b(1)); // top-up with a card reader
        if (proto >= 141) {
            Msg m = uni(200).i(rows("tariff").size());
            for (String[] r : rows("tariff")) m.i(num(r[1], 0)).i(opt("tariffver", 1));
            c.send(m);
        }
        c.send(old(d.online ? 16 : 17));
        if (d.park != -1) { c.send(old(9).i(d.park)); c.send(old(22).s(q(d.park).indexOf(d) + 1)); }
        rules(c);
        if (d.order != null) offer(c, d.order, d.order.state); else c.send(old(44));
    }

    // ---------------------------------------------------------------- tariff shifts, sounds and their play rules

    /** At login: the tariff shift (uni 2), the sound play rules' version (uni 120) and those of the taximeter (uni 118),
     *  the sounds' ids and hashes (uni 119), the driver's sounds for the app's events (uni 186). */
    void rules(Conn c) {
        if (opt("tshift", 0) > 0) c.send(uni(2).i(opt("tshiftver", 1)).i(opt("tshift", 0)));
        if (!rows("rule").isEmpty()) c.send(uni(120).i(opt("rulever", 1)).b(0));
        if (opt("startrule", 0) > 0 || opt("finishrule", 0) > 0) c.send(uni(118).i(opt("startrule", 0)).i(opt("finishrule", 0)));
        if (!rows("sound").isEmpty()) c.send(soundList(null));
        if (!rows("event").isEmpty()) {
            Msg m = uni(186).i(rows("event").size());
            for (String[] r : rows("event")) m.i(num(r[1], 0)).i(num(g(r, 2), 0));
            c.send(m);
        }
    }

    /** The client asks for the tariff shifts (uni 81), the sounds of the ids (uni 119), the play rules (uni 120). */
    void rules(Conn c, int k, R p) {
        if (k == 1119) {
            Set<Integer> ids = new TreeSet<>();
            for (int n = p.i(); n > 0; n--) ids.add(p.i());
            rec(c, "uni 119", "sounds " + ids.toString().replaceAll("[\\[\\],]", ""));
            c.send(soundList(ids));
            return;
        }
        String kind = k == 1081 ? "tshift" : "rule";
        rec(c, "uni " + (k - 1000), kind.equals("rule") ? "sound play rules?" : "tariff shifts?");
        Msg m = uni(k - 1000);
        if (k == 1081) m.i(rows(kind).size()).i(opt("tshiftver", 1));
        else m.i(opt("rulever", 1)).b(1).i(rows(kind).size());
        for (String[] r : rows(kind)) m.i(num(r[1], 0)).istr(r[2]).raw(exec(r));
        c.send(m);
    }

    /** Uni 119: the sounds' ids and MD5 hashes (ids null), else those sounds with their files. */
    Msg soundList(Set<Integer> ids) {
        Msg m = uni(119).i(opt("soundver", 1)).b(ids == null ? 0 : 1);
        List<String[]> l = new ArrayList<>();
        for (String[] r : rows("sound")) if (ids == null || ids.contains(num(r[1], 0))) l.add(r);
        m.i(l.size());
        for (String[] r : l) {
            byte[] a = g(r, 2).getBytes(StandardCharsets.UTF_8);
            m.i(num(r[1], 0)).istr(md5(a));
            if (ids != null) m.i(a.length).raw(a);
        }
        return m;
    }

    static String md5(byte[] a) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("MD5").digest(a)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "sound ID TEXT": a sound (its file: the text's bytes) added or changed, a new version of the list to all;
     *  "event NUMBER SOUND": the app's event plays the sound (uni 186 to all). */
    String sounds(String[] a) {
        rows(a[0]).removeIf(r -> r[1].equals(a[1]));
        rows(a[0]).add(new String[]{a[0], a[1], a.length > 2 ? a[2] : ""});
        if (a[0].equals("sound")) command("set soundver " + (opt("soundver", 1) + 1));
        for (Driver x : drivers.values()) if (x.conn != null) rules(x.conn);
        return "ok";
    }

    /** A driver's alarm goes to every other connected driver (uni 107); returns how many got it. */
    int alarm(Driver from) {
        Msg m = uni(107).istr(from.name).istr("").istr(from.code).f(from.lat).f(from.lon);
        int n = 0;
        for (Driver x : drivers.values()) if (x != from && send(x, m)) n++;
        return n;
    }

    void online(Driver d, boolean on) {
        d.online = on;
        for (Shift s : d.shifts) {
            String[] r = row("shift", s.id / 100000);
            int st = (s.id % 100000) * 86400 + num(g(r, 3), 0) * 3600;
            if (on && s.status == 0 && st <= now() && now() < st + num(g(r, 4), 0) * 3600) { s.status = 2; break; }
            if (!on && s.status == 2) s.status = 3;
        }
    }

    void register(Driver d, int park) {
        int prev = d.park;
        if (park == prev && park != -1) { send(d, old(9).i(park)); send(d, old(22).s(q(park).indexOf(d) + 1)); return; }
        q(prev).remove(d);
        d.park = row("park", park) != null ? park : -1;
        if (d.park != -1) q(d.park).add(d);
        send(d, old(9).i(d.park));
        if (d.park != -1) send(d, old(22).s(q(d.park).size()));
        List<Driver> l = q(prev);
        if (prev != -1 && prev != d.park) for (int i = 0; i < l.size(); i++) send(l.get(i), old(22).s(i + 1));
        changed();
    }

    /** The driver asks for a free order (old 11) or confirms an offer (old 21): first come gets it. */
    void take(Conn c, Order o, int id) {
        Driver d = c.d;
        if (o != null && (o.state == FREE || o.driver == d && o.state <= INSIDE) && (d.order == null || d.order == o)) {
            o.driver = d;
            d.order = o;
            c.send(old(11));
            if (o.state <= OFFERED) {
                o.state = CONFIRMED;
                if (opt("autoaccept", 1) == 1) accept(d);
                changed();
            }
        } else c.send(old(34).i(id));
    }

    void accept(Driver d) {
        d.order.state = ACCEPTED;
        send(d, old(13).i(d.order.id));
    }

    void release(Order o) {
        if (o.driver != null && o.driver.order == o) o.driver.order = null;
        o.driver = null;
        o.state = FREE;
    }

    int buy(Driver d, int id) {
        String[] r = row("shift", id / 100000);
        if (r == null) return 1;
        if (find(d, id) != null) return 8;
        float cost = fnum(g(r, 5));
        if (d.balance < cost) return 3;
        d.balance -= cost;
        d.shifts.add(new Shift(id));
        send(d, old(25).f(d.balance));
        return 0;
    }

    void buyReply(Conn c, int res, int id) {
        Msg m = uni(14).b(res);
        c.send(opt("proto", 99) >= 146 ? m.i(res == 0 ? id : 0) : m);
    }

    static Shift find(Driver d, int id) {
        for (Shift s : d.shifts) if (s.id == id) return s;
        return null;
    }

    /** Appends start, finish, cost of a shift id (template * 100000 + day number). */
    Msg shift(Msg m, int id) {
        String[] r = row("shift", id / 100000);
        int st = (id % 100000) * 86400 + num(g(r, 3), 0) * 3600;
        return m.i(st).i(st + num(g(r, 4), 0) * 3600).f(fnum(g(r, 5)));
    }

    void history(Conn c, Driver d, int day) {
        if (day == 0) day = today();
        rec(c, "uni 41", "orders history " + day);
        List<Order> l = new ArrayList<>();
        for (Order o : orders.values())
            if (o.driver == d && o.state >= DONE && o.state <= FAILED && o.finish >= day && o.finish < day + 86400 && l.size() < 127) l.add(o);
        Msg m = uni(41).i(day).b(l.size()), s = uni(188).b(l.size()), t = uni(70).b(l.size());
        for (Order o : l) {
            m.i(o.id).b(o.state == DONE ? 2 : 3).bstr(o.src).bstr(o.dst).i(unix(o.time)).i(o.finish).bstr(o.customer).bstr("")
                    .bstr(o.phone).bstr(tariffName(o.tariff)).i(o.tariff).b(0).b(0).bstr("").f(o.total >= 0 ? o.total : o.amount)
                    .b(0).b(0).b(o.prior ? 1 : 0).b(0).bstr(o.comment);
            s.i(o.id).f(0).f(o.cash).f(o.cashless).f(o.bonus).f(o.card);
            t.i(o.id).b(0).b(0);
        }
        c.send(m);
        c.send(s);
        c.send(t);
    }

    // ---------------------------------------------------------------- server messages

    String tariffName(int id) { String[] r = row("tariff", id); return r == null ? "" : r[2]; }

    static byte[] exec(String[] tariff) {
        byte[] a = tariff[3].getBytes(CS);
        return new Msg(-1, "").i(a.length).raw(a).o.toByteArray();
    }

    /** Order string of old 10/20: a control byte starts each field (\1 source ... \13 phone). */
    String ostr(Order o) {
        String t = tariffName(o.tariff);
        return "\1" + o.src + "\2" + o.customer + "\3" + o.dst + "\5" + new SimpleDateFormat("dd.MM.yy HH:mm").format(new Date(o.time))
                + (t.isEmpty() ? "" : "\7" + t) + "\10" + o.comment + "\11" + o.amount + "\12" + o.type + "\13" + o.phone;
    }

    /** The extras after an order message: uni 69 (payment kind, 0 = cashless), uni 4 (the tariff of those that have one),
     *  then uni 32 (prior, discounts). */
    void extras(Conn c, List<Order> l) {
        Msg p = uni(69).s(l.size()), m = uni(32).s(l.size()), t = uni(4).s((int) l.stream().filter(o -> o.tariff > 0).count());
        for (Order o : l) {
            p.i(o.id).b(0).b(o.cashlessPay ? 0 : 1);
            m.i(o.id).b(o.prior ? 1 : 0).f(0).f(0);
            if (o.tariff > 0) t.i(o.id).b(0).i(o.tariff).b(0); // not personal
        }
        c.send(p);
        if (t.o.size() > 2) c.send(t);
        marketExtras(c, l);
        c.send(m);
    }

    void offer(Conn c, Order o, int state) {
        byte[] a = ostr(o).getBytes(CS);
        c.send(old(20).i(o.id).i(a.length).b(state).b(opt("delay", 30)).raw(a));
        if (o.route.length > 0) { // uni 102: client, params, stops and the route's points
            Msg m = uni(102).s(1).i(o.id).i(0).istr("").istr("").istr("").i(0).istr("").istr("").i(0).i(0).i(o.route.length / 2);
            for (float v : o.route) m.f(v);
            c.send(m);
        }
        extras(c, List.of(o));
    }

    /** City polygons (uni 50, the answer to old 36): id, name, points. */
    Msg cities() {
        Msg m = uni(50).i(opt("cityver", 1)).i(rows("city").size());
        for (String[] r : rows("city")) points(m.i(num(r[1], 0)).istr(g(r, 2)), g(r, 3));
        return m;
    }

    /** Zones (uni 91): the version, with full the list (id, name, in / out / stop costs, points). */
    Msg zones(boolean full) {
        Msg m = uni(91).i(opt("zonesver", 1)).b(full ? 1 : 0);
        if (!full) return m;
        m.i(rows("zone").size());
        for (String[] r : rows("zone"))
            points(m.i(num(r[1], 0)).istr(g(r, 2)).f(fnum(g(r, 3))).f(fnum(g(r, 4))).f(fnum(g(r, 5))), g(r, 6));
        return m;
    }

    /** Costs between zones (uni 92): the version, with full the list (id, from zone, to zone, cost). */
    Msg zonePaths(boolean full) {
        Msg m = uni(92).i(opt("zonepathsver", 1)).b(full ? 1 : 0);
        if (!full) return m;
        m.i(rows("zonepath").size());
        for (String[] r : rows("zonepath"))
            m.i(num(r[1], 0)).i(num(g(r, 2), 0)).i(num(g(r, 3), 0)).f(fnum(g(r, 4)));
        return m;
    }

    /** Appends "lat,lon;lat,lon..." as a count and float pairs. */
    static Msg points(Msg m, String s) {
        String[] p = s.isEmpty() ? new String[0] : s.split(";");
        m.i(p.length);
        for (String x : p) m.f(fnum(x.split(",")[0])).f(fnum(g(x.split(","), 1))); // lat, lon
        return m;
    }

    Msg crewStates() {
        Msg m = uni(30).i(opt("statesver", 1)).i(rows("state").size());
        for (String[] r : rows("state")) m.i(num(r[1], 0)).b(num(g(r, 2), 0)).istr(g(r, 3)).b(num(g(r, 4), 0));
        return m;
    }

    Msg parks() {
        StringBuilder b = new StringBuilder();
        for (String[] r : rows("park")) b.append(b.length() > 0 ? "\4" : "").append(g(r, 2));
        byte[] a = b.toString().getBytes(CS);
        Msg m = old(6).s(rows("park").size()).s(a.length);
        for (String[] r : rows("park")) m.i(num(r[1], 0));
        return m.raw(a);
    }

    Msg parkStates() {
        List<Integer> ids = new ArrayList<>(List.of(-1, -2));
        for (String[] r : rows("park")) ids.add(num(r[1], 0));
        Msg m = uni(98).i(ids.size());
        for (int id : ids) {
            List<Order> l = free(id);
            m.i(id).i(id < 0 ? 0 : q(id).size()).i(l.size());
            for (Order o : l) m.i(o.id).b(1);
        }
        return m;
    }

    /** The order filters (uni 125) or distribution params (uni 143) the driver may set: type, use, choices. */
    Msg allowed(Msg m, String kind) {
        m.i(rows(kind).size());
        for (String[] r : rows(kind)) m.i(num(r[1], 0)).b(1).istr(g(r, 2));
        return m;
    }

    Msg templates() {
        Msg m = uni(45).i(opt("tplver", 1)).b(1).i(rows("tpl").size());
        for (String[] r : rows("tpl")) m.istr(g(r, 1));
        return m;
    }

    Msg newsList() {
        Msg m = uni(52).i(1).b(1).i(rows("news").size());
        for (String[] r : rows("news")) m.i(num(r[1], 0)).i(1).istr(r[2]);
        return m;
    }

    Msg angles() {
        Msg m = uni(180).i(opt("anglesver", 1)).b(1).i(rows("angle").size());
        for (String[] r : rows("angle")) m.i(num(r[1], 0)).istr(g(r, 2));
        return m;
    }

    Msg inspection(Driver d) {
        Msg m = uni(181).b(d.plan.isEmpty() ? 0 : 1).i(24).f(5).i(now()).b(d.planOk.containsAll(d.plan) ? 0 : 1)
                .b(d.expressOk.containsAll(d.express) ? 0 : 1).b(1); // needed while a photo is not in
        for (List<Integer> l : List.of(d.plan, d.planOk, d.express, d.expressOk)) {
            if (l == d.express) m.b(1); // cancel allowed
            m.i(l.size());
            for (int v : l) m.i(v);
        }
        return m;
    }

    /** Full refresh of a subscribed park list: uni 196 + details uni 197 + uni 32. */
    void subscription(Conn c, int park) {
        List<Order> l = free(park);
        Msg m = uni(196).i(park).b(1).i(l.size()), e = uni(197).s(l.size());
        for (Order o : l) {
            m.i(o.id).b(1);
            e.i(o.id).istr(o.src).istr(o.dst).istr("").f(o.amount).istr(o.phone).istr(o.comment).istr(o.customer).b(1).b(0);
        }
        c.send(m);
        if (!l.isEmpty()) { c.send(e); extras(c, l); }
    }

    /** Orders or park queues changed: every logged-in driver gets the park states and its subscriptions. */
    void changed() {
        Msg st = parkStates();
        for (Driver d : drivers.values())
            if (d.conn != null) {
                d.conn.send(st);
                for (int p : d.subs) subscription(d.conn, p);
            }
    }

    // ---------------------------------------------------------------- order markets

    /** At login the versions only (uni 106, uni 89): the client asks for the lists when its own differ. */
    void marketVersions(Conn c) {
        if (rows("market").isEmpty()) return;
        c.send(uni(106).i(opt("marketver", 1)).b(0));
        c.send(marketTariffs(false));
    }

    /** uni 106 in full: each market's id, name, type, creator taxi shown, orders may be queued. */
    Msg markets() {
        Msg m = uni(106).i(opt("marketver", 1)).b(1).i(rows("market").size());
        for (String[] r : rows("market")) m.i(num(r[1], 0)).istr(g(r, 2)).i(num(g(r, 3), 1)).b(num(g(r, 4), 0)).b(num(g(r, 5), 0));
        return m;
    }

    List<String[]> marketTariffRows(String market) {
        List<String[]> l = new ArrayList<>();
        for (String[] t : rows("mtariff")) if (g(t, 1).equals(market)) l.add(t);
        return l;
    }

    /** uni 89: each market's tariffs version; in full also its tariffs: id, name, script (base64), params code:descr:type:default. */
    Msg marketTariffs(boolean full) {
        Msg m = uni(89).b(full ? 1 : 0).i(rows("market").size());
        for (String[] r : rows("market")) {
            m.i(num(r[1], 0)).i(opt("mtariffver", 1));
            if (!full) continue;
            List<String[]> l = marketTariffRows(r[1]);
            m.i(l.size());
            for (String[] t : l) {
                String[] script = row("tariff", num(g(t, 4), 0)), ps = g(t, 5).isEmpty() ? new String[0] : g(t, 5).split(";");
                m.i(num(t[2], 0)).istr(g(t, 3)).istr(script == null ? "" : Base64.getEncoder().encodeToString(exec(script))).i(ps.length);
                for (String x : ps) {
                    String[] f = x.split(":", 4);
                    m.istr(g(f, 0)).istr(g(f, 1)).b(num(g(f, 2), 5)).istr(g(f, 3));
                }
            }
        }
        return m;
    }

    /** uni 96 (after the full 89): the cities of each market tariff, "id:name:lat,lon;lat,lon..." split by '/'. */
    Msg marketCities() {
        Msg m = uni(96).i(rows("market").size());
        for (String[] r : rows("market")) {
            List<String[]> l = marketTariffRows(r[1]);
            m.i(num(r[1], 0)).i(l.size());
            for (String[] t : l) {
                String[] cities = g(t, 6).isEmpty() ? new String[0] : g(t, 6).split("/");
                m.i(num(t[2], 0)).i(cities.length);
                for (String city : cities) {
                    String[] f = city.split(":", 3), pt = g(f, 2).isEmpty() ? new String[0] : g(f, 2).split("[;,]");
                    m.i(num(g(f, 0), 0)).istr(g(f, 1)).i(pt.length / 2);
                    for (int i = 0; i < pt.length / 2 * 2; i++) m.f(fnum(pt[i]));
                }
            }
        }
        return m;
    }

    /** uni 88 (market, creator taxi) and uni 90 (market tariff, its param values as XML) of the market orders in l. */
    void marketExtras(Conn c, List<Order> l) {
        List<Order> mo = new ArrayList<>();
        for (Order o : l) if (o.market > 0) mo.add(o);
        if (mo.isEmpty()) return;
        Msg a = uni(88).s(mo.size()), b = uni(90).s(mo.size());
        for (Order o : mo) {
            String[] r = row("market", o.market);
            a.i(o.id).b(0).i(o.market).istr(g(r, 2)).i(num(g(r, 3), 1)).i(0).istr(o.taxi); // creator taxi id: not kept
            StringBuilder x = new StringBuilder("<Params>");
            for (String v : o.marketParams.split(";"))
                if (v.contains("=")) x.append("<Param><Code>").append(xml(v.split("=", 2)[0])).append("</Code><Value>")
                        .append(xml(v.split("=", 2)[1])).append("</Value></Param>");
            b.i(o.id).istr("M" + o.id).f(0).i(o.marketTariff).istr(x.append("</Params>").toString());
        }
        c.send(a);
        c.send(b);
    }

    static String xml(String s) { return s.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Command "market ORDER MARKET TARIFF TAXI|CODE=value;...": the order comes from that market (its creator taxi, tariff, values). */
    String market(String rest) {
        String[] a = rest.split("\\s+", 4), f = (a.length > 3 ? a[3] : "").split("\\|", 2);
        Order o = a.length > 2 ? orders.get(num(a[0], 0)) : null;
        if (o == null || row("market", num(a[1], 0)) == null) return "error: no such order or market";
        o.market = num(a[1], 0);
        o.marketTariff = num(a[2], 0);
        o.taxi = g(f, 0);
        o.marketParams = g(f, 1);
        return "market order " + o.id;
    }

    // ---------------------------------------------------------------- dispatcher

    static final String HELP = "commands: drivers | orders | order park|src|dst|amount[|min|customer|phone|comment|type|prior|tariff|cashless|route]"
            + " | offer LOGIN ORDER | accept LOGIN | change LOGIN src|dst|amount|comment | atplace LOGIN | inside LOGIN | cancel LOGIN | finish LOGIN [0|1]"
            + " | msg LOGIN|* TEXT | news HEAD|BODY | balance LOGIN SUM|+D|-D | state LOGIN ID"
            + " | angles ID:NAME,... | inspect LOGIN PLAN_IDS [EXPRESS_IDS] | kick LOGIN | alarm LOGIN | set KEY VALUE"
            + " | market ORDER MARKET TARIFF TAXI|CODE=value;..."
            + " | sound ID TEXT | event NUMBER SOUND";

    /** Runs one dispatcher command; returns its answer ("error: ..." on failure). */
    public synchronized String command(String line) {
        String[] a = line.trim().split("\\s+", 3);
        String rest = line.trim().substring(a[0].length()).trim();
        try {
            Driver d = a.length > 1 && a[1].matches("\\d+") ? drivers.get(Integer.parseInt(a[1])) : null;
            Order o = d == null ? null : d.order;
            switch (a[0]) {
                case "": return "";
                case "help": return HELP;
                case "drivers": {
                    StringBuilder b = new StringBuilder();
                    for (Driver x : drivers.values())
                        b.append(x.login).append(' ').append(x.name).append(x.connected() ? " connected" : "").append(x.online ? " online" : "")
                                .append(" park ").append(x.park).append(" balance ").append(x.balance)
                                .append(x.order == null ? "" : " order " + x.order.id).append('\n');
                    return b.toString().trim();
                }
                case "orders": {
                    StringBuilder b = new StringBuilder();
                    String[] st = {"free", "offered", "confirmed", "accepted", "at place", "inside", "done", "failed", "cancelled"};
                    for (Order x : orders.values())
                        b.append(x.id).append(" park ").append(x.park).append(' ').append(st[x.state + 1]).append(' ').append(x.src)
                                .append(" -> ").append(x.dst).append(' ').append(x.total >= 0 ? x.total : x.amount)
                                .append(x.driver == null ? "" : " driver " + x.driver.login).append('\n');
                    return b.toString().trim();
                }
                case "order": {
                    int id = orders.isEmpty() ? 1 : Collections.max(orders.keySet()) + 1;
                    Order x = addOrder(("order|" + id + "|" + rest).split("\\|", -1), 1);
                    changed();
                    return "order " + x.id;
                }
                case "market": return market(rest);
                case "sound": case "event": return sounds(a);
                case "set": rows("set").removeIf(r -> r[1].equals(a[1])); rows("set").add(new String[]{"set", a[1], a[2]}); return "ok";
                case "news": {
                    String[] f = rest.split("\\|", 2);
                    int id = 1;
                    for (String[] r : rows("news")) id = Math.max(id, num(r[1], 0) + 1);
                    rows("news").add(new String[]{"news", "" + id, f[0], f.length > 1 ? f[1] : "", "" + now()});
                    for (Driver x : drivers.values()) send(x, newsList());
                    return "news " + id;
                }
                case "angles": {
                    rows("angle").clear();
                    for (String s : rest.split(",")) rows("angle").add(("angle:" + s.trim()).split(":", 3));
                    command("set anglesver " + (opt("anglesver", 1) + 1));
                    for (Driver x : drivers.values()) send(x, angles());
                    return "ok";
                }
                case "msg": {
                    Msg m = old(15);
                    byte[] t = (opt("disp", "Disp") + ":" + a[2]).getBytes(CS);
                    m.s(t.length).raw(t);
                    int n = 0;
                    for (Driver x : drivers.values()) if ((x == d || a[1].equals("*")) && send(x, m)) n++;
                    return n > 0 ? "sent to " + n : "error: nobody connected";
                }
            }
            if (d == null) return "error: no driver " + (a.length > 1 ? a[1] : "");
            switch (a[0]) {
                case "kick": if (d.conn != null) d.conn.close(); return "ok";
                case "alarm": return "alarm sent to " + alarm(d);
                case "balance": {
                    float v = fnum(a[2]);
                    d.balance = a[2].matches("[+-].*") ? d.balance + v : v;
                    send(d, old(25).f(d.balance));
                    return "balance " + d.balance;
                }
                case "state":
                    if (row("state", num(a[2], 0)) == null) return "error: no crew state " + a[2];
                    d.state = num(a[2], 0);
                    send(d, uni(31).i(d.state));
                    return "ok";
                case "inspect": {
                    String[] l = (rest.substring(a[1].length()) + " ").trim().split("\\s+");
                    d.plan.clear(); d.planOk.clear(); d.express.clear(); d.expressOk.clear();
                    for (int i = 0; i < l.length && i < 2; i++)
                        for (String s : l[i].split(",")) if (!s.isBlank()) (i == 0 ? d.plan : d.express).add(num(s, 0));
                    return send(d, inspection(d)) ? "ok" : "error: not connected";
                }
                case "offer": {
                    Order x = orders.get(num(a[2].split("\\s+")[0], 0));
                    if (x == null || x.state != FREE) return "error: order not free";
                    if (d.order != null || d.conn == null) return "error: driver busy or not connected";
                    x.state = OFFERED;
                    x.driver = d;
                    x.deadline = System.currentTimeMillis() + (opt("delay", 30) + 5) * 1000L;
                    d.order = x;
                    offer(d.conn, x, OFFERED);
                    changed();
                    return "offered " + x.id;
                }
            }
            if (o == null) return "error: driver has no order";
            switch (a[0]) {
                case "accept": accept(d); return "ok";
                case "atplace": o.state = AT_PLACE; send(d, old(28)); return "ok";
                case "inside": o.state = INSIDE; send(d, old(29)); return "ok";
                case "change": { // the order's fields as "src|dst|amount|comment"; empty ones are kept
                    String[] f = rest.substring(a[1].length()).split("\\|", -1);
                    if (!g(f, 0).isEmpty()) o.src = g(f, 0);
                    if (!g(f, 1).isEmpty()) o.dst = g(f, 1);
                    if (!g(f, 2).isEmpty()) o.amount = fnum(g(f, 2));
                    if (!g(f, 3).isEmpty()) o.comment = g(f, 3);
                    if (!send(d, uni(12).i(o.id).istr(ostr(o)))) return "error: not connected";
                    extras(d.conn, List.of(o));
                    return "changed " + o.id;
                }
                case "cancel": o.state = CANCELLED; d.order = null; send(d, old(19).i(o.id)); changed(); return "cancelled " + o.id;
                case "finish": {
                    boolean ok = a.length < 3 || !a[2].equals("0");
                    o.state = ok ? DONE : FAILED;
                    o.finish = now();
                    d.order = null;
                    send(d, uni(57).b(ok ? 1 : 0));
                    return "finished " + o.id;
                }
            }
            return "error: unknown command, try help";
        } catch (RuntimeException e) {
            return "error: " + e;
        }
    }

    // ---------------------------------------------------------------- accessors for tests

    /** Readable lines of what the server received ("<- 1001 uni 127 gps 55.75 37.61 speed 0.0"); live list. */
    public List<String> received() { return received; }

    /** "-> login old|uni N" for each message sent (pings left out); live list. */
    public List<String> sent() { return sent; }

    /** Waits up to ms for a received line containing part; returns it or null. */
    public synchronized String await(String part, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        for (; ; ) {
            synchronized (received) { for (String l : received) if (l.contains(part)) return l; }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    public synchronized Driver driver(int login) { return drivers.get(login); }

    public synchronized Order order(int id) { return orders.get(id); }

    public synchronized List<Order> orders() { return new ArrayList<>(orders.values()); }

    public static void main(String[] args) throws IOException {
        DispatchServer s = new DispatchServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : null);
        s.echo = true;
        System.out.println("dispatch server on 127.0.0.1:" + s.start() + " (type help)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String l; (l = in.readLine()) != null; ) System.out.println(s.command(l));
        s.stop();
    }
}
