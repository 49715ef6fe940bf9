/*
 * Keeps the set of program ids the user bought, and stores the membership deadline in the settings
 * store. It also wraps the server calls for orders, payment pages and payment reports.
 * syncPurchases replaces the set with the server's list, queryPurchaseStatus only adds to it, and
 * a logout notification empties it and writes a deadline of 0. pollOrderStatus posts one runnable
 * on BackgroundTask and posts it again after each unpaid answer; once the order is paid it reloads
 * purchases and the user. Each poll's handle is kept in polls so that cancelPolling can stop them
 * all. The set and the handle list are guarded by the instance's lock, because answers arrive on
 * HTTP callbacks.
 */
package com.talrizo.core.business.purchase;

import android.content.Context;

import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.response.ActionResult;
import com.talrizo.core.bean.response.AlipayResponse;
import com.talrizo.core.bean.response.OrderResponse;
import com.talrizo.core.bean.response.PurchaseStatusResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.bean.response.WeixinPayResponse;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Purchases: which programs the user bought, the membership bought on this device, orders and
 * their payment pages, and polling an order until it is paid. Whether an order is paid is the
 * server's answer alone.
 */
public class PurchaseManager implements NotificationCenter.Listener {

    /**
     * Settings key for the deadline long taken from the purchase list; a logout writes 0 under it.
     */
    public static final String KEY_MEMBER_DEADLINE = "KEYSC_L_PAYMEMBER_DEADLINE";
    /**
     * Wait counted from one status answer to the next request, so the requests of one poll never
     * overlap.
     */
    static final long POLL_INTERVAL_MS = 3000;

    /**
     * Eager singleton; its constructor registers the logout listener as soon as the class is first
     * used.
     */
    private static final PurchaseManager instance = new PurchaseManager();

    /**
     * Server ids arrive as Long and are narrowed with intValue, so an id beyond the int range
     * would be stored wrapped.
     */
    private final Set<Integer> purchased = new HashSet<Integer>();
    /**
     * Handles of polls still running; a paid order removes its own handle, and cancelPolling
     * empties the list.
     */
    private final List<RequestHandle> polls = new ArrayList<RequestHandle>();

