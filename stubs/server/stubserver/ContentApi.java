/*
 * Replacement server (see ReplacementServer): adverts, launch data, coaches, products, purchases,
 * orders and payment pages, the new-user gift, phone verification and stats. Billing is a
 * stand-in: an order is paid only when markPaid is called, and a program bought alone may be
 * played for a year; a password login is refused.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.ReplacementServer.User;

class ContentApi {

    static class Order {
        long id;
        long userId;
        Map<String, Object> product;
        int payChannel;
        boolean paid;
        long paidTime;
    }

    static void register(final ReplacementServer s) {
        s.on("/advert/list", false, (p, u) -> {
            List<Object> ads = new ArrayList<Object>();
            for (Map<String, Object> a : s.list("adverts")) {
                if (a.get("position").equals(p.get("position"))) {
                    ads.add(a);
                }
            }
            Map<String, Object> r = ReplacementServer.ok();
            r.put("advers", ads);
            return r;
        });
        s.on("/advert/event", false, (p, u) -> count(s, "advert." + p.get("event") + "." + p.get("id")));
        s.on("/banner/shown", false, (p, u) -> count(s, "banner.shown." + p.get("id")));
        s.on("/stats/launch", false, (p, u) -> count(s, "launch"));
        s.on("/stats/events", false, (p, u) -> count(s, "events"));
        s.on("/app/launch", false, (p, u) -> {
            Map<String, Object> r = ReplacementServer.ok();
            r.putAll(s.map("launch"));
            return r;
        });
        s.on("/activity/url", false, (p, u) -> {
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("activityUrl", s.data.get("activityUrl"));
            Map<String, Object> r = ReplacementServer.ok();
            r.put("activityInfo", info);
            return r;
        });
        s.on("/coach/byIds", false, (p, u) -> {
            List<Object> out = new ArrayList<Object>();
            for (int id : ReplacementServer.intList(p.get("ids"))) {
                Map<String, Object> c = s.find("coaches", id);
                if (c != null) {
                    out.add(c);
                }
            }
            Map<String, Object> r = ReplacementServer.ok();
            r.put("coaches", out);
            return r;
        });
        s.on("/product/list", false, (p, u) -> products(s, Long.parseLong(p.get("categoryId")), null));
        s.on("/product/byProgramIds", false, (p, u) -> products(s, -1, ReplacementServer.intList(p.get("programIds"))));
        s.on("/purchase/list", true, (p, u) -> {
            List<Object> ids = new ArrayList<Object>();
            for (Order o : s.orders.values()) {
                if (o.paid && o.userId == u.id && o.product.get("programId") != null) {
                    ids.add(((Number) o.product.get("programId")).longValue());
                }
            }
            Map<String, Object> r = ReplacementServer.ok();
            r.put("ids", ids);
            r.put("deadline", u.vip ? u.vipUntil : 0);
            return r;
        });
        s.on("/purchase/status", true, (p, u) -> {
            int programId = Integer.parseInt(p.get("programId"));
            Map<String, Object> r = ReplacementServer.ok();
            for (Order o : s.orders.values()) {
                if (o.paid && o.userId == u.id && o.product.get("programId") != null && ((Number) o.product.get("programId")).intValue() == programId) {
                    Map<String, Object> pay = new LinkedHashMap<String, Object>();
                    pay.put("programId", programId);
                    pay.put("failureTime", o.paidTime + 365L * 24 * 3600 * 1000);
                    r.put("payProgram", pay);
                }
            }
            return r;
        });
        s.on("/order/create", true, (p, u) -> {
            Map<String, Object> product = s.find("products", Long.parseLong(p.get("productId")));
            if (product == null) {
                return ReplacementServer.fail("0", "no such product");
            }
            Order o = new Order();
            o.id = s.nextId();
            o.userId = u.id;
            o.product = product;
            o.payChannel = Integer.parseInt(p.get("payChannel"));
            s.orders.put(o.id, o);
            return order(o);
        });
        s.on("/order/status", true, (p, u) -> {
            Order o = s.orders.get(Long.parseLong(p.get("orderId")));
            return o != null && o.userId == u.id ? order(o) : ReplacementServer.fail("0", "no such order");
        });
        s.on("/pay/alipay", true, (p, u) -> {
            if (!s.orders.containsKey(Long.parseLong(p.get("orderId")))) {
                return ReplacementServer.fail("0", "no such order");
            }
            Map<String, Object> r = ReplacementServer.ok();
            r.put("payUrl", "{base}/page/alipay?order=" + p.get("orderId"));
            return r;
        });
        s.on("/pay/weixin", true, (p, u) -> {
            if (!s.orders.containsKey(Long.parseLong(p.get("orderId")))) {
                return ReplacementServer.fail("0", "no such order");
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("qrCode", "weixin://pay/order/" + p.get("orderId"));
            Map<String, Object> r = ReplacementServer.ok();
            r.put("paynfo", info);
            return r;
        });
        s.on("/pay/report", true, (p, u) -> count(s, "pay.report"));
        s.on("/gift/qr", true, (p, u) -> {
            s.gifts.put(p.get("requestId"), false);
            Map<String, Object> r = ReplacementServer.ok();
            r.put("url", "{base}/qr/image?text=" + java.net.URLEncoder.encode("{base}/phone/gift/confirm?requestId=" + p.get("requestId"), "UTF-8"));
            return r;
        });
        s.on("/gift/status", true, (p, u) -> {
            // Held open until the phone confirms, as the app sends one query a QR code.
            long end = System.currentTimeMillis() + 15000;
            while (Boolean.FALSE.equals(s.gifts.get(p.get("requestId"))) && System.currentTimeMillis() < end) {
                s.wait(end - System.currentTimeMillis());
            }
            Boolean received = s.gifts.get(p.get("requestId"));
            if (received == null) {
                return ReplacementServer.fail("0", "unknown request");
            }
            Map<String, Object> r = received ? ReplacementServer.ok() : ReplacementServer.fail("2", "not yet received");
            r.put("received", received);
            return r;
        });
        s.on("/phone/gift/confirm", false, (p, u) -> {
            if (!s.gifts.containsKey(p.get("requestId"))) {
                return ReplacementServer.fail("0", "unknown request");
            }
            s.gifts.put(p.get("requestId"), true);
            s.notifyAll();
            return ReplacementServer.ok();
        });
        s.on("/user/verifyCode", false, (p, u) -> {
            String mobile = p.get("mobile");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                return ReplacementServer.fail("0", "手机号格式不正确");
            }
            s.verifyCodes.put(mobile, String.valueOf(100000 + (s.nextId() * 7919) % 900000));
            // what the phone shows: the texted code
            System.out.println("text message to " + mobile + ": verification code " + s.verifyCodes.get(mobile));
            return count(s, "text messages");
        });
        s.on("/user/bindMobile", false, (p, u) -> {
            String code = s.verifyCodes.get(p.get("mobile"));
            if (code == null || !code.equals(p.get("verifyCode"))) {
                return ReplacementServer.fail("0", "验证码错误");
            }
            s.verifyCodes.remove(p.get("mobile"));
            if (u == null) {
                // Registering: the phone number makes a new account.
                u = s.userNamed(p.get("mobile"));
            }
            u.mobile = p.get("mobile");
            return ReplacementServer.ok();
        });
    }

    static Map<String, Object> count(ReplacementServer s, String key) {
        Integer n = s.counters.get(key);
        s.counters.put(key, n == null ? 1 : n + 1);
        return ReplacementServer.ok();
    }

    static Map<String, Object> products(ReplacementServer s, long categoryId, List<Integer> programIds) {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> prod : s.list("products")) {
            Object programId = prod.get("programId");
            boolean match = programIds == null ? ((Number) prod.get("categoryId")).longValue() == categoryId
                    : programId != null && programIds.contains(((Number) programId).intValue());
            if (match) {
                out.add(prod);
            }
        }
        Map<String, Object> r = ReplacementServer.ok();
        r.put("products", out);
        return r;
    }

    static Map<String, Object> order(Order o) {
        Map<String, Object> order = new LinkedHashMap<String, Object>();
        order.put("id", o.id);
        order.put("productId", o.product.get("id"));
        order.put("payChannel", o.payChannel);
        order.put("paid", o.paid);
        Map<String, Object> r = ReplacementServer.ok();
        r.put("deviceOrder", order);
        return r;
    }

    /** Pays an order, as the payment provider would tell the server: a membership runs longer. */
    static void pay(ReplacementServer s, long orderId) {
        Order o = s.orders.get(orderId);
        if (o == null || o.paid) {
            return;
        }
        o.paid = true;
        o.paidTime = System.currentTimeMillis();
        Object months = o.product.get("months");
        if (months != null) {
            User u = s.users.get(o.userId);
            Calendar until = Calendar.getInstance();
            if (u.vip && u.vipUntil > until.getTimeInMillis()) {
                until.setTimeInMillis(u.vipUntil);
            }
            until.add(Calendar.MONTH, ((Number) months).intValue());
            u.vip = true;
            u.vipUntil = until.getTimeInMillis();
        }
    }

    /** A QR code of the text as a PNG. */
    static byte[] qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
