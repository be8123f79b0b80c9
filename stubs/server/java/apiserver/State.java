// Part of the local API server that stands in for the app's backend (config/ApiUrls.BASE_URL); see ApiServer.
package apiserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the local API server knows, in memory: the seed (employers, their payroll, texts, region changes,
 * update info) and what users did since (accounts, sessions, SMS codes, loans, uploads, messages, punches).
 */
final class State {

    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("MM-dd HH:mm");
    static final String[] STATUS = {"", "审核中", "审核通过", "已退回", "已放款", "已退回", "已还款", "", "已拒绝"};
    static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        final long id;
        final String account;
        String mobile, password, avatar = "", idNumber = "";
        Map<String, Object> worker;
        String idFront = "", idBack = "", perPic = "";
        boolean verified;
        String cardName = "", cardNumber = "", cardProvince = "", cardCity = "";
        final List<Message> messages = new ArrayList<>();
        final List<Punch> punches = new ArrayList<>();

        User(long id, String mobile, String password) {
            this.id = id;
            this.account = "fina" + id;
            this.mobile = mobile;
            this.password = password;
        }
    }

    static final class Session {
        final User user;
        /** 0 active, 1 replaced by a later login, 2 logged out. */
        int state;

        Session(User user) {
            this.user = user;
        }
    }

    static final class Loan {
        final long id;
        final User user;
        /** Weekly salary when flow is null, else a cashback of that flow. */
        final Map<String, Object> flow, job;
        final String amount, fee, company, dispatch, jobName, applyTime;
        int status = 1, nextPage;
        String reason = "", payTime = "", payback = "";
        boolean personDone, workDone, bankDone;
        final List<String> workPics = new ArrayList<>();

        Loan(long id, User user, Map<String, Object> job, Map<String, Object> flow, String amount, String fee,
             String company, String dispatch, String jobName) {
            this.id = id;
            this.user = user;
            this.job = job;
            this.flow = flow;
            this.amount = amount;
            this.fee = fee;
            this.company = company;
            this.dispatch = dispatch;
            this.jobName = jobName;
            this.applyTime = LocalDateTime.now(ZONE).format(MINUTE);
        }

        boolean cash() {
            return flow != null;
        }

        boolean active() {
            return status == 1 || status == 2 || status == 3 || status == 5;
        }

        boolean editable() {
            return status == 1 || status == 3 || status == 5;
        }

        /** The step after step (1 ID photos, 2 work photos, 3 bank card): 2 work photos, 4 bank card, 0 done. */
        int nextAfter(int step) {
            if (step < 2 && cash() && num(flow, "work_pic", 1) == 1 && !workDone) return 2;
            if (step < 3 && !bankDone) return 4;
            return 0;
        }

        String kind() {
            return cash() ? "提前返现" : "周薪";
        }
    }

    record Message(int type, long pid, String subintro, String content, String typeContent, long time) {
    }

    record Punch(Map<String, Object> job, int type, LocalDateTime time, String address) {
    }

    static final class Sms {
        final String code;
        final long sent = System.currentTimeMillis();
        boolean checked;

        Sms(String code) {
            this.code = code;
        }
    }

    record Stored(String type, byte[] data) {
    }

    final String baseUrl;
    final Map<String, Object> seed;
    final Regions regions;
    final Map<String, Map<String, Object>> employers = new HashMap<>();
    final Map<String, Map<String, Object>> workers = new HashMap<>();
    final Map<Long, Map<String, Object>> slips = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Map<String, String>> keys = new HashMap<>();
    final Map<String, Sms> codes = new HashMap<>();
    final Map<Long, Loan> loans = new LinkedHashMap<>();
    final Map<String, Stored> files = new HashMap<>();
    final Map<String, Object> update;
    long nextUserId = 100001, nextLoanId = 10001, nextFile = 1, nextSlip = 90001;

    @SuppressWarnings("unchecked")
    State(Path seedFile, Path regionDir, String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        seed = Json.parseObject(Files.readString(seedFile, StandardCharsets.UTF_8));
        update = new LinkedHashMap<>(map(seed, "update"));
        regions = Regions.load(regionDir);
        for (Object v : list(map(seed, "areas"), "versions")) {
            for (Object c : list((Map<String, Object>) v, "changes")) regions.apply((Map<String, Object>) c);
        }
        for (Object e : list(seed, "employers")) employers.put(str(e, "id"), (Map<String, Object>) e);
        for (Object o : list(seed, "workers")) {
            Map<String, Object> w = (Map<String, Object>) o;
            workers.put(str(w, "mobile"), w);
            for (Object s : list(w, "slips")) putSlip(w, (Map<String, Object>) s);
            if (!str(w, "password").isEmpty()) {
                User u = addUser(str(w, "mobile"), str(w, "password"));
                u.idNumber = str(w, "id_number");
            }
        }
    }

    // ---- seed helpers (raw JSON maps) ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object m, String key) {
        Object v = m == null ? null : ((Map<String, Object>) m).get(key);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object m, String key) {
        Object v = m == null ? null : ((Map<String, Object>) m).get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static String str(Object m, String key) {
        Object v = m == null ? null : ((Map<?, ?>) m).get(key);
        return v == null ? "" : v.toString();
    }

    static long num(Object m, String key, long def) {
        String s = str(m, key);
        return s.matches("-?\\d+") ? Long.parseLong(s) : def;
    }

    static BigDecimal dec(String s) {
        try {
            return new BigDecimal(s.replace(",", "").replace("元", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String md5Upper(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- payroll ----

    Map<String, Object> employer(User u) {
        return u.worker == null ? null : employers.get(str(u.worker, "employer"));
    }

    boolean offers(User u, String what) {
        Map<String, Object> e = employer(u);
        return e != null && num(map(e, what), "open", 0) == 1;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> jobs(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (offers(u, "cashback")) {
            for (Object j : list(map(employer(u), "cashback"), "jobs")) out.add((Map<String, Object>) j);
        }
        return out;
    }

    /** A cashback job of the user and, when pid named one of its flows, that flow. */
    record JobFlow(Map<String, Object> job, Map<String, Object> flow) {
    }

    /** The job whose pid, or one of whose flows' pid, is pid; null when the user has none such. */
    @SuppressWarnings("unchecked")
    JobFlow findFlow(User u, String pid) {
        for (Map<String, Object> j : jobs(u)) {
            if (str(j, "pid").equals(pid)) return new JobFlow(j, null);
            for (Object f : list(j, "flows")) {
                if (str(f, "pid").equals(pid)) return new JobFlow(j, (Map<String, Object>) f);
            }
        }
        return null;
    }

    String companyOf(Map<String, Object> job) {
        for (Map<String, Object> e : employers.values()) {
            for (Object j : list(map(e, "cashback"), "jobs")) if (j == job) return str(e, "company_name");
        }
        return "";
    }

    Map<String, Object> putSlip(Map<String, Object> worker, Map<String, Object> slip) {
        long pid = num(slip, "pid", 0);
        if (pid == 0 || slips.containsKey(pid)) pid = nextSlip++;
        Map<String, Object> s = new LinkedHashMap<>(slip);
        s.put("pid", pid);
        s.put("mobile", str(worker, "mobile"));
        if (str(s, "employer").isEmpty()) s.put("employer", str(worker, "employer"));
        if (str(s, "create_time").isEmpty()) s.put("create_time", LocalDateTime.now(ZONE).format(MINUTE));
        slips.put(pid, s);
        return s;
    }

    static BigDecimal total(Map<String, Object> slip, String part) {
        BigDecimal t = BigDecimal.ZERO;
        for (Object row : list(slip, part)) {
            BigDecimal v = dec(String.valueOf(((List<?>) row).get(1)));
            if (v != null) t = t.add(v);
        }
        return t;
    }

    /** A user's slips, newest first (by month key, then pid). */
    List<Map<String, Object>> slipsOf(User u) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (u.worker == null) return out;
        for (Map<String, Object> s : slips.values()) if (str(s, "mobile").equals(str(u.worker, "mobile"))) out.add(s);
        out.sort((a, b) -> {
            int c = str(b, "create_time").compareTo(str(a, "create_time"));
            return c != 0 ? c : Long.compare(num(b, "pid", 0), num(a, "pid", 0));
        });
        return out;
    }

    // ---- users, messages, loans, files ----

    User addUser(String mobile, String password) {
        User u = new User(nextUserId++, mobile, password);
        u.worker = workers.get(mobile);
        users.put(mobile, u);
        if (u.worker != null) {
            for (Object m : list(u.worker, "messages")) {
                long t = LocalDateTime.parse(str(m, "time"), MINUTE).atZone(ZONE).toInstant().toEpochMilli();
                addMessage(u, (int) num(m, "type", 1), num(m, "pid", 0), str(m, "subintro"), str(m, "content"),
                        str(m, "type_content"), t);
            }
        }
        return u;
    }

    void addMessage(User u, int type, long pid, String subintro, String content, String typeContent, long time) {
        boolean taken = true;
        while (taken) {
            taken = false;
            for (Message m : u.messages) if (m.time() == time) { taken = true; time++; break; }
        }
        u.messages.add(new Message(type, pid, subintro, content, typeContent, time));
        u.messages.sort((a, b) -> Long.compare(b.time(), a.time()));
    }

    /** A time for a new message of u: now, but after every earlier one, so the newest-first order is the order of events. */
    static long now(User u) {
        return Math.max(System.currentTimeMillis(), u.messages.isEmpty() ? 0 : u.messages.get(0).time() + 1);
    }

    /** A message about a loan: type 2 weekly salary, 3 cashback; pid = loan_id. */
    void loanMessage(Loan l, String subintro, String content) {
        addMessage(l.user, l.cash() ? 3 : 2, l.id, subintro, content, l.kind(), now(l.user));
    }

    void setStatus(Loan l, int status, String reason, int nextPage) {
        l.status = status;
        l.reason = reason == null ? "" : reason;
        l.nextPage = nextPage;
        if ((status == 4 || status == 6) && l.payTime.isEmpty()) l.payTime = LocalDateTime.now(ZONE).format(MINUTE);
        if ((status == 2 || status == 4 || status == 6) && l.personDone) l.user.verified = true;
        String text = "你申请的" + l.kind() + l.amount + "元" + STATUS[status]
                + (l.reason.isEmpty() ? "" : "，原因：" + l.reason) + "。";
        loanMessage(l, STATUS[status], text);
    }

    /** After a step of a returned loan is filled in again: once nothing is left, it is under review again. */
    void stepDone(Loan l, int step) {
        if ((l.status == 3 || l.status == 5) && l.nextAfter(step) == 0) {
            l.status = 1;
            l.reason = "";
            loanMessage(l, STATUS[1], "你申请的" + l.kind() + l.amount + "元已重新提交，请耐心等待审核。");
        }
    }

    String store(String kind, String name, byte[] data) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "jpg";
        String type = ext.equals("png") ? "image/png" : ext.equals("apk") ? "application/vnd.android.package-archive"
                : ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "application/octet-stream";
        String path = "files/" + kind + "/" + (nextFile++) + "-" + hex(4) + "." + ext;
        files.put(path, new Stored(type, data));
        return baseUrl + path;
    }

    String updateUrl() {
        return baseUrl + "files/update/finance-" + str(update, "version") + ".apk";
    }

    /** a < b, a = b, a > b as -1, 0, 1, comparing dotted numbers ("unknow" counts as 0). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            long p = k < x.length && x[k].matches("\\d+") ? Long.parseLong(x[k]) : 0;
            long q = k < y.length && y[k].matches("\\d+") ? Long.parseLong(y[k]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    String bankName(String number) {
        Map<String, Object> banks = map(seed, "banks");
        for (int n = Math.min(number.length(), 8); n >= 4; n--) {
            String name = str(banks, number.substring(0, n));
            if (!name.isEmpty()) return name;
        }
        return "";
    }
}
