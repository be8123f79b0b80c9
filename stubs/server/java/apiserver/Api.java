// Part of the local API server that stands in for the app's backend (config/ApiUrls.BASE_URL); see ApiServer.
package apiserver;

import apiserver.State.Loan;
import apiserver.State.Message;
import apiserver.State.Punch;
import apiserver.State.Session;
import apiserver.State.Sms;
import apiserver.State.User;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import static apiserver.State.dec;
import static apiserver.State.list;
import static apiserver.State.map;
import static apiserver.State.money;
import static apiserver.State.num;
import static apiserver.State.str;

/**
 * The endpoints of the local API server (the app's backend): each reply is computed from the State and the request.
 * JSON replies carry error_code (200 on success) and error (the message the app shows).
 */
final class Api {

    /** A reply that is not JSON: a page, an uploaded file, the update APK. */
    record Raw(int status, String type, byte[] data) {
    }

    private static final String MOBILE = "1\\d{10}";
    private static final Set<String> FLAGS = Set.of("0", "2", "3");
    private static final long CODE_LIFE = 30 * 60 * 1000L;

    private final State st;

    Api(State st) {
        this.st = st;
    }

    static Map<String, Object> ok(String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", 200);
        m.put("error", msg);
        return m;
    }

    static Map<String, Object> err(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error_code", code);
        m.put("error", msg);
        return m;
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    Object handle(Req r) {
        String p = r.path;
        if (p.startsWith("files/")) return file(p);
        Map<String, Object> pages = map(st.seed, "pages");
        String key = p.equals("common/get_instruction.json") ? p + "?category=" + r.id("category") : p;
        if (pages.containsKey(key)) return html(200, map(pages, key));
        if (key.startsWith("common/get_instruction.json") || p.startsWith("pages/")) {
            return html(404, row("title", "页面不存在", "body", List.of("没有找到这个页面。")));
        }
        Function<Req, Object> free = open.get(p);
        if (free != null) return free.apply(r);
        BiFunction<User, Req, Object> h = withUser.get(p);
        if (h == null) {
            return new Raw(404, "application/json; charset=utf-8", Json.write(err(404, "接口不存在")).getBytes(StandardCharsets.UTF_8));
        }
        User u = user(r);
        return u == null ? err(2001, "登录状态已失效，请重新登录") : h.apply(u, r);
    }

    /** The endpoints that work without a user. */
    private final Map<String, Function<Req, Object>> open = Map.of(
            "user/mobile_verify_key.json", this::verifyKey,
            "user/mobile_verify.json", this::verify,
            "user/register.json", this::register,
            "user/login.json", this::login,
            "user/find_password.json", this::findPassword,
            "user/login_status.json", this::loginStatus,
            "common/force_update.json", this::forceUpdate,
            "common/area_info.json", this::areaInfo,
            "common/document_info.json", this::documentInfo);

    /** The endpoints that need the user of the Authorization header (else 2001). */
    private final Map<String, BiFunction<User, Req, Object>> withUser = Map.ofEntries(
            Map.entry("user/logout.json", (u, r) -> {
                session(r).state = 2;
                return ok("已退出登录");
            }),
            Map.entry("user/change_password.json", this::changePassword),
            Map.entry("user/change_mobile.json", this::changeMobile),
            Map.entry("user/upload_avatar.json", this::uploadAvatar),
            Map.entry("user/check_id_card.json", (u, r) -> checkIdCard(u)),
            Map.entry("user/bind_id_card.json", this::bindIdCard),
            Map.entry("salary/function_check.json", (u, r) -> open(u, "week_salary")),
            Map.entry("cashback/function_check.json", (u, r) -> open(u, "cashback")),
            Map.entry("salary/week_salary.json", (u, r) -> weekSalary(u)),
            Map.entry("salary/submit_week_salary.json", this::submitWeekSalary),
            Map.entry("salary/week_salary_list.json", this::weekSalaryList),
            Map.entry("common/finance_detail.json", this::financeDetail),
            Map.entry("common/person_info.json", this::personInfo),
            Map.entry("common/submit_person_info.json", this::submitPersonInfo),
            Map.entry("common/work_info.json", this::workInfo),
            Map.entry("common/submit_work_info.json", this::submitWorkInfo),
            Map.entry("common/bankcard_info.json", this::bankcardInfo),
            Map.entry("common/submit_bankcard_info.json", this::submitBankcardInfo),
            Map.entry("common/salary_list.json", this::salaryList),
            Map.entry("common/salary_detail.json", this::salaryDetail),
            Map.entry("common/my_message.json", this::myMessage),
            Map.entry("cashback/advance_cashback_list.json", this::cashbackList),
            Map.entry("cashback/advance_cashback.json", this::advanceCashback),
            Map.entry("cashback/submit_advance_cashback.json", this::submitAdvanceCashback),
            Map.entry("cashback/cashback_advance_resubmit.json", this::resubmit),
            Map.entry("cashback/check.json", this::check),
            Map.entry("cashback/check_submit.json", this::checkSubmit),
            Map.entry("cashback/check_list.json", this::checkList));

    // ---- files and pages ----

    private Object file(String p) {
        State.Stored f = st.files.get(p);
        if (f != null) return new Raw(200, f.type(), f.data());
        if (p.equals(st.updateUrl().substring(st.baseUrl.length()))) {
            String v = str(st.update, "version");
            StringBuilder b = new StringBuilder();
            while (b.length() < 64 * 1024) b.append("stand-in package of version ").append(v).append('\n');
            return new Raw(200, "application/vnd.android.package-archive", b.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Raw(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Raw html(int status, Map<String, Object> page) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>")
                .append(esc(str(page, "title"))).append("</title></head>\n<body>\n<h3>").append(esc(str(page, "title")))
                .append("</h3>\n");
        for (Object para : list(page, "body")) b.append("<p>").append(esc(String.valueOf(para))).append("</p>\n");
        b.append("</body></html>\n");
        return new Raw(status, "text/html; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- sessions ----

    /** The session named by "Authorization: BasicFina base64(account:user_token)", whatever its state. */
    Session session(Req r) {
        String a = r.authorization;
        if (a == null || !a.startsWith("BasicFina ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(a.substring(10).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int c = pair.lastIndexOf(':');
        Session s = c < 0 ? null : st.sessions.get(pair.substring(c + 1));
        return s != null && s.user.account.equals(pair.substring(0, c)) ? s : null;
    }

    private User user(Req r) {
        Session s = session(r);
        return s != null && s.state == 0 ? s.user : null;
    }

    // ---- account ----

    private Object loginStatus(Req r) {
        Session s = session(r);
        Map<String, Object> m = ok("");
        m.put("result", s == null || s.state == 2 ? "ng1" : s.state == 1 ? "ng2" : "ok");
        return m;
    }

    private Object checkIdCard(User u) {
        Map<String, Object> m = ok("");
        m.put("is_bind", u.idNumber.isEmpty() ? 0 : 1);
        if (!u.idNumber.isEmpty()) m.put("id_number", u.idNumber.substring(0, 4) + "**********" + u.idNumber.substring(14));
        return m;
    }

    private Object verifyKey(Req r) {
        String flag = r.id("flag");
        if (!FLAGS.contains(flag)) return err(2200, "参数错误");
        String key = State.hex(8).toUpperCase();
        String time = String.valueOf(System.currentTimeMillis());
        st.keys.computeIfAbsent(flag, k -> new HashMap<>()).put(key, time);
        Map<String, Object> m = ok("");
        m.put("key", key);
        m.put("time", time);
        return m;
    }

    private Object verify(Req r) {
        String flag = r.id("flag"), raw = r.get("mobile"), mobile = raw.trim();
        if (!FLAGS.contains(flag)) return err(2200, "参数错误");
        boolean signed = false;
        for (Map.Entry<String, String> k : st.keys.getOrDefault(flag, Map.of()).entrySet()) {
            signed |= State.md5Upper(k.getKey() + k.getValue() + raw).equals(r.get("signture"));
        }
        if (!signed) return err(2026, "签名校验失败");
        if (!mobile.matches(MOBILE)) return err(2020, "请输入正确的手机号码");
        boolean known = st.users.containsKey(mobile);
        if (known && !flag.equals("3")) return err(2003, "该手机号已注册");
        if (!known && flag.equals("3")) return err(2022, "该手机号未注册");
        String code = String.format("%06d", State.RANDOM.nextInt(1000000));
        st.codes.put(mobile + "|" + flag, new Sms(code));
        // No SMS is sent here. The six-digit code is only printed to the server's standard output,
        // so a tester reads it from the console before calling register, find_password or
        // change_mobile.
        System.out.println("[apiserver] SMS to " + mobile + " (flag " + flag + "): " + code);
        return ok("验证码已发送");
    }

    private Sms code(String mobile, String flag, String code) {
        Sms s = st.codes.get(mobile + "|" + flag);
        return s != null && s.code.equals(code.trim()) && System.currentTimeMillis() - s.sent < CODE_LIFE ? s : null;
    }

    private static boolean badPassword(String pw) {
        return pw.length() < 6 || pw.length() > 16;
    }

    private Object register(Req r) {
        String mobile = r.get("mobile").trim();
        if (!mobile.matches(MOBILE)) return err(2020, "请输入正确的手机号码");
        if (st.users.containsKey(mobile)) return err(2003, "该手机号已注册");
        Sms sms = code(mobile, "0", r.get("identifying"));
        if (sms == null) return err(2025, "验证码错误或已失效");
        if (!r.has("password")) {
            if (sms.checked) return err(2024, "验证码已验证");
            sms.checked = true;
            return ok("");
        }
        if (badPassword(r.get("password"))) return err(2003, "密码必须是6-16位");
        st.codes.remove(mobile + "|0");
        User u = st.addUser(mobile, r.get("password"));
        Map<String, Object> m = ok("注册成功");
        m.put("user_id", String.valueOf(u.id));
        m.put("mobile", mobile);
        return m;
    }

    private Object login(Req r) {
        User u = st.users.get(r.get("account").trim());
        if (u == null) return err(2022, "该手机号未注册");
        if (!u.password.equals(r.get("password"))) return err(2023, "账号或密码错误");
        for (Session s : st.sessions.values()) if (s.user == u && s.state == 0) s.state = 1;
        String token = State.hex(16);
        st.sessions.put(token, new Session(u));
        Map<String, Object> m = ok("登录成功");
        m.put("account", u.account);
        m.put("mobile", u.mobile);
        m.put("user_id", String.valueOf(u.id));
        m.put("user_token", token);
        m.put("avatar", u.avatar);
        return m;
    }

    private Object findPassword(Req r) {
        String mobile = r.get("mobile").trim();
        User u = st.users.get(mobile);
        if (u == null) return err(2022, "该手机号未注册");
        if (code(mobile, "3", r.get("identifying")) == null) return err(2025, "验证码错误或已失效");
        if (badPassword(r.get("new_password"))) return err(2003, "密码必须是6-16位");
        st.codes.remove(mobile + "|3");
        u.password = r.get("new_password");
        return ok("找回密码成功");
    }

    private Object changePassword(User u, Req r) {
        if (!u.password.equals(r.get("old_password"))) return err(2031, "当前密码错误");
        if (badPassword(r.get("new_password"))) return err(2003, "密码必须是6-16位");
        u.password = r.get("new_password");
        return ok("修改密码成功");
    }

    private Object changeMobile(User u, Req r) {
        String mobile = r.get("mobile").trim();
        if (!mobile.matches(MOBILE)) return err(2020, "请输入正确的手机号码");
        if (st.users.containsKey(mobile)) return err(2003, "该手机号已注册");
        if (code(mobile, "2", r.get("identifying")) == null) return err(2025, "验证码错误或已失效");
        st.codes.remove(mobile + "|2");
        st.users.remove(u.mobile);
        u.mobile = mobile;
        st.users.put(mobile, u);
        return ok("更改手机号成功");
    }

    private Object uploadAvatar(User u, Req r) {
        byte[] f = r.file("avatar");
        if (f == null) return err(2060, "请选择头像图片");
        u.avatar = st.store("avatar", r.fileNames.get("avatar"), f);
        Map<String, Object> m = ok("上传成功");
        m.put("txt_msg", u.avatar);
        return m;
    }

    /** 18 characters, the last a check digit per GB 11643 (0-9 or X). */
    static boolean validIdNumber(String id) {
        if (!id.matches("\\d{17}[\\dX]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int k = 0; k < 17; k++) sum += (id.charAt(k) - '0') * w[k];
        return "10X98765432".charAt(sum % 11) == id.charAt(17);
    }

    private Object bindIdCard(User u, Req r) {
        String id = r.get("id_number").trim().toUpperCase();
        if (!u.idNumber.isEmpty()) return err(2041, "你已绑定身份证，不能重复绑定");
        if (!validIdNumber(id)) return err(2040, "身份证号码格式不正确");
        for (User o : st.users.values()) if (id.equals(o.idNumber)) return err(2042, "该身份证号已被其他账号绑定");
        u.idNumber = id;
        return ok("绑定成功");
    }

    // ---- start data ----

    private Object forceUpdate(Req r) {
        String v = r.get("version"), latest = str(st.update, "version"), force = str(st.update, "force_version");
        boolean old = State.compareVersions(v, latest) < 0;
        Map<String, Object> m = ok("");
        m.put("comments", old ? str(st.update, "comments") : "");
        m.put("update_url", old ? st.updateUrl() : "");
        m.put("force_version", force);
        m.put("force_update", old && State.compareVersions(v, force) < 0 ? "1" : "0");
        return m;
    }

    private static int page(Req r) {
        String p = r.id("page");
        return p.matches("\\d{1,6}") && Integer.parseInt(p) > 0 ? Integer.parseInt(p) : 1;
    }

    private Object areaInfo(Req r) {
        Map<String, Object> areas = map(st.seed, "areas");
        List<Object> versions = list(areas, "versions");
        int from = 0;
        for (int k = 0; k < versions.size(); k++) if (str(versions.get(k), "mark").equals(r.id("mark"))) from = k + 1;
        List<Object> changes = new ArrayList<>();
        for (int k = from; k < versions.size(); k++) {
            for (Object c : list(versions.get(k), "changes")) {
                changes.add(row("area_id", str(c, "area_id"), "area_name", str(c, "area_name"),
                        "pre_area_id", str(c, "pre_area_id"), "type", str(c, "type"), "action", str(c, "action")));
            }
        }
        int size = (int) num(areas, "page_size", 50), page = page(r);
        Map<String, Object> m = ok("");
        m.put("area_list", new ArrayList<>(changes.subList(Math.min((page - 1) * size, changes.size()),
                Math.min(page * size, changes.size()))));
        m.put("is_end", page * size < changes.size() ? 0 : 1);
        m.put("mark", versions.isEmpty() ? "" : str(versions.get(versions.size() - 1), "mark"));
        return m;
    }

    private Object documentInfo(Req r) {
        Map<String, Object> docs = map(st.seed, "documents");
        String mark = str(docs, "mark");
        int page = page(r);
        Map<String, Object> m = ok("");
        m.put("mark", mark);
        m.put("current_page", page);
        m.put("document_list", mark.equals(r.id("mark")) || page > 1 ? List.of() : list(docs, "list"));
        return m;
    }

    private Object open(User u, String what) {
        Map<String, Object> m = ok("");
        m.put("is_open", st.offers(u, what) ? 1 : 0);
        return m;
    }

    // ---- loans, shared ----

    private Loan loan(User u, String id) {
        Loan l = id.matches("\\d{1,18}") ? st.loans.get(Long.parseLong(id)) : null;
        return l != null && l.user == u ? l : null;
    }

    private int pageSize() {
        return (int) num(st.seed, "page_size", 10);
    }

    /** The rows of the requested page; sets have_next_page in m. */
    private <T> List<T> slice(List<T> all, Req r, Map<String, Object> m) {
        int size = pageSize(), page = page(r);
        m.put("have_next_page", page * size < all.size() ? 1 : 0);
        return all.subList(Math.min((page - 1) * size, all.size()), Math.min(page * size, all.size()));
    }

    /** Rows grouped under {type 1, company} headers, as the app's list adapters show them. */
    private static void grouped(List<Object> rows, String company, Map<String, Object> item) {
        String last = null;
        for (int k = rows.size() - 1; k >= 0 && last == null; k--) {
            if (num(rows.get(k), "type", 0) == 1) last = str(rows.get(k), "company");
        }
        if (!company.equals(last)) rows.add(row("type", 1, "company", company));
        item.put("type", 2);
        rows.add(item);
    }

    private static String masked(String number) {
        return number.length() < 8 ? number : number.substring(0, 4) + " **** **** " + number.substring(number.length() - 4);
    }

    // ---- 周薪 ----

    private List<Loan> loansOf(User u, boolean cash) {
        List<Loan> out = new ArrayList<>();
        for (Loan l : st.loans.values()) if (l.user == u && l.cash() == cash) out.add(0, l);
        return out;
    }

    private Loan activeWeek(User u) {
        for (Loan l : loansOf(u, false)) if (l.active()) return l;
        return null;
    }

    /** The weekly limit less what was paid out and not yet taken back from the wages (status 4). */
    private BigDecimal available(User u) {
        BigDecimal a = dec(str(map(st.employer(u), "week_salary"), "limit"));
        if (a == null) return BigDecimal.ZERO;
        for (Loan l : loansOf(u, false)) if (l.status == 4) a = a.subtract(dec(l.amount));
        return a.max(BigDecimal.ZERO);
    }

    private static String fee(BigDecimal amount, Map<String, Object> terms) {
        BigDecimal rate = dec(str(terms, "fee_rate"));
        return money(rate == null ? BigDecimal.ZERO : amount.multiply(rate));
    }

    private static boolean same(String sent, String expected) {
        BigDecimal a = dec(sent);
        return a != null && a.compareTo(dec(expected)) == 0;
    }

    private Object weekSalary(User u) {
        Map<String, Object> m = ok("");
        Loan l = activeWeek(u);
        Map<String, Object> terms = map(st.employer(u), "week_salary");
        if (l != null) {
            m.putAll(row("amount", l.amount, "fee", l.fee, "advance_status", 2,
                    "description", "你有一笔周薪申请" + State.STATUS[l.status] + "，点击查看进度", "loan_id", l.id,
                    "need_info", l.personDone && l.bankDone ? 0 : 1));
        } else if (!st.offers(u, "week_salary")) {
            m.putAll(row("amount", "0.00", "fee", "0.00", "advance_status", 3, "description", "你当前入职企业不支持预借周薪",
                    "loan_id", "", "need_info", 0));
        } else {
            BigDecimal a = available(u);
            m.putAll(row("amount", money(a), "fee", fee(a, terms), "advance_status", 1, "description", "",
                    "loan_id", "", "need_info", 0));
        }
        return m;
    }

    private Object submitWeekSalary(User u, Req r) {
        if (!st.offers(u, "week_salary")) return err(2051, "你当前入职企业不支持预借周薪");
        if (activeWeek(u) != null) return err(2050, "你有一笔周薪申请正在处理中");
        BigDecimal a = available(u);
        if (a.signum() <= 0 || !same(r.get("amount"), money(a)) || !same(r.get("fee"), fee(a, map(st.employer(u), "week_salary")))) {
            return err(2034, "申请金额有误，请刷新后重试");
        }
        Map<String, Object> e = st.employer(u);
        Loan l = new Loan(st.nextLoanId++, u, null, null, money(a), fee(a, map(e, "week_salary")),
                str(e, "company_name"), str(e, "dispatch_name"), str(u.worker, "job_name"));
        st.loans.put(l.id, l);
        st.loanMessage(l, State.STATUS[1], "你申请的周薪" + l.amount + "元已提交，请耐心等待审核。");
        Map<String, Object> m = ok("申请已提交");
        m.put("loan_id", l.id);
        return m;
    }

    private Object weekSalaryList(User u, Req r) {
        Map<String, Object> m = ok("");
        List<Object> rows = new ArrayList<>();
        for (Loan l : slice(loansOf(u, false), r, m)) {
            grouped(rows, l.company, row("amount", l.amount, "apply_time", l.applyTime,
                    "status_desc", State.STATUS[l.status], "loan_id", l.id));
        }
        m.put("data_list", rows);
        return m;
    }

    private Object financeDetail(User u, Req r) {
        Loan l = loan(u, r.id("loan_id"));
        if (l == null) return err(2102, "申请记录不存在");
        Map<String, Object> m = ok("");
        m.putAll(row("amount", l.amount, "fee", l.fee, "job_name", l.jobName, "company_name", l.company,
                "dispatch_name", l.dispatch, "user_name", u.cardName, "bank_name", st.bankName(u.cardNumber),
                "bc_number", masked(u.cardNumber), "apply_time", l.applyTime, "back_reason", l.reason,
                "pay_time", l.payTime, "status", l.status, "loan_id", l.id));
        if (l.cash()) {
            String d = switch (l.status) {
                case 1 -> "资料审核中，请耐心等待";
                case 2 -> "审核已通过，返现将于近期发放";
                case 3, 5 -> "请根据退回原由修改后重新提交";
                case 4 -> l.payback.isEmpty() ? "返现已发放至你的银行卡" : "未满足返现条件，请按以下账户还款";
                default -> "";
            };
            m.putAll(row("description", d, "pid", num(l.flow, "pid", 0), "next_page", l.nextPage,
                    "to_check", num(l.flow, "to_check", 0)));
            if (l.status == 4 && !l.payback.isEmpty()) {
                Map<String, Object> acct = map(st.employers.get(employerOf(l)), "payback_account");
                m.putAll(row("payback_amount", l.payback, "payback_bank", str(acct, "bank"),
                        "payback_account", str(acct, "account"), "payback_cardnum", str(acct, "cardnum")));
            }
        }
        return m;
    }

    private String employerOf(Loan l) {
        for (Map.Entry<String, Map<String, Object>> e : st.employers.entrySet()) {
            for (Object j : list(map(e.getValue(), "cashback"), "jobs")) if (j == l.job) return e.getKey();
        }
        return "";
    }

    private Object personInfo(User u, Req r) {
        Loan l = loan(u, r.id("loan_id"));
        if (l == null) return err(2102, "申请记录不存在");
        Map<String, Object> m = ok("");
        m.putAll(row("per_status", u.verified ? 1 : 0, "next_page", l.nextAfter(1), "idcard_front", u.idFront,
                "idcard_back", u.idBack, "per_pic", u.perPic, "model", str(st.seed, "person_model")));
        return m;
    }

    private Object submitPersonInfo(User u, Req r) {
        Loan l = loan(u, r.id("loan_id"));
        if (l == null) return err(2102, "申请记录不存在");
        if (!l.editable()) return err(2052, "当前状态不能修改资料");
        byte[] front = r.file("idcard_front"), back = r.file("idcard_back"), hold = r.file("per_pic");
        if (front == null && u.idFront.isEmpty() || back == null && u.idBack.isEmpty()) return err(2060, "请上传身份证正反面照片");
        if (l.cash() && hold == null && u.perPic.isEmpty()) return err(2060, "请上传手持身份证照片");
        if (!u.verified && front != null) u.idFront = st.store("idcard", r.fileNames.get("idcard_front"), front);
        if (!u.verified && back != null) u.idBack = st.store("idcard", r.fileNames.get("idcard_back"), back);
        if (hold != null) u.perPic = st.store("idcard", r.fileNames.get("per_pic"), hold);
        l.personDone = true;
        st.stepDone(l, 1);
        return ok("提交成功");
    }

    private Object workInfo(User u, Req r) {
        Loan l = loan(u, r.id("loan_id"));
        if (l == null || !l.cash()) return err(2102, "申请记录不存在");
        List<Object> pics = new ArrayList<>();
        for (String url : l.workPics) pics.add(row("url", url));
        Map<String, Object> m = ok("");
        m.put("next_page", l.nextAfter(2));
        m.put("work_pic", pics);
        return m;
    }

    private Object submitWorkInfo(User u, Req r) {
        Loan l = loan(u, r.id("loan_id"));
        if (l == null || !l.cash()) return err(2102, "申请记录不存在");
        if (!l.editable()) return err(2052, "当前状态不能修改资料");
        List<String> pics = new ArrayList<>();
        for (int k = 1; k <= 4; k++) {
            byte[] f = r.file("work_pic" + k);
            if (f != null) pics.add(st.store("work", r.fileNames.get("work_pic" + k), f));
        }
        if (pics.isEmpty() && l.workPics.isEmpty()) return err(2060, "请上传工作照片");
        if (!pics.isEmpty()) {
            l.workPics.clear();
            l.workPics.addAll(pics);
        }
        l.workDone = true;
        st.stepDone(l, 2);
        return ok("提交成功");
    }

    private Object bankcardInfo(User u, Req r) {
        if (!r.id("loan_id").isEmpty() && loan(u, r.id("loan_id")) == null) return err(2102, "申请记录不存在");
        Map<String, Object> m = ok("");
        m.putAll(row("bc_number", u.cardNumber, "user_name", u.cardName, "bc_province_id", u.cardProvince,
                "bc_city_id", u.cardCity, "bc_address", st.regions.address(u.cardProvince, u.cardCity),
                "bank_name", st.bankName(u.cardNumber)));
        return m;
    }

    private Object submitBankcardInfo(User u, Req r) {
        String name = r.get("user_name").trim(), number = r.get("bc_number").replaceAll("\\s", "");
        String province = r.id("bc_province_id"), city = r.id("bc_city_id");
        if (name.isEmpty()) return err(2061, "请输入持卡人姓名");
        if (!number.matches("\\d{12,19}")) return err(2061, "请输入正确的银行卡号");
        if (!province.isEmpty() || !city.isEmpty()) {
            String bad = st.regions.check(province, city);
            if (!bad.isEmpty()) return err(2062, bad);
        }
        Loan l = null;
        if (!r.id("loan_id").isEmpty()) {
            l = loan(u, r.id("loan_id"));
            if (l == null) return err(2102, "申请记录不存在");
            if (!l.editable()) return err(2052, "当前状态不能修改资料");
        }
        u.cardName = name;
        u.cardNumber = number;
        if (!province.isEmpty() || !city.isEmpty()) {
            u.cardProvince = province;
            u.cardCity = city;
        }
        if (l != null) {
            l.bankDone = true;
            st.stepDone(l, 3);
        }
        return ok("提交成功");
    }

    // ---- salary slips and messages ----

    private String companyName(Object slip) {
        return str(st.employers.get(str(slip, "employer")), "company_name");
    }

    private Object salaryList(User u, Req r) {
        Map<String, Object> m = ok("");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : slice(st.slipsOf(u), r, m)) {
            grouped(rows, companyName(s), row("month", str(s, "month"),
                    "amount", money(State.total(s, "add").subtract(State.total(s, "minus"))), "pid", s.get("pid")));
        }
        m.put("data_list", rows);
        return m;
    }

    private static Map<String, Object> part(Map<String, Object> slip, String key, boolean total) {
        List<Object> detail = new ArrayList<>();
        for (Object pair : list(slip, key)) detail.add(row("name", ((List<?>) pair).get(0), "value", ((List<?>) pair).get(1)));
        Map<String, Object> m = new LinkedHashMap<>();
        if (total) m.put("total", money(State.total(slip, key)));
        m.put("detail", detail);
        return m;
    }

    private Object salaryDetail(User u, Req r) {
        Map<String, Object> s = null;
        for (Map<String, Object> x : st.slipsOf(u)) if (str(x, "pid").equals(r.id("pid"))) s = x;
        if (s == null) return err(2101, "暂无工资数据");
        Map<String, Object> m = ok("");
        m.putAll(row("pid", s.get("pid"), "company_name", companyName(s), "create_time", str(s, "create_time"),
                "month", str(s, "month"), "salary_add", part(s, "add", true), "salary_minus", part(s, "minus", true),
                "salary_total", money(State.total(s, "add").subtract(State.total(s, "minus"))),
                "salary_explain", part(s, "explain", false)));
        return m;
    }

    private Object myMessage(User u, Req r) {
        String cursor = r.id("create_time");
        List<Message> older = new ArrayList<>();
        for (Message msg : u.messages) {
            if (!cursor.matches("\\d{1,18}") || msg.time() < Long.parseLong(cursor)) older.add(msg);
        }
        int size = pageSize();
        Map<String, Object> m = ok("");
        List<Object> rows = new ArrayList<>();
        for (Message msg : older.subList(0, Math.min(size, older.size()))) {
            rows.add(row("show_time", LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(msg.time()), State.ZONE).format(State.SHOW),
                    "type", msg.type(), "pid", msg.pid(), "subintro", msg.subintro(), "content", msg.content(),
                    "type_content", msg.typeContent(), "create_time", String.valueOf(msg.time())));
        }
        m.put("message_list", rows);
        m.put("have_next_page", older.size() > size ? 1 : 0);
        return m;
    }

    // ---- 提前返现 ----

    /** The user's last cashback of this flow that was not refused (a refused one may be applied for again). */
    private Loan cashLoan(User u, Map<String, Object> flow) {
        for (Loan l : loansOf(u, true)) if (l.flow == flow && l.status != 8) return l;
        return null;
    }

    /** Days on which the user punched both on and off for the job. */
    private long punchedDays(User u, Map<String, Object> job) {
        Set<LocalDate> on = new HashSet<>(), both = new HashSet<>();
        for (Punch p : u.punches) if (p.job() == job && p.type() == 1) on.add(p.time().toLocalDate());
        for (Punch p : u.punches) if (p.job() == job && p.type() == 2 && on.contains(p.time().toLocalDate())) both.add(p.time().toLocalDate());
        return both.size();
    }

    /** advance_status of a flow for the user: 1 apply, 2 see the progress, 3 closed, 4 punch first. */
    private int flowStatus(User u, Map<String, Object> job, Map<String, Object> flow) {
        if (cashLoan(u, flow) != null) return 2;
        if (num(flow, "open", 1) != 1) return 3;
        return num(flow, "to_check", 0) == 1 && punchedDays(u, job) < num(flow, "check_days", 0) ? 4 : 1;
    }

    @SuppressWarnings("unchecked")
    private Object cashbackList(User u, Req r) {
        Map<String, Object> m = ok("");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> job : slice(st.jobs(u), r, m)) {
            List<Object> flows = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (Object o : list(job, "flows")) {
                Map<String, Object> f = (Map<String, Object>) o;
                total = total.add(dec(str(f, "amount")));
                int status = flowStatus(u, job, f);
                Loan l = cashLoan(u, f);
                String text = switch (status) {
                    case 1 -> "申请返现";
                    case 2 -> State.STATUS[l.status];
                    case 3 -> str(f, "closed_text").isEmpty() ? "未开放" : str(f, "closed_text");
                    default -> "去打卡(" + punchedDays(u, job) + "/" + num(f, "check_days", 0) + "天)";
                };
                flows.add(row("amount", str(f, "amount"), "require", str(f, "require"), "status_content", text,
                        "advance_status", status, "pid", num(f, "pid", 0), "loan_id", l == null ? "" : String.valueOf(l.id)));
            }
            rows.add(row("show_time", str(job, "show_time"), "company_name", st.companyOf(job),
                    "dispatch_name", str(job, "dispatch_name"), "job_name", str(job, "job_name"),
                    "total", money(total), "flow_list", flows));
        }
        m.put("data_list", rows);
        return m;
    }

    private Object advanceCashback(User u, Req r) {
        State.JobFlow jf = st.findFlow(u, r.id("pid"));
        if (jf == null || jf.flow() == null) return err(2103, "返现项目不存在");
        BigDecimal a = flowStatus(u, jf.job(), jf.flow()) == 1 ? dec(str(jf.flow(), "amount")) : BigDecimal.ZERO;
        Map<String, Object> m = ok("");
        m.putAll(row("amount", money(a), "fee", fee(a, jf.flow()), "description", str(jf.flow(), "description"),
                "pid", num(jf.flow(), "pid", 0)));
        return m;
    }

    private Object submitAdvanceCashback(User u, Req r) {
        State.JobFlow jf = st.findFlow(u, r.id("pid"));
        if (jf == null || jf.flow() == null) return err(2103, "返现项目不存在");
        int status = flowStatus(u, jf.job(), jf.flow());
        if (status == 2) return err(2050, "你已申请过该返现，请查看进度");
        if (status != 1) return err(2051, "该返现暂不能申请");
        BigDecimal a = dec(str(jf.flow(), "amount"));
        if (!same(r.get("amount"), money(a)) || !same(r.get("fee"), fee(a, jf.flow()))) return err(2034, "申请金额有误，请刷新后重试");
        Loan l = new Loan(st.nextLoanId++, u, jf.job(), jf.flow(), money(a), fee(a, jf.flow()), st.companyOf(jf.job()),
                str(jf.job(), "dispatch_name"), str(jf.job(), "job_name"));
        st.loans.put(l.id, l);
        st.loanMessage(l, State.STATUS[1], "你申请的提前返现" + l.amount + "元已提交，请补充资料并等待审核。");
        Map<String, Object> m = ok("申请已提交");
        m.put("loan_id", l.id);
        return m;
    }

    private Object resubmit(User u, Req r) {
        Loan l = loan(u, r.id("loan_id"));
        if (l == null || !l.cash()) return err(2102, "申请记录不存在");
        if (l.status != 3 && l.status != 5) return err(2052, "当前状态不能重新提交");
        l.status = 1;
        l.reason = "";
        st.loanMessage(l, State.STATUS[1], "你申请的提前返现" + l.amount + "元已重新提交，请耐心等待审核。");
        return ok("提交成功");
    }

    /** The job to punch for: by pid (a flow or a job), else by loan_id, else the user's first cashback job. */
    private Map<String, Object> punchJob(User u, Req r) {
        State.JobFlow jf = st.findFlow(u, r.id("pid"));
        if (jf != null) return jf.job();
        Loan l = loan(u, r.id("loan_id"));
        if (l != null && l.cash()) return l.job;
        List<Map<String, Object>> jobs = st.jobs(u);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    private Object check(User u, Req r) {
        Map<String, Object> job = punchJob(u, r);
        if (job == null) return err(2103, "没有需要打卡的工作");
        LocalDateTime now = LocalDateTime.now(State.ZONE);
        int on = 0, off = 0;
        for (Punch p : u.punches) {
            if (p.job() == job && p.time().toLocalDate().equals(now.toLocalDate())) {
                if (p.type() == 1) on = 1; else off = 1;
            }
        }
        Map<String, Object> m = ok("");
        m.putAll(row("company", st.companyOf(job), "job_name", str(job, "job_name"),
                "current_time", now.format(DateTimeFormatter.ofPattern("HH:mm")),
                "current_date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                "have_on_time", on, "have_off_time", off));
        return m;
    }

    private Object checkSubmit(User u, Req r) {
        Map<String, Object> job = punchJob(u, r);
        if (job == null) return err(2103, "没有需要打卡的工作");
        String type = r.id("type");
        if (!type.equals("1") && !type.equals("2")) return err(2070, "打卡类型有误");
        LocalDateTime now = LocalDateTime.now(State.ZONE);
        u.punches.removeIf(p -> p.job() == job && p.type() == Integer.parseInt(type) && p.time().toLocalDate().equals(now.toLocalDate()));
        String[] c = r.get("coordinate").split(",");
        String where = "未获取到位置";
        if (c.length == 2 && dec(c[0]) != null && dec(c[1]) != null && dec(c[0]).abs().doubleValue() > 1e-300) {
            where = "经度 " + c[0].trim() + "，纬度 " + c[1].trim();
        }
        u.punches.add(new Punch(job, Integer.parseInt(type), now, where));
        return ok("打卡成功");
    }

    private Object checkList(User u, Req r) {
        List<Punch> all = new ArrayList<>(u.punches);
        all.sort((a, b) -> b.time().compareTo(a.time()));
        Map<String, Object> m = ok("");
        List<Object> rows = new ArrayList<>();
        for (Punch p : slice(all, r, m)) {
            grouped(rows, st.companyOf(p.job()), row("check_date", p.time().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")),
                    "check_time", p.time().format(DateTimeFormatter.ofPattern("HH:mm")) + (p.type() == 1 ? " 上班" : " 下班"),
                    "check_address", p.address()));
        }
        m.put("data_list", rows);
        return m;
    }
}
