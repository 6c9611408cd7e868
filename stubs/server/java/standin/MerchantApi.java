/*
 * Stand-in backend (see StandInServer): the merchants' API, apiurl + "app/<name>". Every form is
 * signed md5(key + sorted "k=v&..." without sign and the call's unsigned fields) with the
 * merchant's key; a request carrying a token must carry the clerk's current one (else logout=1).
 * Lists are paged five rows a page (total_pages).
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import static standin.StandInServer.error;
import static standin.StandInServer.ok;

class MerchantApi {
    private static final int PAGE_SIZE = 5;
    private static final String[] PAY_METHODS = {"1", "2", "3", "4", "5"};
    private final StandInServer s;
    private final Map<Integer, byte[]> avatars = new HashMap<Integer, byte[]>();

    MerchantApi(StandInServer server) {
        this.s = server;
    }

    Object call(String mchid, String name, Map<String, String> p) throws Exception {
        JSONObject merchant = s.merchant(mchid);
        if (merchant == null) {
            return error(1, "商户不存在");
        }
        if (name.equals("qrcode")) {
            return qrCode(merchant.getString("apiurl"));
        }
        List<String> unsigned = name.equals("customer_add") ? Arrays.asList("avatar")
                : name.equals("xundianpaizhao") ? unsignedVisitFields(p) : Collections.<String>emptyList();
        String sign = md5(merchant.getString("key") + StandInServer.linkString(p, unsigned));
        if (!sign.equals(p.get("sign")) || (p.containsKey("mchid") && !mchid.equals(p.get("mchid")))) {
            return error(40001, "签名错误");
        }
        if (name.equals("login_v2")) {
            return login(merchant, p);
        }
        if (name.equals("create_order") && p.containsKey("data")) {
            JSONObject order = JSON.parseObject(p.get("data"));
            p = new HashMap<String, String>(p);
            for (String field : order.keySet()) {
                p.put(field, order.getString(field));
            }
        }
        JSONObject clerk = s.find("clerks", "id", p.get("clerk_id"));
        if (clerk == null || !mchid.equals(clerk.getString("mchid"))) {
            return error(1, "业务员不存在");
        }
        if (p.containsKey("token") && !p.get("token").equals(clerk.getString("token"))) {
            JSONObject answer = error(1, "登录已失效，请重新登录");
            answer.put("logout", 1);
            return answer;
        }
        switch (name) {
            case "logout":
                clerk.put("token", "");
                JSONObject answer = ok("已退出");
                answer.put("data", new JSONObject());
                return answer;
            case "load_home_data":
                return homeData(merchant, clerk);
            case "load_customer":
                return customers(merchant, clerk, p);
            case "customer_add":
                return saveCustomer(merchant, clerk, p);
            case "customer_information":
                return customerInformation(merchant, p.get("id"));
            case "xundianpaizhao":
                return visit(merchant, clerk, p);
            case "collect_money":
                return collectMoney(merchant, clerk, p);
            case "collection_record":
                return payments(merchant, clerk, p);
            case "load_order":
                return orders(merchant, clerk, p);
            case "chehuidingdan":
                return withdraw(merchant, p.get("orderid"));
            case "Orderdetail":
                return orderDetail(merchant, p.get("id"));
            case "outinstore":
                return movements(merchant, p);
            case "sale_rank":
                return saleRank(merchant, p.get("r"));
            case "load_goods":
                return goods(merchant, p);
            case "create_order":
                return createOrder(merchant, clerk, p);
            default:
                return null;
        }
    }

    /** A visit's photos and where it was made are sent beside the signed fields. */
    private static List<String> unsignedVisitFields(Map<String, String> p) {
        List<String> names = new ArrayList<String>(Arrays.asList("lat", "lng", "address", "juli"));
        for (String name : p.keySet()) {
            if (name.matches("img\\d+")) {
                names.add(name);
            }
        }
        return names;
    }

    // ---- clerks

    private JSONObject login(JSONObject merchant, Map<String, String> p) {
        for (JSONObject clerk : s.list("clerks")) {
            if (clerk.getString("mchid").equals(merchant.getString("mchid")) && clerk.getString("username").equals(p.get("username"))) {
                if (!clerk.getString("password").equals(p.get("pwd"))) {
                    return error(1, "密码错误");
                }
                clerk.put("token", "t" + clerk.getIntValue("id") + "-" + Long.toHexString(s.random.nextLong()));
                JSONObject info = new JSONObject(true);
                info.put("id", clerk.getString("id"));
                for (String field : new String[]{"name", "mobile", "username", "role", "role_name", "token"}) {
                    info.put(field, clerk.getString(field));
                }
                JSONObject answer = ok("登录成功");
                answer.put("data", info);
                JSONObject clerkInfo = new JSONObject(new LinkedHashMap<String, Object>(info));
                clerkInfo.remove("token");
                clerkInfo.put("mchname", merchant.getString("mchname"));
                answer.put("clerk_info", clerkInfo.toJSONString());
                return answer;
            }
        }
        return error(1, "账号不存在");
    }

    /** Today's sales and visits of the clerk, and the clerk's place among the merchant's clerks by today's sales. */
    private JSONObject homeData(JSONObject merchant, JSONObject clerk) {
        String today = StandInServer.date(0);
        Map<Integer, Double> sales = new LinkedHashMap<Integer, Double>();
        for (JSONObject c : s.list("clerks")) {
            if (c.getString("mchid").equals(merchant.getString("mchid"))) {
                sales.put(c.getIntValue("id"), 0d);
            }
        }
        for (JSONObject order : liveOrders(merchant)) {
            if (order.getString("date").startsWith(today) && sales.containsKey(order.getIntValue("clerk_id"))) {
                sales.put(order.getIntValue("clerk_id"), sales.get(order.getIntValue("clerk_id")) + amount(order));
            }
        }
        int visits = 0;
        for (JSONObject visit : s.list("visits")) {
            if (visit.getIntValue("clerk_id") == clerk.getIntValue("id") && visit.getString("date").startsWith(today)) {
                visits++;
            }
        }
        double mine = sales.get(clerk.getIntValue("id"));
        int place = 1;
        for (double other : sales.values()) {
            if (other > mine) {
                place++;
            }
        }
        JSONObject figures = new JSONObject(true);
        figures.put("money", money(mine));
        figures.put("xundian", String.valueOf(visits));
        figures.put("pm", place + "/" + sales.size());
        JSONObject answer = ok("ok");
        answer.put("data", figures);
        String pending = merchant.getString("pending_key");
        answer.put("mch_update_key", pending == null ? "" : pending);
        if (pending != null) {
            merchant.put("key", pending);
            merchant.remove("pending_key");
        }
        return answer;
    }

    // ---- customers, visits, payments

    private JSONObject customers(JSONObject merchant, JSONObject clerk, Map<String, String> p) {
        String search = p.get("search") == null ? "" : p.get("search");
        double lat = number(p.get("lat"));
        double lng = number(p.get("lng"));
        final List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject customer : s.list("customers")) {
            if (!customer.getString("mchid").equals(merchant.getString("mchid")) || customer.getIntValue("clerk_id") != clerk.getIntValue("id")) {
                continue;
            }
            if (!search.isEmpty() && !(customer.getString("store_name").contains(search) || customer.getString("mobile").contains(search)
                    || customer.getString("store_boss_name").contains(search))) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.put("id", customer.getIntValue("id"));
            for (String field : new String[]{"store_name", "store_boss_name", "mobile", "lat", "provice_name", "city_name", "county_name", "address"}) {
                row.put(field, customer.getString(field));
            }
            row.put("long", customer.getString("lng"));
            row.put("img", image(merchant, customer));
            double km = lat == 0 && lng == 0 ? 0 : distanceKm(lat, lng, number(customer.getString("lat")), number(customer.getString("lng")));
            row.put("juli", String.format(Locale.US, "%.2f", km));
            rows.add(row);
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(number(a.getString("juli")), number(b.getString("juli")));
            }
        });
        return page(rows, p.get("p"));
    }

    private JSONObject saveCustomer(JSONObject merchant, JSONObject clerk, Map<String, String> p) {
        String userId = p.get("user_id");
        JSONObject customer;
        boolean adding = userId == null || userId.isEmpty() || userId.equals("0");
        if (adding) {
            customer = new JSONObject(true);
            customer.put("id", s.nextId("customers"));
            customer.put("mchid", merchant.getString("mchid"));
            customer.put("clerk_id", clerk.getIntValue("id"));
        } else {
            customer = s.find("customers", "id", userId);
            if (customer == null || !customer.getString("mchid").equals(merchant.getString("mchid"))) {
                return error(1, "客户不存在");
            }
        }
        customer.put("store_name", p.get("store_name"));
        customer.put("store_boss_name", p.get("store_boss_name"));
        customer.put("mobile", p.get("mobile"));
        customer.put("userrank", p.get("userrank"));
        customer.put("lat", p.get("lat"));
        customer.put("lng", p.get("lng"));
        customer.put("provice_name", p.get("provice"));
        customer.put("city_name", p.get("city"));
        customer.put("county_name", p.get("county"));
        customer.put("address", p.get("address"));
        String avatar = p.get("avatar");
        if (avatar != null && !avatar.isEmpty()) {
            avatars.put(customer.getIntValue("id"), Base64.getMimeDecoder().decode(avatar));
        }
        if (adding) {
            s.data.getJSONArray("customers").add(customer);
        }
        JSONObject answer = ok(adding ? "添加成功" : "修改成功");
        answer.put("id", customer.getIntValue("id"));
        return answer;
    }

    byte[] avatar(String mchid, int customerId) {
        return avatars.get(customerId);
    }

    private String image(JSONObject merchant, JSONObject customer) {
        return avatars.containsKey(customer.getIntValue("id")) ? merchant.getString("apiurl") + "avatar/" + customer.getIntValue("id") + ".png" : "";
    }

    /** nianxiaofei: the customer's orders of the last 365 days; zongxiaofei: all; qiankuan: all less payments. */
    private JSONObject customerInformation(JSONObject merchant, String id) {
        JSONObject customer = s.find("customers", "id", id);
        if (customer == null || !customer.getString("mchid").equals(merchant.getString("mchid"))) {
            return error(1, "客户不存在");
        }
        String yearAgo = StandInServer.date(-364);
        double year = 0;
        double total = 0;
        for (JSONObject order : liveOrders(merchant)) {
            if (order.getString("customer_id").equals(id)) {
                total += amount(order);
                if (order.getString("date").compareTo(yearAgo) >= 0) {
                    year += amount(order);
                }
            }
        }
        double paid = 0;
        for (JSONObject payment : s.list("payments")) {
            if (payment.getString("customer_id").equals(id)) {
                paid += number(payment.getString("money"));
            }
        }
        JSONObject info = new JSONObject(true);
        for (String field : new String[]{"store_name", "store_boss_name", "mobile", "provice_name", "city_name", "county_name", "address"}) {
            info.put(field, customer.getString(field));
        }
        info.put("img", image(merchant, customer));
        info.put("nianxiaofei", money(year));
        info.put("zongxiaofei", money(total));
        info.put("qiankuan", money(total - paid));
        JSONObject body = new JSONObject();
        body.put("info", info);
        JSONObject answer = ok("ok");
        answer.put("data", body);
        return answer;
    }

    private JSONObject visit(JSONObject merchant, JSONObject clerk, Map<String, String> p) {
        JSONObject customer = s.find("customers", "id", p.get("user_id"));
        if (customer == null || !customer.getString("mchid").equals(merchant.getString("mchid"))) {
            return error(1, "请选择客户");
        }
        int photos = 0;
        while (p.containsKey("img" + (photos + 1))) {
            photos++;
        }
        if (photos == 0) {
            return error(1, "请上传巡店照片");
        }
        JSONObject visit = new JSONObject(true);
        visit.put("clerk_id", clerk.getIntValue("id"));
        visit.put("customer_id", customer.getIntValue("id"));
        visit.put("date", StandInServer.now());
        visit.put("photos", photos);
        visit.put("address", p.get("address"));
        visit.put("lat", p.get("lat"));
        visit.put("lng", p.get("lng"));
        s.data.getJSONArray("visits").add(visit);
        return ok("巡店成功");
    }

    private JSONObject collectMoney(JSONObject merchant, JSONObject clerk, Map<String, String> p) {
        JSONObject customer = s.find("customers", "id", p.get("id"));
        if (customer == null || !customer.getString("mchid").equals(merchant.getString("mchid"))) {
            return error(1, "客户不存在");
        }
        if (!Arrays.asList(PAY_METHODS).contains(p.get("pay_method"))) {
            return error(1, "付款方式错误");
        }
        if (number(p.get("money")) <= 0) {
            return error(1, "收款金额错误");
        }
        JSONObject payment = new JSONObject(true);
        payment.put("id", s.nextId("payments"));
        payment.put("mchid", merchant.getString("mchid"));
        payment.put("clerk_id", clerk.getIntValue("id"));
        payment.put("customer_id", customer.getIntValue("id"));
        payment.put("money", money(number(p.get("money"))));
        payment.put("pay_method", p.get("pay_method"));
        payment.put("date", p.get("date"));
        payment.put("comment", p.get("comment"));
        payment.put("print", p.get("print"));
        s.data.getJSONArray("payments").add(payment);
        return ok("添加成功");
    }

    /** The clerk's payments, newest first. */
    private JSONObject payments(JSONObject merchant, JSONObject clerk, Map<String, String> p) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject payment : newestFirst(s.list("payments"))) {
            if (payment.getIntValue("clerk_id") != clerk.getIntValue("id")) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.put("id", payment.getIntValue("id"));
            row.put("store_name", s.find("customers", "id", payment.getString("customer_id")).getString("store_name"));
            row.put("date", payment.getString("date"));
            row.put("pay_method", payment.getString("pay_method"));
            row.put("clerk_name", clerk.getString("name"));
            row.put("money", payment.getString("money"));
            row.put("comment", payment.getString("comment"));
            rows.add(row);
        }
        return page(rows, p.get("p"));
    }

    // ---- orders and stock

    private List<JSONObject> liveOrders(JSONObject merchant) {
        List<JSONObject> orders = new ArrayList<JSONObject>();
        for (JSONObject order : s.list("orders")) {
            if (order.getString("mchid").equals(merchant.getString("mchid")) && !order.getBooleanValue("withdrawn")) {
                orders.add(order);
            }
        }
        return orders;
    }

    private double amount(JSONObject order) {
        double amount = number(order.getString("priceMod"));
        for (JSONObject line : s.lines(order)) {
            amount += (line.getIntValue("goodsnum") - line.getIntValue("presentnum")) * number(line.getString("goodsprice"));
        }
        return amount;
    }

    /** The clerk's orders, newest first, searched in store name, order number and goods names. */
    private JSONObject orders(JSONObject merchant, JSONObject clerk, Map<String, String> p) {
        String search = p.get("search_val") == null ? "" : p.get("search_val");
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject order : newestFirst(liveOrders(merchant))) {
            if (order.getIntValue("clerk_id") != clerk.getIntValue("id")) {
                continue;
            }
            String store = s.find("customers", "id", order.getString("customer_id")).getString("store_name");
            StringBuilder names = new StringBuilder();
            int count = 0;
            for (JSONObject line : s.lines(order)) {
                names.append(goodsName(line)).append(' ');
                count += line.getIntValue("goodsnum");
            }
            if (!search.isEmpty() && !(store.contains(search) || order.getString("orderSn").contains(search) || names.toString().contains(search))) {
                continue;
            }
            JSONObject first = s.lines(order).get(0);
            JSONObject row = new JSONObject(true);
            row.put("id", order.getIntValue("id"));
            row.put("orderSn", order.getString("orderSn"));
            row.put("store_name", store);
            row.put("ctime", order.getString("date"));
            row.put("goodsname", goodsName(first) + (s.lines(order).size() > 1 ? " 等" : ""));
            row.put("goodsnum", String.valueOf(first.getIntValue("goodsnum")));
            row.put("goodsprice", first.getString("goodsprice"));
            row.put("count", String.valueOf(count));
            row.put("amount", money(amount(order)));
            rows.add(row);
        }
        return page(rows, p.get("p"));
    }

    /** Withdraws an order: its stock comes back and its stock movements are deleted. */
    private JSONObject withdraw(JSONObject merchant, String orderId) {
        JSONObject order = s.find("orders", "id", orderId);
        if (order == null || !order.getString("mchid").equals(merchant.getString("mchid")) || order.getBooleanValue("withdrawn")) {
            return error(1, "订单不存在或已撤回");
        }
        JSONArray movements = s.data.getJSONArray("movements");
        for (int i = movements.size() - 1; i >= 0; i--) {
            JSONObject movement = movements.getJSONObject(i);
            if (orderId.equals(movement.getString("order_id"))) {
                JSONObject stock = s.find("goods", "id", movement.getString("goods_id")).getJSONObject("stock");
                String warehouse = movement.getString("warehouse");
                stock.put(warehouse, stock.getIntValue(warehouse) + movement.getIntValue("nums"));
                movements.remove(i);
            }
        }
        order.put("withdrawn", true);
        return ok("订单已撤回");
    }

    private JSONObject orderDetail(JSONObject merchant, String id) {
        JSONObject order = s.find("orders", "id", id);
        if (order == null || !order.getString("mchid").equals(merchant.getString("mchid"))) {
            return error(1, "订单不存在");
        }
        JSONObject info = new JSONObject(true);
        info.put("store_name", s.find("customers", "id", order.getString("customer_id")).getString("store_name"));
        info.put("createTime", order.getString("date"));
        info.put("priceMod", order.getString("priceMod"));
        info.put("amount", money(amount(order)));
        JSONArray list = new JSONArray();
        for (JSONObject line : s.lines(order)) {
            JSONObject row = new JSONObject(true);
            row.put("id", line.getString("goods_id"));
            row.put("goodsname", goodsName(line));
            row.put("goodsprice", line.getString("goodsprice"));
            row.put("goodsnum", line.getIntValue("goodsnum"));
            row.put("presentnum", line.getString("presentnum"));
            row.put("goodsthumb", "");
            list.add(row);
        }
        JSONObject body = new JSONObject(true);
        body.put("info", info);
        body.put("list", list);
        JSONObject answer = ok("ok");
        answer.put("data", body);
        return answer;
    }

    /** The merchant's stock movements, newest first. */
    private JSONObject movements(JSONObject merchant, Map<String, String> p) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject movement : newestFirst(s.list("movements"))) {
            JSONObject goods = s.find("goods", "id", movement.getString("goods_id"));
            if (!goods.getString("mchid").equals(merchant.getString("mchid"))) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.put("goods_id", movement.getString("goods_id"));
            row.put("date", movement.getString("date"));
            row.put("type", movement.getString("type"));
            row.put("goods_name", goods.getString("goodsname"));
            row.put("nums", movement.getString("nums"));
            row.put("warehouse_name", s.find("warehouses", "id", movement.getString("warehouse")).getString("name"));
            row.put("reason", movement.getString("reason"));
            row.put("comments", movement.getString("comments"));
            rows.add(row);
        }
        return page(rows, p.get("p"));
    }

    /** Goods ranked by quantity sold: r=1 today, r=2 the last 30 days, r=3 all time. */
    private JSONObject saleRank(JSONObject merchant, String r) {
        String since = "1".equals(r) ? StandInServer.date(0) : "2".equals(r) ? StandInServer.date(-29) : "";
        final Map<Integer, int[]> sold = new LinkedHashMap<Integer, int[]>();
        final Map<Integer, Double> totals = new HashMap<Integer, Double>();
        for (JSONObject order : liveOrders(merchant)) {
            if (order.getString("date").compareTo(since) < 0) {
                continue;
            }
            for (JSONObject line : s.lines(order)) {
                int id = line.getIntValue("goods_id");
                if (!sold.containsKey(id)) {
                    sold.put(id, new int[1]);
                    totals.put(id, 0d);
                }
                sold.get(id)[0] += line.getIntValue("goodsnum");
                totals.put(id, totals.get(id) + (line.getIntValue("goodsnum") - line.getIntValue("presentnum")) * number(line.getString("goodsprice")));
            }
        }
        List<Integer> ids = new ArrayList<Integer>(sold.keySet());
        Collections.sort(ids, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return sold.get(b)[0] - sold.get(a)[0];
            }
        });
        JSONArray rows = new JSONArray();
        for (int id : ids) {
            JSONObject row = new JSONObject(true);
            row.put("id", id);
            row.put("goodsname", s.find("goods", "id", id).getString("goodsname"));
            row.put("nums", String.valueOf(sold.get(id)[0]));
            row.put("total", money(totals.get(id)));
            rows.add(row);
        }
        JSONObject answer = ok("ok");
        answer.put("data", rows);
        return answer;
    }

    /** Goods searched by name or number, with the stock of the default warehouse (delivery_ware 1) or of all. */
    private JSONObject goods(JSONObject merchant, Map<String, String> p) {
        String search = p.get("goods_name") == null ? "" : p.get("goods_name");
        boolean defaultWarehouse = "1".equals(p.get("delivery_ware"));
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject goods : s.list("goods")) {
            if (!goods.getString("mchid").equals(merchant.getString("mchid"))
                    || !(goods.getString("goodsname").contains(search) || goods.getString("sn").contains(search))) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.put("id", goods.getIntValue("id"));
            row.put("thumb", "");
            row.put("goodsname", goods.getString("goodsname"));
            row.put("shopPrice", goods.getString("shopPrice"));
            row.put("sn", goods.getString("sn"));
            row.put("num", String.valueOf(stock(goods, defaultWarehouse)));
            row.put("danwei", goods.getString("danwei"));
            rows.add(row);
        }
        return page(rows, p.get("p"));
    }

    private int stock(JSONObject goods, boolean defaultWarehouse) {
        JSONObject stock = goods.getJSONObject("stock");
        if (defaultWarehouse) {
            return stock.getIntValue("1");
        }
        int total = 0;
        for (String warehouse : stock.keySet()) {
            total += stock.getIntValue(warehouse);
        }
        return total;
    }

    /**
     * Creates a sale order from goodslist [{goods_id, num (all units, gifts included), sone (of
     * them given free), price}], sent as form fields (clerk_id, user_id, delivery_ware, comment,
     * goodslist) or as the same fields in the JSON object data: checks the plan (30006 once it has run out), the customer and the stock, lowers the stock (the default
     * warehouse first) and records the stock movements.
     */
    private JSONObject createOrder(JSONObject merchant, JSONObject clerk, Map<String, String> p) {
        if (merchant.getString("plan_expires").compareTo(StandInServer.date(0)) < 0) {
            return error(30006, "您的套餐已于" + merchant.getString("plan_expires") + "到期");
        }
        JSONObject customer = s.find("customers", "id", p.get("user_id"));
        if (customer == null || !customer.getString("mchid").equals(merchant.getString("mchid"))) {
            return error(1, "请选择客户");
        }
        JSONArray goodsList = JSON.parseArray(p.get("goodslist"));
        if (goodsList == null || goodsList.isEmpty()) {
            return error(1, "请添加商品");
        }
        boolean defaultWarehouse = "1".equals(p.get("delivery_ware"));
        for (int i = 0; i < goodsList.size(); i++) {
            JSONObject item = goodsList.getJSONObject(i);
            JSONObject goods = s.find("goods", "id", item.getString("goods_id"));
            if (goods == null || !goods.getString("mchid").equals(merchant.getString("mchid"))) {
                return error(1, "商品不存在");
            }
            if (item.getIntValue("num") > stock(goods, defaultWarehouse)) {
                return error(1, goods.getString("goodsname") + "库存不足");
            }
        }
        JSONObject order = new JSONObject(true);
        int id = s.nextId("orders");
        order.put("id", id);
        order.put("mchid", merchant.getString("mchid"));
        order.put("clerk_id", clerk.getIntValue("id"));
        order.put("customer_id", customer.getIntValue("id"));
        order.put("orderSn", "SO" + StandInServer.now().replaceAll("\\D", "").substring(0, 8) + String.format("%04d", id));
        order.put("date", StandInServer.now());
        order.put("priceMod", "0.00");
        order.put("warehouse", 1);
        order.put("comment", p.get("comment"));
        JSONArray lines = new JSONArray();
        for (int i = 0; i < goodsList.size(); i++) {
            JSONObject item = goodsList.getJSONObject(i);
            JSONObject goods = s.find("goods", "id", item.getString("goods_id"));
            JSONObject line = new JSONObject(true);
            line.put("goods_id", goods.getIntValue("id"));
            line.put("goodsnum", item.getIntValue("num"));
            line.put("presentnum", item.getIntValue("sone"));
            line.put("goodsprice", item.containsKey("price") ? money(number(item.getString("price"))) : goods.getString("shopPrice"));
            lines.add(line);
            int remaining = item.getIntValue("num");
            JSONObject stock = goods.getJSONObject("stock");
            List<String> warehouses = new ArrayList<String>(stock.keySet());
            Collections.sort(warehouses);
            for (String warehouse : warehouses) {
                int taken = Math.min(remaining, stock.getIntValue(warehouse));
                if (taken > 0 && (warehouse.equals("1") || !defaultWarehouse)) {
                    stock.put(warehouse, stock.getIntValue(warehouse) - taken);
                    remaining -= taken;
                    JSONObject movement = new JSONObject(true);
                    movement.put("goods_id", goods.getIntValue("id"));
                    movement.put("date", order.getString("date"));
                    movement.put("type", "出库");
                    movement.put("nums", taken);
                    movement.put("warehouse", Integer.parseInt(warehouse));
                    movement.put("reason", "销售出库");
                    movement.put("comments", order.getString("orderSn"));
                    movement.put("order_id", id);
                    s.data.getJSONArray("movements").add(movement);
                }
            }
        }
        order.put("lines", lines);
        s.data.getJSONArray("orders").add(order);
        JSONObject answer = ok("开单成功");
        JSONObject body = new JSONObject(true);
        body.put("orderid", id);
        body.put("orderSn", order.getString("orderSn"));
        body.put("amount", money(amount(order)));
        answer.put("data", body);
        return answer;
    }

    private String goodsName(JSONObject line) {
        return s.find("goods", "id", line.getString("goods_id")).getString("goodsname");
    }

    // ---- helpers

    private static List<JSONObject> newestFirst(List<JSONObject> items) {
        List<JSONObject> sorted = new ArrayList<JSONObject>(items);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.getString("date").compareTo(a.getString("date"));
            }
        });
        return sorted;
    }

    private static JSONObject page(List<JSONObject> rows, String p) {
        int page = Math.max(1, (int) number(p));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++) {
            data.add(rows.get(i));
        }
        JSONObject answer = ok("ok");
        answer.put("total_pages", Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        answer.put("data", data);
        return answer;
    }

    private static byte[] qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double number(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }
}
