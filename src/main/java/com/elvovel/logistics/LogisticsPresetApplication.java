/*
 * A Spring Boot REST service that simulates parcel logistics on a single SQLite file, with
 * stations, couriers, customers, waybills, damage claims and cash-on-delivery records kept as
 * tables. Nearly every handler opens its own connection through conn(), reads rows as column-name
 * maps through all() and one(), writes through exec(), and records what happened in the events
 * table. Time is a counter stored in system_config rather than the wall clock; tick() advances it,
 * moves idle parcels one leg along their route and auto-assesses old claims. A parcel normally
 * goes through createParcel, pickup (which creates the waybill and its route), sort, advance or
 * tick, assign-courier, and then sign, reject or deliver-fail. main must run initDb and seedData
 * before Spring starts, so the first request finds the tables.
 */
package com.elvovel.logistics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 物流后端 - Java Spring Boot 版本。
 * SQLite：WAL 模式，使用 PreparedStatement 防 SQL 注入。
 */
@SpringBootApplication
@RestController
public class LogisticsPresetApplication {

    /**
     * A relative file path, so the JDBC driver resolves it against the process working directory;
     * every connection opened by conn() points at this one file.
     */
    private static final String DB_PATH = "logistics.db";
    /**
     * One mapper is shared by all requests. It turns route_legs and fail_history between JSON text
     * and lists, and serializes event payloads.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Maps a parcel category to the zone that sort() requires. Categories not in the map fall back
     * to zone "C" there.
     */
    private static final Map<String, String> CATEGORY_MAP = Map.of(
            "易碎", "A", "冷链", "B", "普通", "C");
    /**
     * Fraction of the declared value paid for each damage degree. The keys are also the only
     * degrees that reportDamage accepts.
     */
    private static final Map<String, Double> DAMAGE_DEGREE_MAP = Map.of(
            "轻微破损", 0.3, "严重破损", 0.6, "全损", 1.0);
    /**
     * Clock units per route leg. It sets promised_at, and tick() multiplies it by 4, so a parcel
     * advances on its own only after sitting 24 units at a station.
     */
    private static final int ROUTE_TIME_PER_LEG = 6;
    /**
     * A claim still in 已受理 is assessed by tick() once it is at least this many clock units old.
     */
    private static final int CLAIM_AUTO_ASSESS_HOURS = 48;
    /**
     * The failure count at which deliverFail sends a parcel to 退回中 instead of back to 待派送.
     */
    private static final int FAIL_RETURN_THRESHOLD = 3;
    /**
     * Only courier failures newer than this many clock units before now are kept in fail_history.
     */
    private static final int SUSPEND_WINDOW_HOURS = 6;
    /**
     * With this many kept failures and no active parcels left, a courier is moved to 异常审查.
     */
    private static final int SUSPEND_FAIL_COUNT = 4;

    public static void main(String[] args) throws Exception {
        // PORT falls back to 8000. Spring reads the system property as server.port, so it must be
        // set before SpringApplication.run.
        String port = System.getenv().getOrDefault("PORT", "8000");
        System.setProperty("server.port", port);
        // Schema creation and seeding run on plain JDBC before the web server starts, so no
        // request can reach a missing table.
        initDb();
        seedData();
        SpringApplication.run(LogisticsPresetApplication.class, args);
    }