    private PurchaseManager() {
        // This is the only notification registered, which is why onNotification does not look at
        // the name.
        NotificationCenter.getInstance().addObserver(this, UserManager.NOTIFICATION_LOGOUT_PRECHECK);
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /** At a logout the user's purchases are dropped: none counts until the next user's sync. */
    @Override
    public void onNotification(String name, Object info) {
        // Cleared under the same lock that isProgramPurchased and the response callbacks take.
        synchronized (this) {
            purchased.clear();
        }
        // Goes through the shared editor of the settings store; apply writes it in the background.
        SettingsStore.getInstance().put(KEY_MEMBER_DEADLINE, 0L);
        SettingsStore.getInstance().apply();
    }

    /**
     * False for every program until syncPurchases or queryPurchaseStatus has answered after the
     * last logout.
     */
    public synchronized boolean isProgramPurchased(int programId) {
        return purchased.contains(programId);
    }

    /** Loads the user's purchases: the programs bought and the membership deadline. */
    public void syncPurchases(Context context, final HttpClient.ResponseCallback<? super ActionResult> callback) {
        HttpClient.execute(new HttpRequest(context, "/purchase/list"), ActionResult.class, new HttpClient.ResponseCallback<ActionResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ActionResult result) {
                // Only a success replaces the data; a failed or null result keeps the old set and
                // deadline, and the callback is still told.
                if (ResultUtils.isSuccess(result)) {
                    synchronized (PurchaseManager.this) {
                        // Emptied and refilled inside one lock, so a reader never sees a
                        // half-built set; a null id list leaves the set empty.
                        purchased.clear();
                        if (result.getIds() != null) {
                            for (Long id : result.getIds()) {
                                purchased.add(id.intValue());
                            }
                        }
                    }
                    SettingsStore.getInstance().put(KEY_MEMBER_DEADLINE, result.getDeadline());
                    SettingsStore.getInstance().apply();
                }
                // The callback is optional; pollOrderStatus passes null.
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    public void queryPurchaseStatus(Context context, final int programId, final HttpClient.ResponseCallback<PurchaseStatusResponse> callback) {
        HttpRequest request = new HttpRequest(context, "/purchase/status").put("programId", programId);
        HttpClient.execute(request, PurchaseStatusResponse.class, new HttpClient.ResponseCallback<PurchaseStatusResponse>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, PurchaseStatusResponse result) {
                // Only ever adds: an answer of not purchased never removes a program that is
                // already in the set.
                if (PurchaseStatusResponse.isPurchased(result)) {
                    synchronized (PurchaseManager.this) {
                        purchased.add(programId);
                    }
                }
                if (callback != null) {
                    callback.onResponse(request, response, result);
                }
            }
        });
    }

    /** Creates an order of a product, to be paid through the pay channel. */
    public void createOrder(Context context, String extra, int productId, int payChannel, HttpClient.ResponseCallback<OrderResponse> callback) {
        // The extra value, product and channel are sent as given, with no local check.
        HttpRequest request = new HttpRequest(context, "/order/create").put("productId", productId).put("payChannel", payChannel).put("extra", extra);
        HttpClient.execute(request, OrderResponse.class, callback);
    }

    public void requestAlipayQr(Context context, long orderId, BigDecimal price, String subject, int width, HttpClient.ResponseCallback<AlipayResponse> callback) {
        HttpRequest request = new HttpRequest(context, "/pay/alipay").put("orderId", orderId).put("price", price)
                .put("subject", subject).put("width", width);
        HttpClient.execute(request, AlipayResponse.class, callback);
    }

    public void requestWeixinPay(Context context, long orderId, BigDecimal price, String subject, HttpClient.ResponseCallback<WeixinPayResponse> callback) {
        HttpRequest request = new HttpRequest(context, "/pay/weixin").put("orderId", orderId).put("price", price).put("subject", subject);
        HttpClient.execute(request, WeixinPayResponse.class, callback);
    }

    /**
     * Asks the server every three seconds whether the order is paid, until it is (the purchases
     * and the user are then reloaded and the callback told) or the handle is cancelled.
     */
    public RequestHandle pollOrderStatus(final Context context, final long orderId, final HttpClient.ResponseCallback<OrderResponse> callback) {
        final RequestHandle handle = new RequestHandle();
        synchronized (this) {
            polls.add(handle);
        }
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                // Checked before each request, so a cancel between two polls stops the chain at
                // the next run.
                if (handle.isCancelled()) {
                    return;
                }
                final Runnable again = this;
                HttpClient.execute(new HttpRequest(context, "/order/status").put("orderId", orderId), OrderResponse.class, new HttpClient.ResponseCallback<OrderResponse>() {
                    @Override
                    public void onResponse(HttpRequest request, HttpResponse response, OrderResponse result) {
                        // Checked again because a cancel can come while the request is in flight;
                        // a cancelled poll then neither reloads data nor calls back.
                        if (handle.isCancelled()) {
                            return;
                        }
                        // A null result, a failure, or an order without a device order all count
                        // as not yet paid and lead to another poll.
                        if (ResultUtils.isSuccess(result) && result.getDeviceOrder() != null && result.getDeviceOrder().isPaid()) {
                            synchronized (PurchaseManager.this) {
                                polls.remove(handle);
                            }
                            syncPurchases(context, null);
                            UserManager.getInstance().refreshUser(context, true, null);
                            // The callback is called without a null check, so callers must pass
                            // one; it hears only of the paid answer.
                            callback.onResponse(request, response, result);
                        } else {
                            // Posts the same runnable again. For example, the first request goes
                            // at once and the second about 3000 ms after the first answer arrives.
                            BackgroundTask.postDelayed(again, POLL_INTERVAL_MS);
                        }
                    }
                });
            }
        });
        return handle;
    }

    /** Stops every order poll. */
    public synchronized void cancelPolling() {
        // Cancelling only marks the handles; a request already sent still answers, but its
        // callback stops at the isCancelled check.
        for (RequestHandle h : polls) {
            h.cancel();
        }
        polls.clear();
    }

    /** Tells the server of a payment that a pay channel made. */
    public static void reportPayment(Context context, long productId, int payChannel, String transactionId, String tradeState, int subscriptionCount, String phoneSystem) {
        // Static and fire-and-forget: no response type or callback is given, so the outcome is
        // never seen here.
        HttpRequest request = new HttpRequest(context, "/pay/report").put("productId", productId).put("payChannel", payChannel)
                .put("transactionId", transactionId).put("tradeState", tradeState).put("subscriptionCount", subscriptionCount)
                .put("phoneSystem", phoneSystem);
        HttpClient.execute(request, null);
    }
}
