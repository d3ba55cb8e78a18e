import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the game server, for local runs and tests. It is not the real server: it keeps
 * accounts, avatars, cafes, stats and leaderboards in memory only (everything is lost on stop) and
 * answers the endpoints the client calls under /services/adapter/1011/ on 127.0.0.1, in the
 * client's binary table format (see HttpExchange.serialize/deserialize).
 *
 * Every reply carries retc (0 = ok); an error reply carries retc != 0 and msg in plain English.
 * A "texted" PIN is printed to stdout as "PIN <pin> for <phone>" and the same line is appended
 * to the log file named by the system property gameserver.log (default target/gameserver.log).
 *
 * Start: java GameServer [port] (default 8765), or GameServer.start(port) / stop() from a test.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class GameServer {
    private static final String PREFIX = "/services/adapter/1011/";
    private static final String[] AVATAR_KEYS =
        { "gen", "cig", "sfg", "sc", "gr", "ta", "ss", "ps", "st", "hr", "ht" };
    /** Cafe points from which level 2, 3, 4, 5 start (running sums of 2700, 4500, 5600, 11100). */
    private static final int[] LEVEL_POINTS = { 2700, 7200, 12800, 23900 };
    private static final int TABLES = 220;
    private static final int BOARD_ROWS = 20;

    /** One account: its name, PIN, status (1 new, 2 PIN sent, 3 validated), avatar and stats. */
    private static final class Account {
        String uid, name = "", pin;
        int status = 1, score, seconds;
        Hashtable avatar;                   // the avatar fields as last sent, null until created
        Vector tal = new Vector();
        Cafe cafe, owned;                   // the cafe it is in, the cafe it owns
        int joinSeq, lastSeen;              // event numbers: when it joined, its last getCafe
        long cocoaDay = -1;                 // day of its last hot chocolate
    }

    /** One cafe: its owner, members in join order, table cup flags and posted messages. */
    private static final class Cafe {
        String code;
        Account owner;
        List<Account> members = new ArrayList<Account>();
        byte[] tf = new byte[TABLES];
        List<Object[]> news = new ArrayList<Object[]>(); // {Integer seq, Account author, String text}
    }

    /** A request answered with an error: retc and msg. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int retc;
        Refusal(int retc, String msg) {
            super(msg);
            this.retc = retc;
        }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Cafe> cafes = new LinkedHashMap<String, Cafe>();
    private final Random random = new Random();
    private int seq;                        // counter of joins and messages

    private GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext(PREFIX, new com.sun.net.httpserver.HttpHandler() {
            public void handle(com.sun.net.httpserver.HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    /** Starts a server on 127.0.0.1:port; it is listening when this returns. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        System.out.println("GameServer listening on http://127.0.0.1:" + port + PREFIX);
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        // The server's dispatcher thread keeps the JVM running.
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(com.sun.net.httpserver.HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring(PREFIX.length());
        Hashtable reply = new Hashtable();
        String uid = null;
        try {
            Map<String, Object> req = decode(new DataInputStream(new ByteArrayInputStream(readAll(ex.getRequestBody()))));
            uid = (String) req.get("uid");
            if (uid == null) {
                uid = cookie(ex.getRequestHeaders().getFirst("Cookie"), "sid");
            }
            synchronized (this) {
                answer(endpoint, req, uid, reply);
            }
            reply.put("retc", Integer.valueOf(0));
        } catch (Refusal r) {
            reply.clear();
            reply.put("retc", Integer.valueOf(r.retc));
            reply.put("msg", r.getMessage());
        } catch (Exception e) {
            reply.clear();
            reply.put("retc", Integer.valueOf(1));
            reply.put("msg", "Server error: " + e);
        }
        if (reply.get("uid") != null) { // only newAccount and login answer a uid
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + reply.get("uid") + "; Path=/");
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " uid=" + uid
                + " -> retc " + reply.get("retc") + (reply.get("msg") != null ? " (" + reply.get("msg") + ")" : ""));
        byte[] body = encode(reply);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /** The value of cookie name in a Cookie header ("a=1; sid=x;"), or null. */
    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                part = part.trim();
                if (part.startsWith(name + "=")) {
                    return part.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- endpoints

    /** Fills reply for one request; a Refusal becomes retc + msg. */
    private void answer(String endpoint, Map<String, Object> req, String uid, Hashtable reply) throws Refusal, IOException {
        if (endpoint.equals("reg/newAccount")) {
            Account acc = new Account();
            acc.uid = uniqueCode("abcdefghijklmnopqrstuvwxyz0123456789", 8, accounts);
            acc.name = str(req, "nm");
            accounts.put(acc.uid, acc);
            reply.put("uid", acc.uid);
            return;
        }
        if (endpoint.equals("account/login") && !req.containsKey("nm") && uid != null && accounts.containsKey(uid)) {
            // The phone's own account opens its session again.
            reply.put("uid", uid);
            reply.put("st", Integer.valueOf(accounts.get(uid).status));
            return;
        }
        if (endpoint.equals("account/login")) {
            String name = str(req, "nm"), pin = str(req, "pin");
            for (Account acc : accounts.values()) {
                if (acc.name.length() > 0 && acc.name.equalsIgnoreCase(name) && pin.equals(acc.pin)) {
                    reply.put("uid", acc.uid);
                    reply.put("st", Integer.valueOf(acc.status));
                    return;
                }
            }
            throw new Refusal(1, "Wrong name or PIN.");
        }
        Account acc = uid == null ? null : accounts.get(uid);
        if (acc == null) {
            throw new Refusal(9, "Unknown account. Please register again.");
        }
        if (endpoint.equals("account/validateAccountWithPhoneNumber")) {
            String phone = str(req, "ph").replace(" ", "").replace("-", "");
            if (!phone.matches("\\+?[0-9]{6,15}")) {
                throw new Refusal(1, "Please enter a valid phone number.");
            }
            acc.pin = String.valueOf(1000 + random.nextInt(9000));
            acc.status = 2;
            textPin(acc.pin, phone);
            reply.put("st", Integer.valueOf(2));
        } else if (endpoint.equals("account/isAccountValidated")) {
            if (acc.pin == null || !acc.pin.equals(str(req, "pin").trim())) {
                throw new Refusal(1, "That PIN is not right. Please check the text message.");
            }
            acc.status = 3;
            reply.put("st", Integer.valueOf(3));
        } else if (endpoint.equals("avatar/getAvatar")) {
            if (acc.avatar == null) {
                throw new Refusal(1, "This account has no avatar yet.");
            }
            reply.put("av", avatarTable(acc));
            reply.put("tal", acc.tal);
        } else if (endpoint.equals("avatar/createAvatar") || endpoint.equals("avatar/updateAvatar")) {
            saveAvatar(acc, req);
            reply.put("nm", acc.name);
        } else if (endpoint.equals("cafe/createCafe")) {
            if (acc.owned == null) {
                acc.owned = new Cafe();
                acc.owned.code = uniqueCode("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 5, cafes);
                acc.owned.owner = acc;
                cafes.put(acc.owned.code, acc.owned);
            }
            join(acc, acc.owned);
            reply.put("cc", acc.owned.code);
        } else if (endpoint.equals("cafe/joinCafe")) {
            String code = str(req, "cc").trim().toUpperCase();
            Cafe cafe = cafes.get(code);
            if (cafe == null) {
                throw new Refusal(3, "There is no cafe with the code " + code + ".");
            }
            join(acc, cafe);
            reply.put("cc", cafe.code);
        } else if (endpoint.equals("cafe/getCafe")) {
            Cafe cafe = cafeOf(acc);
            int joined = 0;
            for (Account m : cafe.members) {
                if (m != acc && m.joinSeq > acc.lastSeen) {
                    joined++;
                }
            }
            String news = "";
            for (int i = cafe.news.size() - 1; i >= 0; i--) {
                Object[] item = cafe.news.get(i);
                if (((Integer) item[0]).intValue() > acc.lastSeen && item[1] != acc) {
                    news = (String) item[2];
                    break;
                }
            }
            acc.lastSeen = seq;
            reply.put("cc", cafe.code);
            reply.put("on", cafe.owner.name);
            reply.put("lv", Integer.valueOf(level(cafe)));
            reply.put("pc", Integer.valueOf(joined));
            reply.put("nws", news);
            reply.put("tf", boxed(cafe.tf));
        } else if (endpoint.equals("cafe/getCafeAvatars")) {
            Cafe cafe = cafeOf(acc);
            List<Account> order = new ArrayList<Account>(cafe.members);
            order.remove(acc);
            order.add(0, acc);
            Vector avs = new Vector();
            for (Account m : order) {
                if (m.avatar != null) {
                    Hashtable row = avatarTable(m);
                    row.put("cc", m.owned != null ? m.owned.code : "");
                    row.put("tal", m.tal);
                    avs.addElement(row);
                }
            }
            reply.put("avs", avs);
        } else if (endpoint.equals("stats/reportStats")) {
            acc.score += num(req, "pts");
            acc.seconds += num(req, "sec");
            reply.put("scr", Integer.valueOf(acc.score));
            reply.put("lv", Integer.valueOf(acc.cafe != null ? level(acc.cafe) : levelFor(acc.score)));
        } else if (endpoint.equals("misc/getHotChocolate")) {
            Cafe cafe = cafeOf(acc);
            long today = System.currentTimeMillis() / 86400000L;
            if (acc.cocoaDay == today) {
                throw new Refusal(5, "You already had your hot chocolate today. Come back tomorrow!");
            }
            List<Integer> free = new ArrayList<Integer>();
            for (int i = 0; i < TABLES; i++) {
                if (cafe.tf[i] == 0) {
                    free.add(Integer.valueOf(i));
                }
            }
            if (!free.isEmpty()) {
                cafe.tf[free.get(random.nextInt(free.size())).intValue()] = 1;
            }
            acc.cocoaDay = today;
            reply.put("tf", boxed(cafe.tf));
        } else if (endpoint.equals("cafe/getTrophyNames")) {
            Vector tn = new Vector();
            tn.addElement(table("tag", Integer.valueOf(0), "nm", "Speed solver", "img", Integer.valueOf(0)));
            tn.addElement(table("tag", Integer.valueOf(1), "nm", "Hint-free master", "img", Integer.valueOf(1)));
            reply.put("tn", tn);
        } else if (endpoint.equals("stats/getLeaderBoardList")) {
            Vector lbs = new Vector();
            lbs.addElement(table("id", "points", "tl", "Top points"));
            lbs.addElement(table("id", "time", "tl", "Most time played"));
            reply.put("lbs", lbs);
        } else if (endpoint.equals("stats/getLeaderBoard")) {
            leaderBoard(acc, str(req, "id"), reply);
        } else {
            throw new Refusal(1, "Unknown service " + endpoint + ".");
        }
    }

    /** createAvatar / updateAvatar: stores the sent fields, name and tallies; posts msg to the cafe. */
    private void saveAvatar(Account acc, Map<String, Object> req) throws Refusal {
        String name = (String) req.get("nm");
        if (name != null && name.length() > 0) {
            for (Account other : accounts.values()) {
                if (other != acc && other.name.equalsIgnoreCase(name)) {
                    throw new Refusal(2, "The name " + name + " is already taken. Please choose another.");
                }
            }
            acc.name = name;
        }
        if (acc.avatar == null) {
            acc.avatar = new Hashtable();
        }
        for (String key : AVATAR_KEYS) {
            if (req.get(key) != null) {
                acc.avatar.put(key, req.get(key));
            }
        }
        if (req.get("tal") instanceof Vector) {
            acc.tal = (Vector) req.get("tal");
        }
        String msg = (String) req.get("msg");
        if (msg != null && msg.trim().length() > 0 && acc.cafe != null) {
            msg = msg.trim();
            acc.cafe.news.add(new Object[] { Integer.valueOf(++seq), acc, msg.length() > 24 ? msg.substring(0, 24) : msg });
        }
    }

    /** Ranks the accounts that have an avatar by points or seconds: top 20 plus the asker's row. */
    private void leaderBoard(Account acc, String id, Hashtable reply) throws Refusal {
        final boolean byPoints = id.equals("points");
        if (!byPoints && !id.equals("time")) {
            throw new Refusal(1, "Unknown leaderboard " + id + ".");
        }
        List<Account> ranked = new ArrayList<Account>();
        for (Account a : accounts.values()) {
            if (a.avatar != null) {
                ranked.add(a);
            }
        }
        Collections.sort(ranked, new Comparator<Account>() {
            public int compare(Account a, Account b) {
                int va = byPoints ? a.score : a.seconds, vb = byPoints ? b.score : b.seconds;
                return va != vb ? (vb > va ? 1 : -1) : a.name.compareToIgnoreCase(b.name);
            }
        });
        Vector rows = new Vector();
        for (int i = 0; i < ranked.size(); i++) {
            Account a = ranked.get(i);
            if (i < BOARD_ROWS || a == acc) {
                String value = byPoints ? String.valueOf(a.score) : clock(a.seconds);
                rows.addElement(table("r", new String[] { String.valueOf(i + 1), a.name, value }));
            }
        }
        reply.put("tl", byPoints ? "Top points" : "Most time played");
        reply.put("hd", new String[] { "rank", "name", byPoints ? "points" : "time" });
        reply.put("rows", rows);
    }

    // ---------------------------------------------------------------- helpers

    /** Moves acc into cafe (leaving its current one); its next getCafe reports everything so far. */
    private void join(Account acc, Cafe cafe) {
        if (acc.cafe == cafe) {
            return;
        }
        if (acc.cafe != null) {
            acc.cafe.members.remove(acc);
        }
        cafe.members.add(acc);
        acc.cafe = cafe;
        acc.joinSeq = ++seq;
        acc.lastSeen = 0;
    }

    private static Cafe cafeOf(Account acc) throws Refusal {
        if (acc.cafe == null) {
            throw new Refusal(4, "You are not in a cafe yet. Open a cafe or join one with its code.");
        }
        return acc.cafe;
    }

    private static int level(Cafe cafe) {
        int total = 0;
        for (Account m : cafe.members) {
            total += m.score;
        }
        return levelFor(total);
    }

    private static int levelFor(int points) {
        int level = 1;
        while (level <= LEVEL_POINTS.length && points >= LEVEL_POINTS[level - 1]) {
            level++;
        }
        return level;
    }

    /** The avatar fields as stored, plus nm and scr. */
    private static Hashtable avatarTable(Account acc) {
        Hashtable av = new Hashtable(acc.avatar);
        av.put("nm", acc.name);
        av.put("scr", Integer.valueOf(acc.score));
        return av;
    }

    /** "Texts" a PIN: prints it and appends the same line to the log file. */
    private static void textPin(String pin, String phone) throws IOException {
        String line = "PIN " + pin + " for " + phone;
        System.out.println(line);
        File log = new File(System.getProperty("gameserver.log", "target/gameserver.log"));
        if (log.getAbsoluteFile().getParentFile() != null) {
            log.getAbsoluteFile().getParentFile().mkdirs();
        }
        FileWriter out = new FileWriter(log, true);
        out.write(line + "\n");
        out.close();
    }

    private String uniqueCode(String alphabet, int length, Map<String, ?> taken) {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            code = sb.toString();
        } while (taken.containsKey(code));
        return code;
    }

    private static String clock(int seconds) {
        return seconds / 3600 + ":" + (seconds / 60 % 60 < 10 ? "0" : "") + seconds / 60 % 60
                + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    private static String str(Map<String, Object> req, String key) {
        Object value = req.get(key);
        return value instanceof String ? (String) value : "";
    }

    private static int num(Map<String, Object> req, String key) {
        Object value = req.get(key);
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    private static Byte[] boxed(byte[] bytes) {
        Byte[] result = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = Byte.valueOf(bytes[i]);
        }
        return result;
    }

    /** A table from key, value, key, value... */
    private static Hashtable table(Object... pairs) {
        Hashtable t = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            t.put(pairs[i], pairs[i + 1]);
        }
        return t;
    }

    // ---------------------------------------------------------------- codec (HttpExchange format)

    /** Element classes of the array types 7..12 (= element types 1..6). */
    private static final Class<?>[] ELEMENTS =
        { Byte.class, Integer.class, Long.class, Short.class, Boolean.class, String.class };

    /** Reads a table: byte 1, entry count, then per entry a UTF key, a type byte and the value. */
    static Map<String, Object> decode(DataInputStream in) throws IOException {
        Hashtable table = new Hashtable();
        in.readByte();
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            table.put(key, readValue(in, in.readByte()));
        }
        return table;
    }

    private static Object readValue(DataInputStream in, int type) throws IOException {
        switch (type) {
        case 1: return Byte.valueOf(in.readByte());
        case 2: return Integer.valueOf(in.readInt());
        case 3: return Long.valueOf(in.readLong());
        case 4: return Short.valueOf(in.readShort());
        case 5: return Boolean.valueOf(in.readBoolean());
        case 6: return in.readUTF();
        case 14: return decode(new DataInputStream(new ByteArrayInputStream(readBlock(in))));
        case 15:
            Vector tables = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                tables.addElement(decode(new DataInputStream(new ByteArrayInputStream(readBlock(in)))));
            }
            return tables;
        default:
            if (type < 7 || type > 12) {
                throw new IOException("unknown type " + type);
            }
            Object[] array = (Object[]) Array.newInstance(ELEMENTS[type - 7], in.readInt());
            for (int i = 0; i < array.length; i++) {
                array[i] = readValue(in, type - 6);
            }
            return array;
        }
    }

    private static byte[] readBlock(DataInputStream in) throws IOException {
        byte[] block = new byte[in.readInt()];
        in.readFully(block);
        return block;
    }

    /** Writes a table with Integer, String, Byte[], String[], nested table and Vector-of-tables values. */
    static byte[] encode(Map<?, ?> table) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(1);
        out.writeInt(table.size());
        for (Map.Entry<?, ?> entry : table.entrySet()) {
            out.writeUTF((String) entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Integer) {
                out.writeByte(2);
                out.writeInt(((Integer) value).intValue());
            } else if (value instanceof String) {
                out.writeByte(6);
                out.writeUTF((String) value);
            } else if (value instanceof Byte[]) {
                Byte[] bytes = (Byte[]) value;
                out.writeByte(7);
                out.writeInt(bytes.length);
                for (Byte b : bytes) {
                    out.writeByte(b.byteValue());
                }
            } else if (value instanceof String[]) {
                String[] strings = (String[]) value;
                out.writeByte(12);
                out.writeInt(strings.length);
                for (String s : strings) {
                    out.writeUTF(s);
                }
            } else if (value instanceof Map) {
                byte[] block = encode((Map<?, ?>) value);
                out.writeByte(14);
                out.writeInt(block.length);
                out.write(block);
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                out.writeByte(15);
                out.writeInt(list.size());
                for (Object item : list) {
                    byte[] block = encode((Map<?, ?>) item);
                    out.writeInt(block.length);
                    out.write(block);
                }
            } else {
                throw new IOException("cannot write " + entry.getKey() + " = " + value);
            }
        }
        out.close();
        return buf.toByteArray();
    }
}