    // ---------- 数据库 ----------
    private static Connection conn() throws SQLException {
        // Each call returns a new connection that the caller must close. All callers use
        // try-with-resources, and no transaction spans the handlers' separate statements.
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + DB_PATH);
        try (Statement st = c.createStatement()) { st.execute("PRAGMA journal_mode=WAL"); }
        return c;
    }

    /**
     * Every statement uses IF NOT EXISTS, so this runs safely on an existing database and again
     * after reset drops the tables.
     */
    private static void initDb() throws SQLException {
        try (Connection db = conn(); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS system_config (key TEXT PRIMARY KEY, value TEXT)");
            st.execute("CREATE TABLE IF NOT EXISTS parcels (\n" +
                    "  id TEXT PRIMARY KEY, sender TEXT, receiver TEXT, category TEXT,\n" +
                    "  declared_value INTEGER DEFAULT 0, priority TEXT DEFAULT '普通',\n" +
                    "  is_cod INTEGER DEFAULT 0, cod_amount INTEGER DEFAULT 0,\n" +
                    "  address TEXT,\n" +
                    "  status TEXT DEFAULT '待揽收', current_station TEXT, zone TEXT,\n" +
                    "  courier_id TEXT, waybill_id TEXT, created_at INTEGER DEFAULT 0,\n" +
                    "  fail_count INTEGER DEFAULT 0, last_station_time INTEGER DEFAULT 0,\n" +
                    "  damage_reported INTEGER DEFAULT 0, deliv_target TEXT\n" +
                    ")\n");
            st.execute("CREATE TABLE IF NOT EXISTS waybills (\n" +
                    "  id TEXT PRIMARY KEY, parcel_id TEXT, route_legs TEXT,\n" +
                    "  current_station TEXT, deliv_target TEXT, promised_at INTEGER,\n" +
                    "  status TEXT DEFAULT '已创建'\n" +
                    ")\n");
            st.execute("CREATE TABLE IF NOT EXISTS stations (id TEXT PRIMARY KEY, name TEXT, capacity INTEGER, in_stock INTEGER DEFAULT 0, fault_count INTEGER DEFAULT 0, status TEXT DEFAULT '正常')");
            st.execute("CREATE TABLE IF NOT EXISTS couriers (id TEXT PRIMARY KEY, station_id TEXT, daily_quota INTEGER DEFAULT 5, active_count INTEGER DEFAULT 0, status TEXT DEFAULT '待审核', fail_history TEXT DEFAULT '[]')");
            st.execute("CREATE TABLE IF NOT EXISTS customers (id TEXT PRIMARY KEY, credit_level TEXT DEFAULT '铜', cod_balance INTEGER DEFAULT 0, status TEXT DEFAULT '正常')");
            st.execute("CREATE TABLE IF NOT EXISTS claims (id TEXT PRIMARY KEY, parcel_id TEXT, amount INTEGER DEFAULT 0, status TEXT DEFAULT '已受理', created_at INTEGER DEFAULT 0, degree TEXT)");
            st.execute("CREATE TABLE IF NOT EXISTS cod_records (id TEXT PRIMARY KEY, parcel_id TEXT, amount INTEGER DEFAULT 0, status TEXT DEFAULT '待收款')");
            st.execute("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, data TEXT, timestamp INTEGER)");
            // Adds the address and degree columns to tables created without them. On a fresh
            // schema the columns already exist, so SQLite rejects the ALTER as a duplicate column
            // and the exception is swallowed.
            try { st.execute("ALTER TABLE parcels ADD COLUMN address TEXT"); } catch (SQLException ignored) {}
            try { st.execute("ALTER TABLE claims ADD COLUMN degree TEXT"); } catch (SQLException ignored) {}
        }
    }

    private static void seedData() throws Exception {
        try (Connection db = conn()) {
            // Seeding runs only while the stations table is empty, so a restart keeps existing
            // data; reset() drops the tables first and therefore seeds again.
            Map<String, Object> c = one(db, "SELECT count(*) AS n FROM stations");
            if (c != null && asInt(c.get("n")) > 0) return;
            // The simulated clock starts at 0. getClock also returns 0 if this row is missing.
            exec(db, "INSERT OR REPLACE INTO system_config (key,value) VALUES ('clock','0')");
            // Five stations in all: the three fixed stations that route() always uses, plus two
            // delivery stations that act as targets.
            for (Object[] row : new Object[][]{
                    {"ST_HUB", "分拣中心", 100, 0, 0, "正常"},
                    {"ST_PICK", "揽收网点", 50, 0, 0, "正常"},
                    {"ST_TRANS", "中转站", 80, 0, 0, "正常"},
                    {"ST_DELIV_A", "派送网点A", 20, 0, 0, "正常"},
                    {"ST_DELIV_B", "派送网点B", 20, 0, 0, "正常"}}) {
                exec(db, "INSERT INTO stations (id,name,capacity,in_stock,fault_count,status) VALUES (?,?,?,?,?,?)", row);
            }
            // Seeded couriers start as 空闲, so they can be assigned at once. Couriers made through
            // createCourier start as 待审核 and need approve first.
            for (Object[] row : new Object[][]{
                    {"CR_1", "ST_DELIV_A", 5, 0, "空闲", "[]"},
                    {"CR_2", "ST_DELIV_A", 5, 0, "空闲", "[]"},
                    {"CR_3", "ST_DELIV_B", 5, 0, "空闲", "[]"}}) {
                exec(db, "INSERT INTO couriers (id,station_id,daily_quota,active_count,status,fail_history) VALUES (?,?,?,?,?,?)", row);
            }
            // One customer per credit level, all 正常, so any of them can send parcels.
            for (Object[] row : new Object[][]{
                    {"CUS_GOLD", "金", 0, "正常"},
                    {"CUS_SILVER", "银", 0, "正常"},
                    {"CUS_BRONZE", "铜", 0, "正常"}}) {
                exec(db, "INSERT INTO customers (id,credit_level,cod_balance,status) VALUES (?,?,?,?)", row);
            }
        }
    }

    // ---------- 工具 ----------
    private static void exec(Connection db, String sql, Object... args) throws SQLException {
        // Arguments bind by position from 1, and setObject lets the driver choose the SQL type
        // from the Java value. The varargs count must match the number of ? markers.
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Turns each result row into a LinkedHashMap keyed by column label in select order, so JSON
     * responses keep the column order. Values are whatever the driver returns, usually Integer,
     * Long or String, which is why callers go through asInt and asStr. A query with no rows yields
     * an empty list.
     */
    private static List<Map<String, Object>> all(Connection db, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                List<Map<String, Object>> out = new ArrayList<>();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnName(i), rs.getObject(i));
                    out.add(row);
                }
                return out;
            }
        }
    }

    /**
     * Returns the first row or null. All rows are still read, so callers rely on a primary-key
     * WHERE or LIMIT to keep the result small.
     */
    private static Map<String, Object> one(Connection db, String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = all(db, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static int getClock(Connection db) throws SQLException {
        Map<String, Object> r = one(db, "SELECT value FROM system_config WHERE key='clock'");
        // The clock is stored as TEXT and parsed back here. A missing row counts as 0, and a
        // non-numeric value throws NumberFormatException.
        return r == null ? 0 : Integer.parseInt(String.valueOf(r.get("value")));
    }

    private static void setClock(Connection db, int t) throws SQLException {
        exec(db, "INSERT OR REPLACE INTO system_config (key,value) VALUES ('clock',?)", String.valueOf(t));
    }

    private static void addEvent(Connection db, String type, Map<String, Object> data) throws Exception {
        // The event's timestamp is the simulated clock at the time of writing, not wall time, and
        // the payload map is stored as a JSON string.
        exec(db, "INSERT INTO events (type,data,timestamp) VALUES (?,?,?)", type, JSON.writeValueAsString(data), getClock(db));
    }

    private static Map<String, Object> parcel(Connection db, String pid) throws SQLException {
        return one(db, "SELECT * FROM parcels WHERE id=?", pid);
    }

    /**
     * A single shared generator for the random suffixes of generated ids. A repeated id makes its
     * INSERT fail on the primary key, and anyError reports that as a 500.
     */
    private static final Random RAND = new Random();
    /**
     * Builds length random lowercase hex digits; for example, hex(8) gives eight characters drawn
     * from 0-9a-f.
     */
    private static String hex(int length) {
        char[] chars = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars[RAND.nextInt(chars.length)]);
        return sb.toString();
    }

    private static int asInt(Object v) {
        // Null becomes 0 and Numbers are truncated through intValue. Anything else is parsed as a
        // decimal string, so "12" gives 12 and "abc" throws.
        if (v == null) return 0;
        if (v instanceof Number n) return n.intValue();
        return Integer.parseInt(String.valueOf(v));
    }
    private static String asStr(Object v) { return v == null ? "" : String.valueOf(v); }
    private static boolean asBool(Object v) {
        // A Boolean is used as is and a Number is true when non-zero. Anything else is true only
        // for the text "true" in any case, so null and missing both give false.
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.intValue() != 0;
        return Boolean.parseBoolean(asStr(v));
    }

    private static String bodyStr(Map<String, Object> body, String key, String def) {
        // Returns def both when the body is null and when the key is absent or mapped to null. Any
        // other value is turned into text, so 5 becomes "5".
        Object v = body == null ? null : body.get(key);
        return v == null ? def : String.valueOf(v);
    }
    private static int bodyInt(Map<String, Object> body, String key, int def) {
        // Same defaulting as bodyStr, then asInt, so a JSON string like "3" is accepted while a
        // non-numeric one throws.
        Object v = body == null ? null : body.get(key);
        return v == null ? def : asInt(v);
    }
    private static boolean has(Map<String, Object> body, String key) {
        // True when the key is present even with a null value, unlike bodyStr, which treats a null
        // value as missing.
        return body != null && body.containsKey(key);
    }

    private static boolean in(String s, String... values) {
        // Uses Objects.equals, so a null s matches only a null entry and never throws.
        for (String v : values) if (Objects.equals(s, v)) return true;
        return false;
    }

    private static String normalizeSpace(String s) {
        // Trims and collapses each run of whitespace into one space; for example, "  No.5 \t Road
        // " becomes "No.5 Road". Null gives an empty string.
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    // ---------- 异常统一响应 ----------
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, String>> anyError(Exception e) {
        // Every uncaught exception from a handler becomes a 500 with a detail field. When the
        // exception has no message, its toString is used so the detail is never null, which Map.of
        // would reject.
        return err(500, e.getMessage() == null ? e.toString() : e.getMessage());
    }

    private static ResponseEntity<Map<String, String>> err(int status, String detail) {
        // Error bodies have the shape {"detail": ...}, matching the anyError responses.
        return ResponseEntity.status(status).body(Map.of("detail", detail));
    }

    private static <T> ResponseEntity<T> ok(T value) { return ResponseEntity.ok(value); }

    // ---------- 系统 ----------
    @PostMapping("/system/reset")
    public Map<String, String> reset() throws Exception {
        // Drops all nine tables, including events and the clock row, then rebuilds and reseeds
        // them. After a reset the clock is back at 0 and only the seed rows exist.
        try (Connection db = conn(); Statement st = db.createStatement()) {
            for (String t : List.of("parcels","waybills","stations","couriers","customers","claims","cod_records","events","system_config")) {
                st.execute("DROP TABLE IF EXISTS " + t);
            }
        }
        initDb(); seedData();
        return Map.of("status", "reset");
    }

    @GetMapping("/system/clock")
    public Map<String, Integer> clock() throws Exception {
        try (Connection db = conn()) { return Map.of("now", getClock(db)); }
    }

    @GetMapping("/")
    public Map<String, String> health() { return Map.of("status", "ok"); }

    @PostMapping("/system/clock/tick")
    public Map<String, Integer> tick(@RequestBody(required = false) Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            // steps defaults to 1 when the body or the key is missing. The clock moves by the
            // whole amount at once, but each parcel still advances at most one leg per call.
            int newNow = getClock(db) + bodyInt(body, "steps", 1);
            setClock(db, newNow);
            // Only these in-transit statuses advance automatically. Parcels waiting for pickup,
            // already in delivery, returning or finished are left alone.
            List<Map<String, Object>> moving = all(db,
                    "SELECT id,status,current_station,last_station_time FROM parcels WHERE status IN ('已揽收','分拣中','运输中','待派送')");
            for (Map<String, Object> p : moving) {
                // Advance only after the parcel has sat ROUTE_TIME_PER_LEG * 4 = 24 units at its
                // station. For example, with last_station_time 0, a tick to 23 skips it and a tick
                // to 24 moves it, and the new last_station_time of 24 makes 48 the next point at
                // which it can move.
                if (newNow - asInt(p.get("last_station_time")) < ROUTE_TIME_PER_LEG * 4) continue;
                // A parcel with an open claim stays where it is, matching the check in advance().
                if (frozen(db, asStr(p.get("id")))) continue;
                Map<String, Object> wb = one(db, "SELECT * FROM waybills WHERE parcel_id=?", p.get("id"));
                if (wb == null) continue;
                List<String> legs = readLegs(wb.get("route_legs"));
                int idx = legs.indexOf(asStr(wb.get("current_station")));
                // Skips parcels whose current station is not on the stored route (index -1) or is
                // already the last leg.
                if (idx == -1 || idx >= legs.size() - 1) continue;
                String next = legs.get(idx + 1);
                exec(db, "UPDATE parcels SET status=?,current_station=?,last_station_time=? WHERE id=?",
                        nextStatus(asStr(p.get("status")), next, wb.get("deliv_target")), next, newNow, p.get("id"));
                exec(db, "UPDATE waybills SET current_station=? WHERE id=?", next, wb.get("id"));
                // Stock moves with the parcel: one unit leaves the old station and one arrives at
                // the next.
                exec(db, "UPDATE stations SET in_stock=in_stock-1 WHERE id=?", p.get("current_station"));
                exec(db, "UPDATE stations SET in_stock=in_stock+1 WHERE id=?", next);
                addEvent(db, "auto_advance", Map.of("parcel_id", p.get("id"), "from", p.get("current_station"), "to", next));
            }
            // A claim qualifies when created_at <= newNow - 48. For example, one created at 10 is
            // picked up once the clock reaches 58.
            List<Map<String, Object>> claims = all(db, "SELECT id,parcel_id,degree FROM claims WHERE status='已受理' AND created_at <= ?", newNow - CLAIM_AUTO_ASSESS_HOURS);
            for (Map<String, Object> cl : claims) {
                Map<String, Object> parcel = one(db, "SELECT declared_value FROM parcels WHERE id=?", cl.get("parcel_id"));
                if (parcel == null) continue;
                // Moving the claim to 定损中 removes it from this query on later ticks, so it is
                // assessed only once. The parcel stays frozen because frozen() also counts 定损中.
                exec(db, "UPDATE claims SET status='定损中',amount=? WHERE id=?", damageAmount(parcel, cl.get("degree")), cl.get("id"));
                addEvent(db, "claim_auto_assess", Map.of("claim_id", cl.get("id")));
            }
            return Map.of("now", newNow);
        }
    }

    private static List<String> readLegs(Object raw) throws Exception {
        // route_legs is stored as a JSON array string, for example ["ST_PICK","ST_HUB"]. The
        // returned list can be changed, which appendLeg relies on.
        return JSON.readValue(asStr(raw), new TypeReference<List<String>>(){});
    }

    /** The status a parcel takes on reaching next: 待派送 at the target, 分拣中 becomes 运输中. */
    private static String nextStatus(String status, String next, Object target) {
        if (next.equals(asStr(target))) return "待派送";
        // Apart from 分拣中, the status is carried over, so a parcel moved from ST_PICK while still
        // 已揽收 stays 已揽收 until it reaches the target.
        return "分拣中".equals(status) ? "运输中" : status;
    }

    /** The declared value times the ratio of the claim's damage degree; the full value where no degree was kept. */
    private static int damageAmount(Map<String, Object> parcel, Object degree) {
        // Math.round of the value times the ratio; for example, declared 1000 with 轻微破损 gives 300,
        // with 严重破损 gives 600, and with an unknown or null degree gives 1000.
        return (int) Math.round(asInt(parcel.get("declared_value")) * DAMAGE_DEGREE_MAP.getOrDefault(asStr(degree), 1.0));
    }

    /** A courier's status on handing back a parcel: 异常审查 stays, else 已满载 or 空闲 by quota. */
    private static String releasedStatus(Map<String, Object> c, int active) {
        if ("异常审查".equals(asStr(c.get("status")))) return "异常审查";
        // For example, with quota 5, a courier left with 4 after the release becomes 空闲, so
        // reaching quota again requires a new assignment.
        return active >= asInt(c.get("daily_quota")) ? "已满载" : "空闲";
    }

    /** A parcel is frozen while one of its claims is 已受理 or 定损中. */
    private static boolean frozen(Connection db, String pid) throws SQLException {
        // Claims that are 已赔付 or 已驳回 no longer freeze the parcel.
        return one(db, "SELECT id FROM claims WHERE parcel_id=? AND status IN ('已受理','定损中')", pid) != null;
    }

    // ---------- 包裹 ----------
    @PostMapping("/parcels")
    public ResponseEntity<?> createParcel(@RequestBody Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            // The checks run in a fixed order: missing keys give 422, an unknown sender 404, a
            // sender that is 受限 or 冻结 403, then an empty receiver or a blank address 400.
            if (!has(body, "sender") || !has(body, "receiver")) return err(422, "missing required field");
            String pid = bodyStr(body, "id", "");
            // A missing or empty id gets a generated P_ plus eight hex digits; a supplied id is
            // used as given.
            if (pid.isEmpty()) pid = "P_" + hex(8);
            Map<String, Object> sender = one(db, "SELECT status FROM customers WHERE id=?", bodyStr(body, "sender", ""));
            if (sender == null) return err(404, "Sender not found");
            if (in(asStr(sender.get("status")), "受限", "冻结")) return err(403, "Sender account restricted");
            if (bodyStr(body, "receiver", "").isEmpty()) return err(400, "receiver 缺失");
            if (!has(body, "address") || bodyStr(body, "address", "").trim().isEmpty()) return err(400, "address 必填");
            String address = normalizeSpace(bodyStr(body, "address", ""));

            // The target defaults to ST_DELIV_A and must name an existing station, because pickup
            // and route() build the waybill toward it.
            String target = bodyStr(body, "deliv_target", "ST_DELIV_A");
            if (one(db, "SELECT id FROM stations WHERE id=?", target) == null) return err(404, "Target station not found");

            // created_at and last_station_time both start at the current clock. current_station
            // stays NULL until pickup puts the parcel at ST_PICK.
            int now = getClock(db);
            exec(db, "INSERT INTO parcels (id,sender,receiver,category,declared_value,priority,is_cod,cod_amount,address,status,current_station,created_at,last_station_time,deliv_target)\n"
                            + "VALUES (?,?,?,?,?,?,?,?,?,'待揽收',NULL,?,?,?)\n",
                    pid, bodyStr(body, "sender", ""), bodyStr(body, "receiver", ""), bodyStr(body, "category", "普通"),
                    bodyInt(body, "declared_value", 0), bodyStr(body, "priority", "普通"),
                    asBool(body.get("is_cod")) ? 1 : 0, bodyInt(body, "cod_amount", 0),
                    address, now, now, target);
            // The stored row is returned, so defaults the table filled in, such as fail_count 0,
            // appear in the response.
            return ok(parcel(db, pid));
        }
    }

    @GetMapping("/parcels")
    public List<Map<String, Object>> parcels() throws Exception {
        try (Connection db = conn()) { return all(db, "SELECT * FROM parcels"); }
    }

    @GetMapping("/parcels/{pid}")
    public ResponseEntity<?> getParcel(@PathVariable String pid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            return p == null ? err(404, "Parcel not found") : ok(p);
        }
    }

    @PostMapping("/parcels/{pid}/pickup")
    public ResponseEntity<?> pickup(@PathVariable String pid, @RequestBody(required = false) Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            // Pickup is allowed only once per parcel, because it moves the status away from 待揽收
            // and creates the waybill.
            if (!"待揽收".equals(asStr(p.get("status")))) return err(400, "Invalid status for pickup");
            String start = "ST_PICK";
            // An empty deliv_target falls back to ST_DELIV_A, the same default that createParcel
            // uses.
            String target = asStr(p.get("deliv_target")).isEmpty() ? "ST_DELIV_A" : asStr(p.get("deliv_target"));
            int now = getClock(db);
            String wid = bodyStr(body, "waybill_no", "");
            if (wid.isEmpty()) wid = "W_" + hex(8);
            List<String> route = route(start, target);
            // The promise is one ROUTE_TIME_PER_LEG per leg. For ST_PICK to ST_DELIV_A the route
            // is [ST_PICK, ST_HUB, ST_TRANS, ST_DELIV_A], which is 3 legs, so promised_at = now +
            // 18.
            int promised = now + (route.size() - 1) * ROUTE_TIME_PER_LEG;
            // The waybill starts at ST_PICK. Its current_station is what advance() and tick() look
            // up in route_legs, so the two must stay consistent.
            exec(db, "INSERT INTO waybills (id,parcel_id,route_legs,current_station,deliv_target,promised_at,status) VALUES (?,?,?,?,?,?,'已创建')",
                    wid, pid, JSON.writeValueAsString(route), start, target, promised);
            exec(db, "UPDATE parcels SET status='已揽收',current_station=?,waybill_id=?,last_station_time=? WHERE id=?",
                    start, wid, now, pid);
            exec(db, "UPDATE stations SET in_stock=in_stock+1 WHERE id=?", start);
            // A COD record is created only for parcels flagged is_cod, in 待收款 with the parcel's
            // cod_amount; sign and reject later move it on.
            if (asInt(p.get("is_cod")) == 1) {
                exec(db, "INSERT INTO cod_records (id,parcel_id,amount,status) VALUES (?,?,?,'待收款')",
                        "COD_" + hex(8), pid, asInt(p.get("cod_amount")));
            }
            addEvent(db, "pickup", Map.of("parcel_id", pid, "waybill_id", wid));
            return ok(parcel(db, pid));
        }
    }

    /** ST_PICK, ST_HUB, ST_TRANS cut after the target or followed by it; [from, target] where from is not on it. */
    private static List<String> route(String from, String target) {
        List<String> route = new ArrayList<>(List.of("ST_PICK", "ST_HUB", "ST_TRANS"));
        // Trims the fixed chain just after the target when the target is one of its stations, and
        // appends the target otherwise. For example, route(ST_PICK, ST_HUB) gives [ST_PICK,
        // ST_HUB].
        int ti = route.indexOf(target);
        if (ti >= 0) route = new ArrayList<>(route.subList(0, ti + 1));
        else route.add(target);
        // When from is not on the result, a direct two-stop route is used instead. For example,
        // route(ST_TRANS, ST_HUB) trims to [ST_PICK, ST_HUB], finds no ST_TRANS, and returns
        // [ST_TRANS, ST_HUB]. The result may start before from, so callers find the position with
        // indexOf.
        return route.contains(from) ? route : List.of(from, target);
    }

    @PostMapping("/parcels/{pid}/sort")
    public ResponseEntity<?> sort(@PathVariable String pid, @RequestBody(required = false) Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            if (!"已揽收".equals(asStr(p.get("status")))) return err(400, "Invalid status for sort");
            // The zone is derived from the category, and an unmapped category expects C. Omitting
            // zone from the body defaults it to the expected value, so only an explicit different
            // zone is rejected.
            String expected = CATEGORY_MAP.getOrDefault(asStr(p.get("category")), "C");
            String reqZone = bodyStr(body, "zone", expected);
            if (!reqZone.equals(expected))
                return err(400, "Zone mismatch. Expected " + expected + ", got " + reqZone);
            int now = getClock(db);
            String old = asStr(p.get("current_station"));
            // Sorting always places the parcel at ST_HUB and updates the waybill to match, so the
            // next advance continues from ST_HUB's place on the route.
            exec(db, "UPDATE parcels SET status='分拣中',current_station=?,zone=?,last_station_time=? WHERE id=?",
                    "ST_HUB", reqZone, now, pid);
            exec(db, "UPDATE waybills SET current_station=? WHERE parcel_id=?", "ST_HUB", pid);
            exec(db, "UPDATE stations SET in_stock=in_stock-1 WHERE id=?", old);
            exec(db, "UPDATE stations SET in_stock=in_stock+1 WHERE id=?", "ST_HUB");
            addEvent(db, "sort", Map.of("parcel_id", pid, "zone", reqZone));
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/advance")
    public ResponseEntity<?> advance(@PathVariable String pid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            // These three statuses are terminal, and redirect uses the same list.
            if (in(asStr(p.get("status")), "已签收", "已退回", "已理赔关闭"))
                return err(400, "Parcel is in final state");
            if (frozen(db, pid))
                return err(400, "Parcel frozen due to claim");
            Map<String, Object> wb = one(db, "SELECT * FROM waybills WHERE parcel_id=?", pid);
            if (wb == null) return err(400, "No waybill");
            List<String> legs = readLegs(wb.get("route_legs"));
            int idx = legs.indexOf(asStr(wb.get("current_station")));
            // Index -1 means the waybill's station is not on its route; the last index means the
            // parcel has already reached its destination.
            if (idx == -1 || idx >= legs.size() - 1)
                return err(400, "Already at destination or invalid route");
            String next = legs.get(idx + 1);
            String old = asStr(wb.get("current_station"));
            int now = getClock(db);
            // The status comes from nextStatus, so arriving at deliv_target makes the parcel 待派送
            // and ready for assign-courier.
            exec(db, "UPDATE parcels SET status=?,current_station=?,last_station_time=? WHERE id=?",
                    nextStatus(asStr(p.get("status")), next, wb.get("deliv_target")), next, now, pid);
            exec(db, "UPDATE waybills SET current_station=? WHERE id=?", next, wb.get("id"));
            exec(db, "UPDATE stations SET in_stock=in_stock-1 WHERE id=?", old);
            exec(db, "UPDATE stations SET in_stock=in_stock+1 WHERE id=?", next);
            addEvent(db, "advance", Map.of("parcel_id", pid, "to", next));
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/assign-courier")
    public synchronized ResponseEntity<?> assignCourier(@PathVariable String pid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            if (!"待派送".equals(asStr(p.get("status")))) return err(400, "Not ready for delivery");
            // An eligible courier must be at the parcel's current station, be 空闲 or 派送中, and be
            // under quota. The least loaded one wins, and ties come back in whatever order SQLite
            // returns them.
            Map<String, Object> c = one(db,
                    "SELECT * FROM couriers WHERE station_id=? AND status IN ('空闲','派送中') AND active_count < daily_quota ORDER BY active_count ASC LIMIT 1",
                    p.get("current_station"));
            if (c == null) return err(400, "No available courier");
            int active = asInt(c.get("active_count")) + 1;
            // For example, with quota 5, the assignment that brings active_count from 4 to 5 marks
            // the courier 已满载, which keeps them out of the eligible query until a release.
            String status = active >= asInt(c.get("daily_quota")) ? "已满载" : "派送中";
            exec(db, "UPDATE couriers SET active_count=?,status=? WHERE id=?", active, status, c.get("id"));
            exec(db, "UPDATE parcels SET status='派送中',courier_id=? WHERE id=?", c.get("id"), pid);
            addEvent(db, "assign", Map.of("parcel_id", pid, "courier_id", c.get("id")));
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/deliver")
    public ResponseEntity<?> deliver(@PathVariable String pid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            if (!in(asStr(p.get("status")), "待派送", "派送中")) return err(400, "Invalid status");
            // Moves a 待派送 parcel to 派送中 without choosing a courier, and keeps an existing
            // courier_id. An already 派送中 parcel is returned unchanged.
            exec(db, "UPDATE parcels SET status='派送中' WHERE id=?", pid);
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/deliver-fail")
    public ResponseEntity<?> deliverFail(@PathVariable String pid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            if (!"派送中".equals(asStr(p.get("status")))) return err(400, "Not in delivery");
            int now = getClock(db);
            // The count is stored before the courier is released, so the threshold check below
            // sees this failure.
            int fail = asInt(p.get("fail_count")) + 1;
            exec(db, "UPDATE parcels SET fail_count=? WHERE id=?", fail, pid);
            String cid = asStr(p.get("courier_id"));
            if (!cid.isEmpty()) {
                Map<String, Object> c = one(db, "SELECT * FROM couriers WHERE id=?", cid);
                if (c != null) {
                    // active_count is floored at 0, so a courier already at 0 stays at 0.
                    int active = Math.max(0, asInt(c.get("active_count")) - 1);
                    String status = releasedStatus(c, active);
                    // fail_history is a JSON list of clock times, one per failed delivery.
                    List<Integer> fh = JSON.readValue(asStr(c.get("fail_history")), new TypeReference<List<Integer>>(){});
                    fh.add(now);
                    List<Integer> kept = new ArrayList<>();
                    // Keeps only failures strictly newer than now - 6. For example, at now 10,
                    // times 5 to 10 stay and 4 is dropped, so the stored history never grows past
                    // the window.
                    for (int t : fh) if (t > now - SUSPEND_WINDOW_HOURS) kept.add(t);
                    // Review is triggered only when the courier has nothing left in hand. Four
                    // recent failures while still carrying parcels keep the status from
                    // releasedStatus.
                    if (kept.size() >= SUSPEND_FAIL_COUNT && active == 0) status = "异常审查";
                    exec(db, "UPDATE couriers SET active_count=?,status=?,fail_history=? WHERE id=?",
                            active, status, JSON.writeValueAsString(kept), c.get("id"));
                }
            }
            // For example, the third failure makes the parcel 退回中; the first two return it to 待派送
            // with courier_id cleared, so assign-courier can pick any eligible courier again.
            if (fail >= FAIL_RETURN_THRESHOLD) {
                exec(db, "UPDATE parcels SET status='退回中' WHERE id=?", pid);
                addEvent(db, "return_start", Map.of("parcel_id", pid));
            } else {
                exec(db, "UPDATE parcels SET status='待派送',courier_id=NULL WHERE id=?", pid);
            }
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/sign")
    public ResponseEntity<?> sign(@PathVariable String pid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            // Signing twice returns the current row with no further changes, so the courier and
            // COD are not released a second time.
            if ("已签收".equals(asStr(p.get("status")))) return ok(p);
            if (!"派送中".equals(asStr(p.get("status")))) return err(400, "Not in delivery");
            exec(db, "UPDATE parcels SET status='已签收' WHERE id=?", pid);
            String cid = asStr(p.get("courier_id"));
            if (!cid.isEmpty()) {
                Map<String, Object> c = one(db, "SELECT * FROM couriers WHERE id=?", cid);
                if (c != null) {
                    int active = Math.max(0, asInt(c.get("active_count")) - 1);
                    String status = releasedStatus(c, active);
                    exec(db, "UPDATE couriers SET active_count=?,status=? WHERE id=?", active, status, c.get("id"));
                }
            }
            if (asInt(p.get("is_cod")) == 1) {
                Map<String, Object> cod = one(db, "SELECT * FROM cod_records WHERE parcel_id=?", pid);
                // Only a record still in 待收款 becomes 已收款, which is the state settleCod needs.
                if (cod != null && "待收款".equals(asStr(cod.get("status"))))
                    exec(db, "UPDATE cod_records SET status='已收款' WHERE id=?", cod.get("id"));
            }
            // Marks the waybill 已完成 by parcel_id, closing the route that advance and tick follow.
            exec(db, "UPDATE waybills SET status='已完成' WHERE parcel_id=?", pid);
            addEvent(db, "sign", Map.of("parcel_id", pid));
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/reject")
    public ResponseEntity<?> reject(@PathVariable String pid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            if (!"派送中".equals(asStr(p.get("status")))) return err(400, "Not in delivery");
            // Rejection makes the parcel 退回中 at once, whatever its fail_count.
            exec(db, "UPDATE parcels SET status='退回中' WHERE id=?", pid);
            String cid = asStr(p.get("courier_id"));
            if (!cid.isEmpty()) {
                Map<String, Object> c = one(db, "SELECT * FROM couriers WHERE id=?", cid);
                if (c != null) {
                    int active = Math.max(0, asInt(c.get("active_count")) - 1);
                    String status = releasedStatus(c, active);
                    exec(db, "UPDATE couriers SET active_count=?,status=? WHERE id=?", active, status, c.get("id"));
                }
            }
            // The parcel's COD record is closed, so settleCod will refuse it as not collected.
            if (asInt(p.get("is_cod")) == 1)
                exec(db, "UPDATE cod_records SET status='已关闭' WHERE parcel_id=?", pid);
            exec(db, "UPDATE waybills SET status='逆向退回' WHERE parcel_id=?", pid);
            addEvent(db, "reject", Map.of("parcel_id", pid));
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/redirect")
    public ResponseEntity<?> redirect(@PathVariable String pid, @RequestBody Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            // Redirect uses the same terminal and claim checks as advance(). The parcel's status
            // and current station stay as they are.
            if (in(asStr(p.get("status")), "已签收", "已退回", "已理赔关闭")) return err(400, "Final state");
            if (frozen(db, pid)) return err(400, "Frozen by claim");
            Map<String, Object> wb = one(db, "SELECT * FROM waybills WHERE parcel_id=?", pid);
            String target = bodyStr(body, "deliv_target", "");
            exec(db, "UPDATE parcels SET deliv_target=? WHERE id=?", target, pid);
            if (wb != null) {
                // The route is rebuilt from the waybill's current station. For example, at ST_HUB
                // with new target ST_DELIV_B it becomes [ST_PICK, ST_HUB, ST_TRANS, ST_DELIV_B],
                // so the next advance goes to ST_TRANS.
                exec(db, "UPDATE waybills SET route_legs=?,deliv_target=? WHERE id=?",
                        JSON.writeValueAsString(route(asStr(wb.get("current_station")), target)), target, wb.get("id"));
            }
            addEvent(db, "redirect", Map.of("parcel_id", pid, "new_target", target));
            return ok(parcel(db, pid));
        }
    }

    @PostMapping("/parcels/{pid}/report-damage")
    public ResponseEntity<?> reportDamage(@PathVariable String pid, @RequestBody Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> p = parcel(db, pid);
            if (p == null) return err(404, "Parcel not found");
            // The degree must be one of the DAMAGE_DEGREE_MAP keys. The claim's amount stays at
            // its default 0 until assess() or tick() sets it.
            if (!DAMAGE_DEGREE_MAP.containsKey(bodyStr(body, "degree", ""))) return err(400, "Invalid damage degree");
            String cid = "CL_" + hex(8);
            exec(db, "INSERT INTO claims (id,parcel_id,status,created_at,degree) VALUES (?,?,'已受理',?,?)",
                    cid, pid, getClock(db), bodyStr(body, "degree", ""));
            // The waybill status records the freeze, but advance, tick and redirect block the
            // parcel through frozen(), which checks the claim itself.
            exec(db, "UPDATE waybills SET status='理赔冻结' WHERE parcel_id=?", pid);
            exec(db, "UPDATE parcels SET damage_reported=1 WHERE id=?", pid);
            addEvent(db, "damage_report", Map.of("parcel_id", pid, "claim_id", cid));
            return ok(one(db, "SELECT * FROM claims WHERE id=?", cid));
        }
    }

    // ---------- 运单 ----------
    @GetMapping("/waybills")
    public List<Map<String, Object>> waybills() throws Exception {
        try (Connection db = conn()) {
            List<Map<String, Object>> rows = all(db, "SELECT * FROM waybills");
            // route_legs is decoded into a JSON array for the response instead of being returned
            // as the stored string.
            for (Map<String, Object> r : rows) r.put("route_legs", readLegs(r.get("route_legs")));
            return rows;
        }
    }

    @GetMapping("/waybills/{wid}")
    public ResponseEntity<?> getWaybill(@PathVariable String wid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> w = one(db, "SELECT * FROM waybills WHERE id=?", wid);
            if (w == null) return err(404, "Waybill not found");
            w.put("route_legs", readLegs(w.get("route_legs")));
            return ok(w);
        }
    }

    @GetMapping("/waybills/{wid}/route")
    public ResponseEntity<?> getRoute(@PathVariable String wid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> w = one(db, "SELECT * FROM waybills WHERE id=?", wid);
            if (w == null) return err(404, "Waybill not found");
            // Returns the same shape as getWaybill; appendLeg and recalcRoute reuse it to answer
            // with the updated waybill.
            w.put("route_legs", readLegs(w.get("route_legs")));
            return ok(w);
        }
    }

    @PostMapping("/waybills/{wid}/append-leg")
    public ResponseEntity<?> appendLeg(@PathVariable String wid, @RequestBody(required = false) Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> w = one(db, "SELECT * FROM waybills WHERE id=?", wid);
            if (w == null) return err(404, "Waybill not found");
            String sid = bodyStr(body, "station_id", "");
            if (one(db, "SELECT id FROM stations WHERE id=?", sid) == null) return err(404, "Station not found");
            List<String> legs = readLegs(w.get("route_legs"));
            // The station is added after the current last leg, so advance and tick will eventually
            // move the parcel on to it.
            legs.add(sid);
            // Each appended leg adds one ROUTE_TIME_PER_LEG to the existing promise instead of
            // recomputing it from the clock.
            exec(db, "UPDATE waybills SET route_legs=?,promised_at=promised_at+? WHERE id=?",
                    JSON.writeValueAsString(legs), ROUTE_TIME_PER_LEG, wid);
            return getRoute(wid);
        }
    }

    @PostMapping("/waybills/{wid}/recalc-route")
    public ResponseEntity<?> recalcRoute(@PathVariable String wid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> w = one(db, "SELECT * FROM waybills WHERE id=?", wid);
            if (w == null) return err(404, "Waybill not found");
            String cur = asStr(w.get("current_station"));
            // The route is rebuilt from the waybill's current station toward its stored target,
            // the same way redirect builds it.
            List<String> legs = route(cur, asStr(w.get("deliv_target")));
            exec(db, "UPDATE waybills SET route_legs=?,promised_at=? WHERE id=?", JSON.writeValueAsString(legs),
                    getClock(db) + (legs.size() - 1 - legs.indexOf(cur)) * ROUTE_TIME_PER_LEG, wid);
            return getRoute(wid);
        }
    }

    @PostMapping("/waybills/{wid}/freeze")
    public Map<String, String> freeze(@PathVariable String wid) throws Exception {
        try (Connection db = conn()) {
            // Sets the status directly. frozen() looks only at claims, so this alone does not stop
            // advance or tick.
            exec(db, "UPDATE waybills SET status='理赔冻结' WHERE id=?", wid);
            return Map.of("status", "frozen");
        }
    }

    @PostMapping("/waybills/{wid}/settle")
    public Map<String, String> settleWaybill(@PathVariable String wid) throws Exception {
        try (Connection db = conn()) {
            exec(db, "UPDATE waybills SET status='已结算' WHERE id=?", wid);
            return Map.of("status", "settled");
        }
    }

    // ---------- 机构/骑手 ----------
    @PostMapping("/stations")
    public Map<String, Object> createStation(@RequestBody Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            String sid = bodyStr(body, "id", "");
            // A missing or empty id gets ST_ plus six hex digits, and capacity defaults to 0.
            // Stock and fault count always start at 0 and the status at 正常.
            if (sid.isEmpty()) sid = "ST_" + hex(6);
            exec(db, "INSERT INTO stations (id,name,capacity,in_stock,fault_count,status) VALUES (?,?,?,0,0,'正常')",
                    sid, bodyStr(body, "name", ""), bodyInt(body, "capacity", 0));
            return one(db, "SELECT * FROM stations WHERE id=?", sid);
        }
    }

    @GetMapping("/stations")
    public List<Map<String, Object>> stations() throws Exception {
        try (Connection db = conn()) { return all(db, "SELECT * FROM stations"); }
    }

    @GetMapping("/stations/{sid}")
    public ResponseEntity<?> getStation(@PathVariable String sid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> s = one(db, "SELECT * FROM stations WHERE id=?", sid);
            return s == null ? err(404, "Station not found") : ok(s);
        }
    }

    @PostMapping("/stations/{sid}/disable")
    public Map<String, String> disable(@PathVariable String sid) throws Exception {
        try (Connection db = conn()) {
            // Only the status column changes; assignment and routing never read station status.
            exec(db, "UPDATE stations SET status='停用' WHERE id=?", sid);
            return Map.of("status", "disabled");
        }
    }

    @PostMapping("/stations/{sid}/enable")
    public Map<String, String> enable(@PathVariable String sid) throws Exception {
        try (Connection db = conn()) {
            exec(db, "UPDATE stations SET status='正常' WHERE id=?", sid);
            return Map.of("status", "enabled");
        }
    }

    @PostMapping("/stations/{sid}/clear-warning")
    public Map<String, String> clearWarning(@PathVariable String sid) throws Exception {
        try (Connection db = conn()) {
            // Resets fault_count and returns the station to 正常 in one statement.
            exec(db, "UPDATE stations SET fault_count=0,status='正常' WHERE id=?", sid);
            return Map.of("status", "warning cleared");
        }
    }

    @GetMapping("/stations/{sid}/parcels")
    public List<Map<String, Object>> stationParcels(@PathVariable String sid) throws Exception {
        try (Connection db = conn()) {
            // Matches the parcel's own current_station, which stays NULL before pickup, so parcels
            // still waiting for pickup never appear here.
            return all(db, "SELECT * FROM parcels WHERE current_station=?", sid);
        }
    }

    @PostMapping("/couriers")
    public Map<String, Object> createCourier(@RequestBody Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            String cid = bodyStr(body, "id", "");
            if (cid.isEmpty()) cid = "CR_" + hex(6);
            // New couriers start as 待审核 with no active parcels. assign-courier skips them until
            // approve sets them to 空闲.
            exec(db, "INSERT INTO couriers (id,station_id,daily_quota,active_count,status,fail_history) VALUES (?,?,?,0,'待审核','[]')",
                    cid, bodyStr(body, "station_id", ""), bodyInt(body, "daily_quota", 5));
            return one(db, "SELECT * FROM couriers WHERE id=?", cid);
        }
    }

    @GetMapping("/couriers")
    public List<Map<String, Object>> couriers() throws Exception {
        try (Connection db = conn()) { return all(db, "SELECT * FROM couriers"); }
    }

    @GetMapping("/couriers/{cid}")
    public ResponseEntity<?> getCourier(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> c = one(db, "SELECT * FROM couriers WHERE id=?", cid);
            return c == null ? err(404, "Courier not found") : ok(c);
        }
    }

    @PostMapping("/couriers/{cid}/approve")
    public Map<String, String> approve(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            // Sets 空闲 whatever the courier's previous status, active_count included.
            exec(db, "UPDATE couriers SET status='空闲' WHERE id=?", cid);
            return Map.of("status", "approved");
        }
    }

    @PostMapping("/couriers/{cid}/suspend")
    public Map<String, String> suspend(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            // 异常审查 survives later releases, because releasedStatus keeps it, and assignment
            // ignores couriers in this status.
            exec(db, "UPDATE couriers SET status='异常审查' WHERE id=?", cid);
            return Map.of("status", "suspended");
        }
    }

    @PostMapping("/couriers/{cid}/reassign")
    public ResponseEntity<?> reassign(@PathVariable String cid, @RequestBody(required = false) Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            // Both the courier and the new station must exist before station_id is changed.
            // Parcels the courier already holds keep their courier_id.
            if (one(db, "SELECT id FROM couriers WHERE id=?", cid) == null) return err(404, "Courier not found");
            String sid = bodyStr(body, "station_id", "");
            if (one(db, "SELECT id FROM stations WHERE id=?", sid) == null) return err(404, "Station not found");
            exec(db, "UPDATE couriers SET station_id=? WHERE id=?", sid, cid);
            return ok(Map.of("status", "reassigned"));
        }
    }

    // ---------- 理赔/COD ----------
    @GetMapping("/claims")
    public List<Map<String, Object>> claims() throws Exception {
        try (Connection db = conn()) { return all(db, "SELECT * FROM claims"); }
    }

    @GetMapping("/claims/{cid}")
    public ResponseEntity<?> getClaim(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> c = one(db, "SELECT * FROM claims WHERE id=?", cid);
            return c == null ? err(404, "Claim not found") : ok(c);
        }
    }

    @PostMapping("/claims/{cid}/assess")
    public ResponseEntity<?> assess(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> c = one(db, "SELECT * FROM claims WHERE id=?", cid);
            if (c == null) return err(404, "Claim not found");
            Map<String, Object> p = one(db, "SELECT * FROM parcels WHERE id=?", c.get("parcel_id"));
            // Uses the same amount rule as tick(), and records 0 when the parcel row no longer
            // exists.
            exec(db, "UPDATE claims SET status='定损中',amount=? WHERE id=?",
                    p == null ? 0 : damageAmount(p, c.get("degree")), cid);
            return ok(one(db, "SELECT * FROM claims WHERE id=?", cid));
        }
    }

    @PostMapping("/claims/{cid}/pay")
    public ResponseEntity<?> pay(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> c = one(db, "SELECT * FROM claims WHERE id=?", cid);
            // Only a claim in 定损中 can be paid. Paying closes its parcel as 已理赔关闭, which advance
            // and redirect treat as final.
            if (c != null && !"定损中".equals(asStr(c.get("status")))) return err(400, "Claim not assessed");
            exec(db, "UPDATE claims SET status='已赔付' WHERE id=?", cid);
            if (c != null && !asStr(c.get("parcel_id")).isEmpty())
                exec(db, "UPDATE parcels SET status='已理赔关闭' WHERE id=?", c.get("parcel_id"));
            return ok(Map.of("status", "paid"));
        }
    }

    @PostMapping("/claims/{cid}/reject")
    public Map<String, String> rejectClaim(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            exec(db, "UPDATE claims SET status='已驳回' WHERE id=?", cid);
            return Map.of("status", "rejected");
        }
    }

    @GetMapping("/cod")
    public List<Map<String, Object>> cods() throws Exception {
        try (Connection db = conn()) { return all(db, "SELECT * FROM cod_records"); }
    }

    @GetMapping("/cod/{cid}")
    public ResponseEntity<?> getCod(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> cd = one(db, "SELECT * FROM cod_records WHERE id=?", cid);
            return cd == null ? err(404, "COD record not found") : ok(cd);
        }
    }

    @PostMapping("/cod/{cid}/reconcile")
    public Map<String, String> reconcile(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            exec(db, "UPDATE cod_records SET status='对账中' WHERE id=?", cid);
            return Map.of("status", "reconciling");
        }
    }

    @PostMapping("/cod/{cid}/settle")
    public ResponseEntity<?> settleCod(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> cd = one(db, "SELECT * FROM cod_records WHERE id=?", cid);
            if (cd != null) {
                // Settling needs the money to have been collected at signing (已收款) or to be under
                // reconciliation (对账中).
                if (!in(asStr(cd.get("status")), "已收款", "对账中")) return err(400, "COD not collected");
                exec(db, "UPDATE cod_records SET status='已回款' WHERE id=?", cid);
                Map<String, Object> p = one(db, "SELECT * FROM parcels WHERE id=?", cd.get("parcel_id"));
                if (p != null)
                    exec(db, "UPDATE customers SET cod_balance=cod_balance+? WHERE id=?",
                            asInt(cd.get("amount")), p.get("sender"));
            }
            return ok(Map.of("status", "settled"));
        }
    }

    @PostMapping("/customers")
    public Map<String, Object> createCustomer(@RequestBody Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            String cid = bodyStr(body, "id", "");
            // A missing or empty id gets CUS_ plus six hex digits. The credit level defaults to 铜
            // and the status always starts as 正常.
            if (cid.isEmpty()) cid = "CUS_" + hex(6);
            exec(db, "INSERT INTO customers (id,credit_level,cod_balance,status) VALUES (?,?,0,'正常')",
                    cid, bodyStr(body, "credit_level", "铜"));
            return one(db, "SELECT * FROM customers WHERE id=?", cid);
        }
    }

    @GetMapping("/customers")
    public List<Map<String, Object>> customers() throws Exception {
        try (Connection db = conn()) { return all(db, "SELECT * FROM customers"); }
    }

    @GetMapping("/customers/{cid}")
    public ResponseEntity<?> getCustomer(@PathVariable String cid) throws Exception {
        try (Connection db = conn()) {
            Map<String, Object> cu = one(db, "SELECT * FROM customers WHERE id=?", cid);
            return cu == null ? err(404, "Customer not found") : ok(cu);
        }
    }

    @PostMapping("/customers/{cid}/adjust-credit")
    public ResponseEntity<?> adjustCredit(@PathVariable String cid, @RequestBody(required = false) Map<String, Object> body) throws Exception {
        try (Connection db = conn()) {
            if (one(db, "SELECT id FROM customers WHERE id=?", cid) == null) return err(404, "Customer not found");
            // Each field is optional and checked on its own. A valid credit_level is saved before
            // status is checked, so a request with a bad status still keeps its credit change.
            if (body != null && body.containsKey("credit_level") && body.get("credit_level") != null) {
                String cl = asStr(body.get("credit_level"));
                if (!in(cl, "金", "银", "铜")) return err(400, "credit_level 非法");
                exec(db, "UPDATE customers SET credit_level=? WHERE id=?", cl, cid);
            }
            if (body != null && body.containsKey("status") && body.get("status") != null) {
                String st = asStr(body.get("status"));
                // Setting 受限 or 冻结 here is what makes createParcel refuse this customer as a
                // sender with 403.
                if (!in(st, "正常", "信用观察", "受限", "冻结")) return err(400, "status 非法");
                exec(db, "UPDATE customers SET status=? WHERE id=?", st, cid);
            }
            return ok(Map.of("status", "updated"));
        }
    }

    @GetMapping(value = "/events", produces = "text/event-stream")
    public String events() throws Exception {
        try (Connection db = conn()) {
            // Replays every stored event in id order as Server-Sent Events text, each block made
            // of id, event and data lines and ended by a blank line. The whole history is returned
            // in one response body.
            StringBuilder sb = new StringBuilder();
            for (Map<String, Object> e : all(db, "SELECT * FROM events ORDER BY id"))
                sb.append("id: ").append(e.get("id")).append("\nevent: ").append(e.get("type"))
                        .append("\ndata: ").append(e.get("data")).append("\n\n");
            return sb.toString();
        }
    }
}
