// Stand-in for the service's backend (the real one cannot be had): the in-memory state, seeded
// from the classpath resource /stubs/backend.json, and the logic of every call.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

final class Store {
    static final String FINISHED = "已完成";
    static final String WAITING = "等待接单";
    static final String ACCEPTED = "司机已接单";
    static final double NEAR_RADIUS_M = 5000;

    /** A refused call: answered with HTTP 200 and this code and message. */
    static final class Refused extends RuntimeException {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }

        Refused(String message) {
            this(1, message);
        }
    }

    static final class Driver {
        long driverId;
        int type;
        String driverName, driverUserName, driverHead, carName, carPhoto;
        double driverLat, driverLng, driverStar;
        int driverStatus, driverTimes, driverJialing;
    }

    static final class Review {
        long driverId;
        Long orderID;
        long created;
        String content;
        double starLevel;
    }

    static final class Member {
        long memberID, companyID;
        String phone, memberName, memberGender, memberHead, memberType;
        boolean memberCanSign;
        double memberBalance;
        int memberCoupon;
    }

    static final class Order {
        long orderID, memberID, orderBookTime;
        String orderNumber, orderBookAddress, orderTargetAddress, orderDriverName, orderStatus;
        double orderTotalCost;
        boolean orderIsRate;
        Long driverId;
        int type;
    }

    static final class Invoice {
        long memberID, created;
        double money;
        String billingDesc, type;
        int status;
    }

    /** The shape of backend.json. */
    static final class Seed {
        JsonArray ads, tels;
        JsonObject about, share;
        List<Member> members;
        List<Driver> drivers;
        List<Review> reviews;
        List<Order> orders;
        List<Invoice> invoices;
    }

    private final String base;
    private final JsonArray ads, tels;
    private final JsonObject about, share;
    private final Map<String, Member> membersByPhone = new HashMap<>();
    private final Map<Long, Member> membersById = new HashMap<>();
    private final Map<Long, Driver> drivers = new HashMap<>();
    private final List<Review> reviews;
    private final List<Order> orders;
    private final List<Invoice> invoices;
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextMemberId, nextOrderId;

    /** Loads the seed; base is the API's base URL, used to turn image names into URLs. */
    Store(String base) {
        this.base = base;
        Seed seed;
        try (InputStream in = Store.class.getResourceAsStream("/stubs/backend.json")) {
            if (in == null) {
                throw new IllegalStateException("classpath resource /stubs/backend.json is missing");
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            seed = new Gson().fromJson(reader, new TypeToken<Seed>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read /stubs/backend.json", e);
        }
        ads = seed.ads;
        tels = seed.tels;
        about = seed.about;
        share = seed.share;
        for (Member m : seed.members) {
            membersByPhone.put(m.phone, m);
            membersById.put(m.memberID, m);
        }
        for (Driver d : seed.drivers) {
            drivers.put(d.driverId, d);
        }
        reviews = new ArrayList<>(seed.reviews);
        orders = new ArrayList<>(seed.orders);
        invoices = new ArrayList<>(seed.invoices);
        for (Order o : orders) {
            if (o.driverId != null && drivers.containsKey(o.driverId)) {
                o.orderDriverName = drivers.get(o.driverId).driverName;
            }
        }
        nextMemberId = membersById.keySet().stream().mapToLong(Long::longValue).max().orElse(1000) + 1;
        nextOrderId = orders.stream().mapToLong(o -> o.orderID).max().orElse(5000) + 1;
    }

    // ---- calls ----

    JsonObject appSetting() {
        JsonObject data = new JsonObject();
        JsonArray adverList = new JsonArray();
        for (JsonElement e : ads) {
            adverList.add(withImageUrl(e.getAsJsonObject()));
        }
        data.add("adverList", adverList);
        data.add("tels", tels.deepCopy());
        data.add("about", withImageUrl(about));
        data.add("share", withImageUrl(share));
        return data;
    }

    void sendLoginCode(String phone) {
        if (isBlank(phone)) {
            throw new Refused("手机号不能为空");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        pendingCodes.put(phone.trim(), code);
        lastCodes.put(phone.trim(), code);
        System.out.println("SMS code for " + phone.trim() + ": " + code);
    }

    String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    JsonObject login(String phone, String code) {
        if (isBlank(phone) || isBlank(code)) {
            throw new Refused("请输入手机号和验证码");
        }
        phone = phone.trim();
        String expected = pendingCodes.get(phone);
        if (expected == null || !expected.equals(code.trim())) {
            throw new Refused("验证码错误");
        }
        pendingCodes.remove(phone);
        Member m = membersByPhone.get(phone);
        if (m == null) {
            m = new Member();
            m.memberID = nextMemberId++;
            m.phone = phone;
            m.memberName = "";
            m.memberGender = "";
            m.memberType = "个人用户";
            membersByPhone.put(phone, m);
            membersById.put(m.memberID, m);
        }
        JsonObject data = new JsonObject();
        data.addProperty("memberID", m.memberID);
        data.addProperty("companyID", m.companyID);
        data.addProperty("phone", m.phone);
        return data;
    }

    JsonObject memberInfo(String phone) {
        return memberJson(member(phone));
    }

    JsonObject updateNameGender(String phone, String name, String gender) {
        Member m = member(phone);
        if (isBlank(name)) {
            throw new Refused("姓名不能为空");
        }
        m.memberName = name.trim();
        if (gender != null) {
            m.memberGender = gender.trim();
        }
        return memberJson(m);
    }

    JsonObject historyOrder(String phone, String page, String limit) {
        Member m = member(phone);
        List<Order> list = memberOrders(m, true);
        return page(list, page, limit, this::orderJson);
    }

    JsonArray nearDrivers(String latitude, String longitude, String type) {
        double lat = number(latitude, "纬度"), lng = number(longitude, "经度");
        Long wanted = isBlank(type) ? null : integer(type, "类型");
        List<Map.Entry<Driver, Double>> near = new ArrayList<>();
        for (Driver d : drivers.values()) {
            double dist = distanceMeters(lat, lng, d.driverLat, d.driverLng);
            if ((wanted == null || d.type == wanted) && dist <= NEAR_RADIUS_M) {
                near.add(Map.entry(d, dist));
            }
        }
        near.sort(Map.Entry.comparingByValue());
        JsonArray data = new JsonArray();
        for (Map.Entry<Driver, Double> e : near) {
            data.add(driverJson(e.getKey(), e.getValue()));
        }
        return data;
    }

    JsonObject customerOrder(String phone, String longitude, String latitude, String driverId, String type) {
        Member m = member(phone);
        double lat = number(latitude, "纬度"), lng = number(longitude, "经度");
        Driver d = null;
        if (!isBlank(driverId)) {
            d = drivers.get(integer(driverId, "司机编号"));
            if (d == null) {
                throw new Refused("司机不存在");
            }
        }
        Order o = new Order();
        o.orderID = nextOrderId++;
        o.memberID = m.memberID;
        o.type = d != null ? d.type : isBlank(type) ? 0 : (int) integer(type, "类型");
        o.orderBookTime = System.currentTimeMillis();
        o.orderNumber = (o.type == 1 ? "ZC" : "DJ")
                + new SimpleDateFormat("yyyyMMdd").format(new Date(o.orderBookTime)) + o.orderID;
        o.orderBookAddress = String.format(Locale.ROOT, "客户位置(%.6f,%.6f)", lat, lng);
        o.orderTargetAddress = "";
        if (d != null) {
            o.driverId = d.driverId;
            o.orderDriverName = d.driverName;
        }
        o.orderStatus = d != null ? ACCEPTED : WAITING;
        orders.add(o);
        return orderJson(o);
    }

    JsonArray currentOrders(String phone) {
        JsonArray data = new JsonArray();
        for (Order o : memberOrders(member(phone), false)) {
            data.add(orderJson(o));
        }
        return data;
    }

    void rateOrder(String phone, String orderID, String starLevel, String content) {
        Member m = member(phone);
        long id = integer(orderID, "订单编号");
        Order o = orders.stream().filter(x -> x.orderID == id && x.memberID == m.memberID)
                .findFirst().orElseThrow(() -> new Refused("订单不存在"));
        if (!FINISHED.equals(o.orderStatus)) {
            throw new Refused("订单尚未完成");
        }
        if (o.driverId == null || !drivers.containsKey(o.driverId)) {
            throw new Refused("该订单没有司机");
        }
        if (o.orderIsRate) {
            throw new Refused("该订单已评价");
        }
        double star = number(starLevel, "评分");
        if (star < 1 || star > 5) {
            throw new Refused("评分须在1到5之间");
        }
        Review r = new Review();
        r.driverId = o.driverId;
        r.orderID = o.orderID;
        r.created = System.currentTimeMillis();
        r.content = content == null ? "" : content.trim();
        r.starLevel = star;
        reviews.add(0, r);
        o.orderIsRate = true;
    }

    JsonObject driverReviews(String driverId, String page, String limit) {
        long id = integer(driverId, "司机编号");
        if (!drivers.containsKey(id)) {
            throw new Refused("司机不存在");
        }
        List<Review> list = reviews.stream().filter(r -> r.driverId == id)
                .sorted(Comparator.comparingLong((Review r) -> r.created).reversed())
                .collect(Collectors.toList());
        return page(list, page, limit, r -> {
            JsonObject j = new JsonObject();
            j.addProperty("created", r.created);
            j.addProperty("content", r.content);
            j.addProperty("starLevel", r.starLevel);
            return j;
        });
    }

    double invoiceableMoney(String phone) {
        return available(member(phone)).doubleValue();
    }

    JsonObject createReceipt(String phone, String money, String type, String desc) {
        Member m = member(phone);
        double amount;
        try {
            amount = Double.parseDouble(money.trim());
        } catch (RuntimeException e) {
            throw new Refused("金额格式不正确");
        }
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount <= 0) {
            throw new Refused("金额必须大于0");
        }
        if (BigDecimal.valueOf(amount).compareTo(available(m)) > 0) {
            throw new Refused("超出可开票金额");
        }
        Invoice inv = new Invoice();
        inv.memberID = m.memberID;
        inv.money = amount;
        inv.billingDesc = desc == null ? "" : desc;
        inv.type = type;
        inv.created = System.currentTimeMillis();
        inv.status = 0;
        invoices.add(0, inv);
        return invoiceJson(inv);
    }

    JsonObject receipts(String phone, String page, String limit) {
        Member m = member(phone);
        List<Invoice> list = invoices.stream().filter(i -> i.memberID == m.memberID)
                .sorted(Comparator.comparingLong((Invoice i) -> i.created).reversed())
                .collect(Collectors.toList());
        return page(list, page, limit, this::invoiceJson);
    }

    /** The text the member's QR code carries, or null for an unknown member. */
    String shareLink(long memberID) {
        if (!membersById.containsKey(memberID)) {
            return null;
        }
        return share.get("shareURL").getAsString() + "?member=" + memberID;
    }

    // ---- helpers ----

    private Member member(String phone) {
        Member m = phone == null ? null : membersByPhone.get(phone.trim());
        if (m == null) {
            throw new Refused("用户不存在");
        }
        return m;
    }

    private List<Order> memberOrders(Member m, boolean finished) {
        return orders.stream()
                .filter(o -> o.memberID == m.memberID && FINISHED.equals(o.orderStatus) == finished)
                .sorted(Comparator.comparingLong((Order o) -> o.orderBookTime)
                        .thenComparingLong(o -> o.orderID).reversed())
                .collect(Collectors.toList());
    }

    private BigDecimal available(Member m) {
        BigDecimal total = BigDecimal.ZERO;
        for (Order o : orders) {
            if (o.memberID == m.memberID && FINISHED.equals(o.orderStatus)) {
                total = total.add(BigDecimal.valueOf(o.orderTotalCost));
            }
        }
        for (Invoice i : invoices) {
            if (i.memberID == m.memberID) {
                total = total.subtract(BigDecimal.valueOf(i.money));
            }
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    private <T> JsonObject page(List<T> all, String page, String limit, Function<T, JsonObject> toJson) {
        long p = isBlank(page) ? 0 : integer(page, "页码");
        long size = isBlank(limit) ? 10 : integer(limit, "每页条数");
        if (p < 0 || size <= 0 || size > 1000) {
            throw new Refused("分页参数不正确");
        }
        JsonArray content = new JsonArray();
        long from = p * size;
        for (long i = from; i < Math.min(all.size(), from + size); i++) {
            content.add(toJson.apply(all.get((int) i)));
        }
        JsonObject j = new JsonObject();
        j.add("content", content);
        j.addProperty("first", p == 0);
        j.addProperty("last", from + size >= all.size());
        j.addProperty("totalElements", (long) all.size());
        return j;
    }

    private JsonObject memberJson(Member m) {
        JsonObject j = new JsonObject();
        j.addProperty("memberID", m.memberID);
        j.addProperty("phone", m.phone);
        j.addProperty("companyID", m.companyID);
        j.addProperty("memberName", m.memberName);
        j.addProperty("memberGender", m.memberGender);
        j.addProperty("memberHead", imageUrl(m.memberHead));
        j.addProperty("memberType", m.memberType);
        j.addProperty("memberCanSign", m.memberCanSign);
        j.addProperty("memberBalance", m.memberBalance);
        j.addProperty("memberCoupon", m.memberCoupon);
        return j;
    }

    private JsonObject driverJson(Driver d, double distance) {
        JsonObject j = new JsonObject();
        j.addProperty("driverId", d.driverId);
        j.addProperty("type", d.type);
        j.addProperty("driverName", d.driverName);
        j.addProperty("driverUserName", d.driverUserName);
        j.addProperty("driverHead", imageUrl(d.driverHead));
        j.addProperty("carName", d.carName);
        j.addProperty("carPhoto", imageUrl(d.carPhoto));
        j.addProperty("driverLat", d.driverLat);
        j.addProperty("driverLng", d.driverLng);
        j.addProperty("driverStatus", d.driverStatus);
        j.addProperty("driverStar", d.driverStar);
        j.addProperty("driverTimes", d.driverTimes);
        j.addProperty("driverJialing", d.driverJialing);
        j.addProperty("driverDistance", distance < 1000
                ? Math.round(distance) + "米" : String.format(Locale.ROOT, "%.1f公里", distance / 1000));
        return j;
    }

    private JsonObject orderJson(Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("orderID", o.orderID);
        j.addProperty("orderNumber", o.orderNumber);
        j.addProperty("orderTotalCost", o.orderTotalCost);
        j.addProperty("orderBookAddress", o.orderBookAddress);
        j.addProperty("orderTargetAddress", o.orderTargetAddress);
        j.addProperty("orderIsRate", o.orderIsRate);
        j.addProperty("orderDriverName", o.orderDriverName);
        j.addProperty("orderBookTime", o.orderBookTime);
        j.addProperty("orderStatus", o.orderStatus);
        j.addProperty("type", o.type);
        j.addProperty("driverId", o.driverId);
        return j;
    }

    private JsonObject invoiceJson(Invoice i) {
        JsonObject j = new JsonObject();
        j.addProperty("money", i.money);
        j.addProperty("billingDesc", i.billingDesc);
        j.addProperty("type", i.type);
        j.addProperty("created", i.created);
        j.addProperty("status", i.status);
        return j;
    }

    private JsonObject withImageUrl(JsonObject o) {
        JsonObject copy = o.deepCopy();
        if (copy.has("image") && !copy.get("image").isJsonNull()) {
            copy.addProperty("image", imageUrl(copy.get("image").getAsString()));
        }
        return copy;
    }

    private String imageUrl(String name) {
        return isBlank(name) ? null : base + "/image/" + name + ".png";
    }

    static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    private static double number(String s, String what) {
        try {
            double v = Double.parseDouble(s.trim());
            if (!Double.isNaN(v) && !Double.isInfinite(v)) {
                return v;
            }
        } catch (RuntimeException e) {
            // refused below
        }
        throw new Refused(what + "格式不正确");
    }

    private static long integer(String s, String what) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            throw new Refused(what + "格式不正确");
        }
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
