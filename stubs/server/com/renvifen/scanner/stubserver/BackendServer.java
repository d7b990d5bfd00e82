package com.renvifen.scanner.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the app's backend (the fuzhu_web "module/name.action" API on its several hosts) and
 * for the translation API: one small server with in-memory state, routed by path whatever the
 * host. The app reaches it through the JVM's http.proxyHost/http.proxyPort. OCR is handed to
 * Debian's tesseract, English-Spanish translation to apertium, and the result files are made by
 * Documents (Apache POI, PDFBox). Run alone: {@code main [port]}.
 */
public class BackendServer {
    /** Host of every URL that this server hands out; it reaches the server through the proxy too. */
    static final String FILES = "http://files.scanner.example/files/";

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /**
     * Phone number to its latest SMS code; a new request for the same number replaces the old
     * code.
     */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /**
     * Keyed by user id; login() scans the values for a matching telephone, so each telephone maps
     * to one user.
     */
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    /**
     * Scan history appended by upload(); the list's own lock must be held while iterating it, as
     * getSmyaContentApi does.
     */
    private final List<Map<String, Object>> records = Collections.synchronizedList(new ArrayList<>());
    /**
     * Generated file name (random hex plus extension) to its bytes, served under /files/.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> plans = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> orders = Collections.synchronizedList(new ArrayList<>());
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> inviteCodes = Collections.synchronizedSet(new HashSet<>());
    /**
     * One-shot raw replies keyed by module/name; handle() removes each as it is used.
     */
    private final Map<String, String> nextAnswers = new ConcurrentHashMap<>();
    /**
     * A zero-count latch lets requests pass straight through; holdAnswers() swaps in a latch of 1.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private volatile boolean adsOn;
    private volatile int newestVersion;
    private volatile String newVersionAddress;
    private volatile String newVersionContent;
    /**
     * Shared by users and records, so ids are unique across both; it is only incremented inside
     * synchronized(this) or the synchronized login().
     */
    private int nextId = 1;

    static class User {
        int id;
        int vip;
        int vipUseNumber;
        String telephone;
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // Two plans exist from the start; clearPlans() can empty the list for tests that need no
        // plans.
        plans.add(plan("月度会员", "30天内畅享全部VIP功能", "19.9", "39.9"));
        plans.add(plan("年度会员", "365天内畅享全部VIP功能", "98", "198"));
    }

    /** Starts a server on port (0: a free one). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        // Without an argument the port is 8080; a non-numeric argument throws
        // NumberFormatException.
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on 127.0.0.1:" + backend.port()
                + "; start the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + backend.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what only a test's own call may change ----

    public void setAdsOn(boolean on) {
        adsOn = on;
    }

    /** The billing stand-in never pays: only this call makes a user VIP. */
    public void setVip(String userId, boolean vip) {
        // The id must belong to a signed-in user: an unknown id throws NullPointerException and a
        // non-numeric one NumberFormatException. The flag is stored as 1 or 0 because the profile
        // action reports vip as a number.
        users.get(Integer.parseInt(userId)).vip = vip ? 1 : 0;
    }

    public void setNewVersion(int versionCode, String address, String content) {
        newestVersion = versionCode;
        newVersionAddress = address;
        newVersionContent = content;
    }

    public void addInviteCode(String code) {
        inviteCodes.add(code);
    }

    /** Signs a phone number in as the app does, and answers the user's id. */
    public String userId(String telephone) {
        return String.valueOf(login(telephone).id);
    }

    public void clearPlans() {
        plans.clear();
    }

    /** The SMS code last sent to a phone number (what the user would read on the phone). */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public List<Map<String, Object>> orders() {
        return orders;
    }

    public List<String> feedback() {
        return feedback;
    }

    /** Answers the next request of action (such as "appEdition/selectAdPay") with body as it is, as a faulty backend would. */
    public void answerNext(String action, String body) {
        nextAnswers.put(action, body);
    }

