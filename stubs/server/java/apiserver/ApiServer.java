/*
 * Stands in for the app's backend (config/ApiUrls.BASE_URL), which cannot be had here: a local API server,
 * written from what the app sends and reads, that keeps its state in memory, starting from a seed file
 * (stubs/server/seed.json). Tests start it in-process; README.md says how to run it alone.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local API server: listens on 127.0.0.1, answers the app's multipart POSTs with JSON
 * ({@code application/json; charset=utf-8}) and serves pages and uploaded files by plain GET.
 * All state lives in memory; {@link #reset()} drops it and reloads the seed.
 */
public final class ApiServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path seed;
    private State state;
    private Api api;
    private final Map<String, Map<String, Object>> refusals = new java.util.HashMap<>();
    private final boolean verbose = Boolean.getBoolean("apiserver.verbose");

    private ApiServer(int port, Path seed) throws IOException {
        this.seed = seed;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        load(seed);
    }

    /** Starts on port (0 = a free one) with the seed of system property apiserver.seed, else stubs/server/seed.json. */
    public static ApiServer start(int port) {
        return start(port, Paths.get(System.getProperty("apiserver.seed", "stubs/server/seed.json")));
    }

    public static ApiServer start(int port, Path seed) {
        try {
            ApiServer s = new ApiServer(port, seed);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the value for the app's finance.api.base_url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Drops all state (users, sessions, codes, loans, uploads, messages, punches) and reloads the seed it started with. */
    public synchronized void reset() {
        reset(seed);
    }

    /** Drops all state and loads the given seed (a later reset() goes back to the start seed). */
    public synchronized void reset(Path seed) {
        try {
            load(seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void load(Path seed) throws IOException {
        Path regions = Paths.get(System.getProperty("apiserver.regions.dir", "src/main/java/finance/yimi/com/finance/province"));
        state = new State(seed, regions, baseUrl());
        api = new Api(state);
        refusals.clear();
    }

    // ---- test hooks: what only the operator or the payroll side changes ----

    /** The last code "sent" by user/mobile_verify.json to mobile for flag ("0" register, "2" change mobile, "3" find password), or null. */
    public synchronized String smsCode(String mobile, String flag) {
        State.Sms s = state.codes.get(mobile + "|" + flag);
        return s == null ? null : s.code;
    }

    /** The next request to path (e.g. "common/area_info.json") is answered with that error_code and error instead. */
    public synchronized void refuseNext(String path, int code, String msg) {
        refusals.put(path, Api.err(code, msg));
    }

    /** Creates an account as register would; returns its user_id. A mobile of a seed worker gets that payroll. */
    public synchronized String addUser(String mobile, String password) {
        if (state.users.containsKey(mobile)) throw new IllegalArgumentException("mobile taken: " + mobile);
        return String.valueOf(state.addUser(mobile, password).id);
    }

    /** The loan_ids of the user with that mobile, newest first. */
    public synchronized List<String> loanIds(String mobile) {
        List<String> out = new ArrayList<>();
        for (State.Loan l : state.loans.values()) if (l.user.mobile.equals(mobile)) out.add(0, String.valueOf(l.id));
        return out;
    }

    /**
     * The operator's decision on a loan: status 1 审核中, 2 审核通过, 3 退回, 4 已放款, 5 退回, 6 已还款, 8 拒绝; reason is the
     * back_reason (退回原由 / 拒绝原因). Adds a message (type 2 weekly salary / 3 cashback, pid = loan_id).
     * For 3 and 5 the cashback step to fill in again (finance_detail next_page) is 0 (resubmit as is).
     */
    public void setLoanStatus(String loanId, int status, String reason) {
        setLoanStatus(loanId, status, reason, 0);
    }

    /** As above; nextPage for 3 and 5: 0 resubmit, 1 ID photos, 2 work photos, 3 bank card. */
    public synchronized void setLoanStatus(String loanId, int status, String reason, int nextPage) {
        if (status < 1 || status > 8 || status == 7) throw new IllegalArgumentException("status " + status);
        state.setStatus(loan(loanId), status, reason, nextPage);
    }

    /** A cashback that must be paid back (finance_detail status 4 then shows payback_amount and the account). */
    public synchronized void setLoanPayback(String loanId, String amount) {
        loan(loanId).payback = amount == null ? "" : amount;
    }

    private State.Loan loan(String loanId) {
        State.Loan l = state.loans.get(Long.parseLong(loanId.trim()));
        if (l == null) throw new IllegalArgumentException("no loan " + loanId);
        return l;
    }

    /**
     * The update common/force_update.json offers: versions below latestVersion get comments and update_url (the APK
     * served at files/update/finance-&lt;latestVersion&gt;.apk); versions below forceVersion get force_update "1".
     */
    public synchronized void setForceUpdate(String latestVersion, String forceVersion, String comments) {
        state.update.put("version", latestVersion);
        state.update.put("force_version", forceVersion);
        state.update.put("comments", comments);
    }

    /**
     * Publishes a salary slip for the seed worker with that mobile; slipJson has the seed's slip form, e.g.
     * {"month":"2024年6月","add":[["基本工资","3000.00"]],"minus":[["个人社保","300.00"]],"explain":[["出勤天数","22天"]]}
     * (optional: pid, employer, create_time). Adds a message (type 4, pid = the slip) when the worker has an account.
     * Returns the slip's pid.
     */
    public synchronized String addSalarySlip(String mobile, String slipJson) {
        Map<String, Object> w = state.workers.get(mobile);
        if (w == null) throw new IllegalArgumentException("no seed worker " + mobile);
        Map<String, Object> s = state.putSlip(w, Json.parseObject(slipJson));
        for (State.User u : state.users.values()) {
            if (u.worker == w) {
                String net = State.money(State.total(s, "add").subtract(State.total(s, "minus")));
                state.addMessage(u, 4, State.num(s, "pid", 0), "已发放",
                        State.str(state.employers.get(State.str(s, "employer")), "company_name") + State.str(s, "month")
                                + "工资单已发放，实发" + net + "元。", "工资单", State.now(u));
            }
        }
        return State.str(s, "pid");
    }

    /** Adds a message for the user with that mobile (type 1 web page, 2 weekly salary, 3 cashback, 4 salary slip). */
    public synchronized void addMessage(String mobile, int type, long pid, String subintro, String content, String typeContent) {
        State.User u = state.users.get(mobile);
        if (u == null) throw new IllegalArgumentException("no user " + mobile);
        state.addMessage(u, type, pid, subintro, content, typeContent, State.now(u));
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Req r = Req.read(ex);
            Object out;
            synchronized (this) {
                Object refusal = refusals.remove(r.path);
                out = refusal != null ? refusal : api.handle(r);
            }
            if (out instanceof Api.Raw raw) {
                status = raw.status();
                type = raw.type();
                body = raw.data();
            } else {
                body = Json.write(out).getBytes(StandardCharsets.UTF_8);
            }
            if (verbose || status >= 400) System.out.println("[apiserver] " + r.method + " /" + r.path + " " + r.params.keySet() + " -> " + status + (out instanceof Map ? " " + ((Map<?, ?>) out).get("error_code") : ""));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = Json.write(Api.err(500, "服务器出错")).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Runs alone: port from args[0] (default 8080); prints the base URL; runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        if (System.getProperty("apiserver.verbose") == null) System.setProperty("apiserver.verbose", "true");
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        new java.util.concurrent.CountDownLatch(1).await();
    }
}
