/*
 * Starts the two requests of the new-user gift, both carrying the same requestId: one asks
 * /gift/qr for the QR code to show, the other asks /gift/status whether the gift was taken.
 * Nothing is kept here; each call returns HttpClient's handle for its request and passes the
 * answer straight to the caller's callback.
 */
package com.talrizo.core.business.gift;

import android.content.Context;

import com.talrizo.core.bean.response.GiftStatusResponse;
import com.talrizo.core.bean.response.QrCodeResult;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;

/**
 * The new-user gift: the QR code that a phone scans to take it, and whether it was taken.
 */
public class RequestManager {

    private static final RequestManager instance = new RequestManager();

    public static RequestManager getInstance() {
        return instance;
    }

    public RequestHandle requestGiftQrCode(Context context, String requestId, HttpClient.ResponseCallback<QrCodeResult> callback) {
        return HttpClient.execute(new HttpRequest(context, "/gift/qr").put("requestId", requestId), QrCodeResult.class, callback);
    }

    public RequestHandle queryGiftStatus(Context context, String requestId, HttpClient.ResponseCallback<GiftStatusResponse> callback) {
        return HttpClient.execute(new HttpRequest(context, "/gift/status").put("requestId", requestId), GiftStatusResponse.class, callback);
    }
}