    /** Holds every answer until releaseAnswers(), as a slow network would. */
    public void holdAnswers() {
        // Only the newest latch is counted down by releaseAnswers(), so calling this twice without
        // a release in between leaves requests held on the first latch waiting.
        hold = new CountDownLatch(1);
    }

    public void releaseAnswers() {
        // Counting down a latch already at zero does nothing, so extra calls have no effect.
        hold.countDown();
    }

    // ---- routing ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Every request blocks here while a hold is active; with the default zero-count latch
            // await() returns at once.
            hold.await();
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = new HashMap<>();
            List<byte[]> uploads = new ArrayList<>();
            // The query is parsed first, so a body field with the same name overwrites the query
            // value.
            parseForm(uri.getRawQuery(), params);
            // Multipart bodies go to Multipart.parse with both collections; any other non-empty
            // body is decoded as a URL-encoded form, whatever its declared type.
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, params, uploads);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            if (path.startsWith("/files/")) {
                // The name after /files/ is the key save() produced; an unknown name answers 404
                // with no body.
                byte[] file = files.get(path.substring("/files/".length()));
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, contentType(path));
            } else if (path.startsWith("/xy/")) {
                // A path ending in yhxy.txt gets the user agreement; every other /xy/ path gets
                // the privacy text.
                String text = path.endsWith("yhxy.txt") ? "用户协议：使用本应用即表示您同意按本协议使用扫描识别服务。"
                        : "隐私协议：我们仅为提供识别服务处理您上传的图片，不会向第三方出售您的信息。";
                reply(exchange, 200, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
            } else if (path.startsWith("/pay/")) {
                String page = "<html><body><h3>微信支付</h3><p>订单待支付</p></body></html>";
                reply(exchange, 200, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
            } else if (path.endsWith("/api/trans/vip/translate")) {
                json(exchange, Translator.translate(params.get("q"), params.get("from"), params.get("to")));
            } else if (path.endsWith(".action")) {
                // Keeps the last two path segments: /fuzhu_web/appUser/appUserLogin.action becomes
                // appUser/appUserLogin whatever precedes it. A path with no segments before
                // .action throws here and ends as a 500.
                String[] parts = path.substring(0, path.length() - ".action".length()).split("/");
                String name = parts[parts.length - 2] + "/" + parts[parts.length - 1];
                // A queued answer is used once and sent as text/html exactly as given, bypassing
                // action() and JSON encoding.
                String next = nextAnswers.remove(name);
                if (next != null) {
                    reply(exchange, 200, next.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
                } else {
                    json(exchange, action(name, params, uploads));
                }
            } else {
                reply(exchange, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private Object action(String name, Map<String, String> p, List<byte[]> uploads) throws Exception {
        switch (name) {
            case "appRwmaUser/sampleTest": {
                String phone = p.get("phoneNumber");
                // A missing or empty phone number answers code 0 and stores no code.
                if (phone == null || phone.isEmpty()) return map("code", 0);
                // Always six digits: 100000 plus 0 to 899999 gives 100000 to 999999.
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(phone, code);
                System.out.println("SMS to " + phone + ": 您的验证码是" + code);
                return map("code", 1, "templateParam", code);
            }
            case "appUser/appUserLogin": {
                // Creates the user the first time a telephone is seen and returns that same user
                // on later sign-ins.
                User user = login(p.get("userTelephone"));
                return map("code", 1, "user", map("id", user.id, "appid", 9));
            }
            case "appUser/getAppUserId": {
                User user = user(p.get("id"));
                if (user == null) return map("code", 0, "result", "用户不存在");
                return map("code", 1, "user", map("vip", user.vip, "vipUseNumber", user.vipUseNumber,
                        "userTelephone", user.telephone, "userNumber", "用户" + user.id));
            }
            case "appEdition/selectAdPay":
                return map("editiongg", adsOn ? 1 : 0);
            case "appEdition/checkEdition": {
                // A missing or non-numeric edition parses to 0; newestVersion starts at 0, so no
                // update is offered until setNewVersion() sets a higher code.
                if (newestVersion > parseInt(p.get("edition"))) {
                    return map("code", "2", "address", newVersionAddress, "editionContent", newVersionContent);
                }
                return map("code", "1");
            }
            case "setmeal/getAppSetmeal":
                return map("code", 1, "data", new ArrayList<>(plans));
            case "wxPay/toWXWrapPay": {
                Map<String, Object> order;
                // Order ids are the list size plus one, so the first order is 1; paid starts false
                // and nothing in this server sets it.
                synchronized (this) {
                    order = map("id", orders.size() + 1, "userid", p.get("userid"), "total_amount", p.get("total_amount"),
                            "subject", p.get("subject"), "paid", false);
                }
                orders.add(order);
                // The /pay/ path of this URL routes back to handle()'s static payment page.
                return map("data", "http://pay.scanner.example/pay/" + order.get("id") + "?total_amount=" + p.get("total_amount"));
            }
            case "smyaContent/uploadSmyaImg":
                return upload(p, uploads);
            case "smyaContent/getSmyaContentApi": {
                List<Map<String, Object>> mine = new ArrayList<>();
                // Iterating a synchronized list needs its lock held for the whole loop.
                synchronized (records) {
                    for (Map<String, Object> record : records) {
                        // Inserting at index 0 reverses the stored order, so the newest record
                        // comes first; the user id is compared as text.
                        if (String.valueOf(record.get("userid")).equals(p.get("userid"))) mine.add(0, record);
                    }
                }
                return map("code", 1, "datas", mine);
            }
            case "smyaContent/deleteSmyaContent":
                // Always answers code 1, even when no record matched the id.
                records.removeIf(record -> String.valueOf(record.get("id")).equals(p.get("id")));
                return map("code", 1);
            case "appFeedback/addFeedback":
                feedback.add(p.get("userid") + ": " + p.get("content"));
                return map("code", 1, "result", "感谢您的反馈");
            case "appUser/inviteCode": {
                // remove() both checks and consumes the code, so each invite code works once.
                if (!inviteCodes.remove(p.get("inviteCode"))) return map("code", 0, "result", "邀请码无效", "usertype", 0);
                User user = user(p.get("userid"));
                // An unknown userid still gets the success answer, only without the 10 extra uses.
                if (user != null) user.vipUseNumber += 10;
                return map("code", 1, "result", "邀请码使用成功", "usertype", 1);
            }
            default:
                // Unknown action names get code 0 with the name in the result rather than a 404.
                return map("code", 0, "result", "unknown action " + name);
        }
    }

    private Object upload(Map<String, String> p, List<byte[]> uploads) throws Exception {
        // imgType 1 builds one PDF of all pictures, 2 runs table OCR into spreadsheets, and any
        // other value, including a missing one parsed as 0, runs text OCR into Word files.
        int imgType = parseInt(p.get("imgType"));
        if (uploads.isEmpty()) return map("code", 0, "result", "没有图片");
        List<Map<String, Object>> datas = new ArrayList<>();
        List<String> pictures = new ArrayList<>();
        StringBuilder content = new StringBuilder();
        List<List<String>> table = new ArrayList<>();
        String result = null;
        for (byte[] picture : uploads) {
            // A 'P' at index 1 marks PNG, whose signature starts 0x89 'P' 'N' 'G'; anything else
            // is saved as jpg.
            pictures.add(save(picture, picture.length > 3 && picture[1] == 'P' ? "png" : "jpg"));
        }
        if (imgType == 1) {
            // The PDF branch adds a single entry holding only pdfAddress, and content stays empty,
            // so the record's imgContent is empty.
            result = save(Documents.pdf(uploads), "pdf");
            datas.add(map("pdfAddress", result));
        } else {
            for (int i = 0; i < uploads.size(); i++) {
                // each page's entry holds that page; the last one's file holds the whole batch
                boolean last = i == uploads.size() - 1;
                // Each page goes through a temp file because Ocr reads from a path; the finally
                // block removes it even when OCR throws.
                Path image = Files.createTempFile("upload", ".img");
                try {
                    Files.write(image, uploads.get(i));
                    if (imgType == 2) {
                        List<List<String>> rows = Ocr.table(image);
                        table.addAll(rows);
                        // Rows accumulate across pages and the last page writes the whole table:
                        // pages of 3 and 2 rows give a 3-row file for page 0 and a 5-row file for
                        // page 1.
                        List<List<String>> sheet = last ? table : rows;
                        // A page with no rows gets code 0 and no spreadsheet; the last page is
                        // only empty here when every page was, since it uses the combined table.
                        if (sheet.isEmpty()) {
                            datas.add(map("code", "0", "imgAddress", pictures.get(i)));
                            continue;
                        }
                        result = save(Documents.xlsx(sheet), "xlsx");
                        datas.add(map("code", "1", "excelAddress", result, "imgAddress", pictures.get(i)));
                    } else {
                        String text = Ocr.text(image);
                        // Pages are joined with newlines; the last page's document holds all the
                        // text, earlier ones only their own page.
                        content.append(i > 0 ? "\n" : "").append(text);
                        result = save(Documents.docx(last ? content.toString() : text), "docx");
                        datas.add(map("data", text, "wordAddress", result, "imgAddress", pictures.get(i)));
                    }
                } finally {
                    Files.deleteIfExists(image);
                }
            }
        }
        // No record is kept when no document was made, as when table OCR found no rows on any
        // page.
        if (result != null) {
            synchronized (this) {
                // page holds the last index (count minus one), not the count; imgOldAddress is the
                // last picture and imgAddress the last document, which for several pages is the
                // combined file.
                records.add(map("id", nextId++, "userid", p.get("userid"), "imgType", imgType, "page", uploads.size() - 1,
                        "imgContent", content.toString(), "imgOldAddress", pictures.get(pictures.size() - 1),
                        "imgAddress", result, "startTime", map("time", System.currentTimeMillis())));
            }
        }
        return map("code", 1, "datas", datas);
    }

    // ---- helpers ----

    private synchronized User login(String telephone) {
        for (User user : users.values()) {
            if (user.telephone.equals(telephone)) return user;
        }
        User user = new User();
        user.id = nextId++;
        user.telephone = telephone;
        users.put(user.id, user);
        return user;
    }

    private User user(String id) {
        try {
            // A null or non-numeric id throws NumberFormatException, which becomes null here
            // instead of failing the request.
            return users.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String save(byte[] data, String extension) {
        // Masking with Long.MAX_VALUE clears the sign bit, so the hex name never starts with a
        // minus sign.
        String name = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "." + extension;
        files.put(name, data);
        return FILES + name;
    }

    private static Map<String, Object> plan(String name, String describe, String price, String reference) {
        return map("setmealName", name, "setmealDescribe", describe, "sjPrice", price, "ckPrice", reference);
    }

    /**
     * Arguments alternate key, value; LinkedHashMap keeps insertion order, so JSON fields come out
     * as written. An odd count throws ArrayIndexOutOfBoundsException and a non-String key
     * ClassCastException.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Null or malformed input becomes 0, which callers treat as the default.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parseForm(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name (eq of 0) are skipped; a repeated name keeps
            // the last value.
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Other extensions, including the generated xlsx and docx, are served as octet-stream.
     */
    private static String contentType(String path) {
        if (path.endsWith(".pdf")) return "application/pdf";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private static void json(HttpExchange exchange, Object value) throws IOException {
        // Gson turns the nested maps and lists into the JSON object the app parses.
        reply(exchange, 200, new com.google.gson.Gson().toJson(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // HttpServer takes -1 for no body, while 0 would mean chunked encoding, so an empty reply
        // must pass -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Writes the input to the command's stdin and closes it before reading stdout, so the tool
     * sees end of input; stderr is discarded and a nonzero exit raises IOException naming the
     * command.
     */
    static String run(byte[] input, String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = process.getOutputStream()) {
            if (input != null) in.write(input);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream stream = process.getInputStream()) {
            stream.transferTo(out);
        }
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed");
        return out.toString(StandardCharsets.UTF_8);
    }
}
