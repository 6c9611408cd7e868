/*
 * Stand-in backend for the app (the merchant platform and the merchants' API servers are not
 * here). One HTTPS server on 127.0.0.1:443 answers both: the host names the app fixes are mapped
 * to 127.0.0.1 by the hosts file and its certificate is trusted through the trust store that
 * host-setup.sh makes. It starts from standin-data.json, keeps its state in memory and checks
 * each request's signature: SHA1withRSA for the platform's calls, md5 with the merchant's key for
 * app/... (see MerchantApi).
 *
 * Control calls for tests and the start command (same server): POST /_standin/reset reloads the
 * starting data; GET /_standin/sms?mobile=M answers the last SMS code "sent" to M.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final String CONTROL = "https://api.merchant.example/_standin/";
    private static final Pattern MERCHANT_PATH = Pattern.compile("^/m(\\d+)/app/(\\w+)$");
    private static final Pattern AVATAR_PATH = Pattern.compile("^/m(\\d+)/avatar/(\\d+)\\.png$");
    private static final long SMS_LIFETIME_MS = 5 * 60 * 1000L;
    private static HttpsServer server;

    /** The state: the data file's objects, with dates resolved, changed by the calls. */
    JSONObject data;
    final Map<String, JSONObject> smsCodes = new HashMap<String, JSONObject>();
    final SecureRandom random = new SecureRandom();
    private final MerchantApi merchantApi = new MerchantApi(this);

    /** Starts the server unless one is listening already (in this JVM or another). */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        final StandInServer state = new StandInServer();
        state.load();
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore keyStore = KeyStore.getInstance("JKS");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore", "target/host/server.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException alreadyRunning) {
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                state.handle(exchange);
            }
        });
        https.start();
        server = https;
    }

    /** Puts the server back to its starting data. */
    public static void reset() throws IOException {
        call("reset", "POST");
    }

    /** The last SMS code sent to this mobile, or "" when none. */
    public static String lastSms(String mobile) throws IOException {
        return call("sms?mobile=" + mobile, "GET");
    }

    private static String call(String path, String method) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(CONTROL + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server listening on 127.0.0.1:443");
    }

    synchronized void load() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin-data.json")) {
            data = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.AllowComment);
        }
        for (String list : new String[]{"orders", "movements", "visits", "payments"}) {
            for (JSONObject item : list(list)) {
                item.put("date", dateTime(item.getIntValue("day"), item.getString("time")));
            }
        }
        for (JSONObject merchant : list("merchants")) {
            merchant.put("plan_expires", date(merchant.getIntValue("plan_expires_day")));
        }
        for (JSONObject order : list("orders")) {
            for (JSONObject line : lines(order)) {
                JSONObject movement = new JSONObject(true);
                movement.put("goods_id", line.getIntValue("goods_id"));
                movement.put("date", order.getString("date"));
                movement.put("type", "出库");
                movement.put("nums", line.getIntValue("goodsnum"));
                movement.put("warehouse", order.getIntValue("warehouse"));
                movement.put("reason", "销售出库");
                movement.put("comments", order.getString("orderSn"));
                movement.put("order_id", order.getIntValue("id"));
                data.getJSONArray("movements").add(movement);
            }
        }
        smsCodes.clear();
    }

    // ---- transport

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        Map<String, String> params = form(exchange);
        Object answer;
        try {
            synchronized (this) {
                answer = route(path, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(500, "服务器错误：" + e);
        }
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (answer == null) {
            status = 404;
            body = "{\"errcode\":404,\"errmsg\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        } else if (answer instanceof byte[]) {
            type = "image/png";
            body = (byte[]) answer;
        } else if (answer instanceof String) {
            type = "text/plain; charset=utf-8";
            body = ((String) answer).getBytes(StandardCharsets.UTF_8);
        } else {
            body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8");
            if (!params.containsKey(name)) {
                params.put(name, value);
            }
        }
        return params;
    }

    private Object route(String path, Map<String, String> p) throws Exception {
        if (path.equals("/_standin/reset")) {
            load();
            return "ok";
        }
        if (path.equals("/_standin/sms")) {
            JSONObject sms = smsCodes.get(p.get("mobile"));
            return sms == null ? "" : sms.getString("code");
        }
        Matcher m = MERCHANT_PATH.matcher(path);
        if (m.matches()) {
            return merchantApi.call(m.group(1), m.group(2), p);
        }
        m = AVATAR_PATH.matcher(path);
        if (m.matches()) {
            return merchantApi.avatar(m.group(1), Integer.parseInt(m.group(2)));
        }
        switch (path) {
            case "/getcontent/appupdate":
                return appUpdate();
            case "/getcontent/registerProtocol":
                return rsaChecked(p) ? registerProtocol() : error(40001, "签名错误");
            case "/verify/merchant":
                return merchantConfig(p);
            case "/verify/mch_reg_send_sms":
                return rsaChecked(p) ? sendSms(p) : error(40001, "签名错误");
            case "/verify/mch_reg":
                return rsaChecked(p) ? registerMerchant(p) : error(40001, "签名错误");
            case "/verify/findpwdverifycode":
                return rsaChecked(p) ? recoverPassword(p) : error(40001, "签名错误");
            default:
                return null;
        }
    }

    // ---- platform calls

    private JSONObject appUpdate() {
        JSONObject answer = ok("ok");
        answer.putAll(data.getJSONObject("app_update"));
        return answer;
    }

    private JSONObject registerProtocol() {
        JSONObject answer = ok("ok");
        answer.put("data", data.getString("register_protocol"));
        JSONObject account = data.getJSONObject("test_account");
        JSONObject merchant = merchant(account.getString("mchid"));
        answer.put("testAccount_mchid", merchant.getString("mchid"));
        answer.put("testAccount_username", account.getString("username"));
        answer.put("testAccount_pwd", account.getString("pwd"));
        answer.put("testAccount_apiurl", merchant.getString("apiurl"));
        answer.put("testAccount_key", merchant.getString("key"));
        return answer;
    }

    private JSONObject merchantConfig(Map<String, String> p) {
        JSONObject merchant = merchant(p.get("mchid"));
        if (merchant == null || !merchant.getString("verify").equals(p.get("verify"))) {
            return error(1, "商户编码或校验码错误");
        }
        JSONObject answer = ok("配置成功");
        answer.put("data", config(merchant, false).toJSONString());
        return answer;
    }

    /** Registration codes go to numbers no merchant uses; password codes to merchants' numbers. */
    private JSONObject sendSms(Map<String, String> p) {
        String mobile = p.get("mobile");
        boolean passwordChange = "mobile_change_passwd".equals(p.get("check"));
        if (mobile == null || !mobile.matches("^[0-9]{11}$")) {
            return error(1, "手机号码格式错误");
        }
        JSONObject owner = merchantByTel(mobile);
        if (passwordChange && owner == null) {
            return error(1, "该手机号未注册商户");
        }
        if (!passwordChange && owner != null) {
            return error(1, "该手机号已注册商户");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        JSONObject sms = new JSONObject();
        sms.put("code", code);
        sms.put("purpose", passwordChange ? "password" : "register");
        sms.put("expires", System.currentTimeMillis() + SMS_LIFETIME_MS);
        smsCodes.put(mobile, sms);
        System.out.println("[stand-in SMS] to " + mobile + ": 验证码 " + code + "，5分钟内有效");
        return ok("验证码已发送");
    }

    private boolean smsValid(String mobile, String code, String purpose) {
        JSONObject sms = smsCodes.get(mobile);
        if (sms == null || !sms.getString("code").equals(code) || !purpose.equals(sms.getString("purpose"))
                || System.currentTimeMillis() > sms.getLongValue("expires")) {
            return false;
        }
        smsCodes.remove(mobile);
        return true;
    }

    private JSONObject registerMerchant(Map<String, String> p) {
        String mobile = p.get("shoujihaoma");
        if (!smsValid(mobile, p.get("duanxinyanzhengma"), "register")) {
            return error(1, "短信验证码错误或已过期");
        }
        if (merchantByTel(mobile) != null) {
            return error(1, "该手机号已注册商户");
        }
        int mchid = 10001;
        for (JSONObject merchant : list("merchants")) {
            mchid = Math.max(mchid, Integer.parseInt(merchant.getString("mchid")) + 1);
        }
        JSONObject merchant = new JSONObject(true);
        merchant.put("mchid", String.valueOf(mchid));
        merchant.put("mchname", p.get("shanghumingcheng"));
        merchant.put("verify", String.format("%06d", random.nextInt(1000000)));
        merchant.put("key", "k" + mchid + "-" + Long.toHexString(random.nextLong()));
        merchant.put("apiurl", "https://api.shop.example/m" + mchid + "/");
        merchant.put("tel", mobile);
        merchant.put("contact", p.get("lianxiren"));
        merchant.put("address", p.get("lianxidizhi") + p.get("lianxidizhi2"));
        merchant.put("plan_expires", date(30));
        data.getJSONArray("merchants").add(merchant);
        JSONObject admin = new JSONObject(true);
        admin.put("id", nextId("clerks"));
        admin.put("mchid", merchant.getString("mchid"));
        admin.put("username", mobile);
        admin.put("password", p.get("denglumima"));
        admin.put("name", p.get("lianxiren"));
        admin.put("mobile", mobile);
        admin.put("role", "0");
        admin.put("role_name", "管理员");
        admin.put("token", "");
        data.getJSONArray("clerks").add(admin);
        JSONObject answer = ok("注册成功");
        answer.put("data", config(merchant, true).toJSONString());
        return answer;
    }

    private JSONObject recoverPassword(Map<String, String> p) {
        String mobile = p.get("mobile");
        JSONObject merchant = merchantByTel(mobile);
        String mchname = p.get("mchname");
        JSONObject sms = smsCodes.get(mobile);
        if (merchant == null || !smsValid(mobile, p.get("code"), "password")) {
            return error(1, "短信验证码错误或已过期");
        }
        JSONObject admin = null;
        for (JSONObject clerk : list("clerks")) {
            if (clerk.getString("mchid").equals(merchant.getString("mchid")) && clerk.getString("username").equals(mobile)) {
                admin = clerk;
            }
        }
        // a refused request leaves the code valid
        if (mchname != null && !mchname.isEmpty() && !mchname.equals(merchant.getString("mchname"))) {
            smsCodes.put(mobile, sms);
            return error(1, "商户名称与手机号不符");
        }
        if (admin == null) {
            smsCodes.put(mobile, sms);
            return error(1, "该手机号没有管理员账号");
        }
        admin.put("password", p.get("pwd"));
        JSONObject answer = ok("密码已重置");
        answer.put("data", config(merchant, true).toJSONString());
        return answer;
    }

    private JSONObject config(JSONObject merchant, boolean account) {
        JSONObject config = new JSONObject(true);
        config.put("mchid", merchant.getString("mchid"));
        config.put("mchname", merchant.getString("mchname"));
        config.put("apiurl", merchant.getString("apiurl"));
        config.put("key", merchant.getString("key"));
        if (account) {
            config.put("adminpath", "https://api.shop.example/admin/m" + merchant.getString("mchid"));
            config.put("tel", merchant.getString("tel"));
            config.put("verify", merchant.getString("verify"));
        }
        return config;
    }

    private boolean rsaChecked(Map<String, String> p) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(data.getString("platform_public_key")))));
            verifier.update(linkString(p, Collections.<String>emptyList()).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getMimeDecoder().decode(p.get("sign")));
        } catch (Exception e) {
            return false;
        }
    }

    // ---- shared helpers

    /** Sorted k=v pairs joined with &, without sign and the given unsigned names. */
    static String linkString(Map<String, String> p, List<String> unsigned) {
        List<String> names = new ArrayList<String>(p.keySet());
        Collections.sort(names);
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            if (name.equals("sign") || unsigned.contains(name)) {
                continue;
            }
            s.append(s.length() == 0 ? "" : "&").append(name).append('=').append(p.get(name));
        }
        return s.toString();
    }

    List<JSONObject> list(String name) {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.size(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    List<JSONObject> lines(JSONObject order) {
        JSONArray array = order.getJSONArray("lines");
        List<JSONObject> items = new ArrayList<JSONObject>();
        for (int i = 0; i < array.size(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    JSONObject find(String list, String field, Object value) {
        for (JSONObject item : list(list)) {
            if (String.valueOf(value).equals(item.getString(field))) {
                return item;
            }
        }
        return null;
    }

    JSONObject merchant(String mchid) {
        return find("merchants", "mchid", mchid);
    }

    private JSONObject merchantByTel(String mobile) {
        return find("merchants", "tel", mobile);
    }

    int nextId(String list) {
        int id = 0;
        for (JSONObject item : list(list)) {
            id = Math.max(id, item.getIntValue("id"));
        }
        return id + 1;
    }

    static JSONObject ok(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", 0);
        answer.put("errmsg", message);
        return answer;
    }

    static JSONObject error(int code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("errmsg", message);
        return answer;
    }

    static String date(int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * A time on the given day. Today's times are scaled into the part of today already past, so
     * none lies ahead of a request made now.
     */
    static String dateTime(int dayOffset, String time) {
        if (dayOffset == 0) {
            Calendar now = Calendar.getInstance();
            long past = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
            String[] hms = time.split(":");
            long at = (Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2])) * past / 86400;
            time = String.format("%02d:%02d:%02d", at / 3600, at / 60 % 60, at % 60);
        }
        return date(dayOffset) + " " + time;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
