/*
 * Shows a gift QR code and then queries the gift status. initView requests a QR code tagged with
 * requestId; on success with a non-empty URL it loads the image and starts a status query under
 * the same requestId. A successful status syncs the user status and posts
 * NOTIFICATION_TV_NEW_GIFT. The pending status request is kept in loadRequest so it can be
 * replaced, or cancelled in onStop.
 */
package com.raltefen.talrizo.tv.module.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.response.QrCodeResult;
import com.talrizo.core.bean.response.GiftStatusResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.gift.RequestManager;
import com.talrizo.core.network.RequestHandle;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.ViewUtils;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.app.TvBaseFragment;

import java.util.UUID;

public class NewGiftFragment extends TvBaseFragment implements NotificationCenter.Listener {

    private RequestHandle loadRequest;
    /**
     * Generated once per fragment instance and sent with both the QR-code request and the status
     * request.
     */
    private String requestId = UUID.randomUUID().toString();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(AppResources.Layout.main_raltefen_new_gift, container, false);
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        showLoading();
        RequestManager.getInstance().requestGiftQrCode(getContext(), requestId, new HttpClient.ResponseCallback<QrCodeResult>() {
            @Override
            public void onResponse(HttpRequest request, HttpResponse response, final QrCodeResult giftQrResponse) {
                // Loading is hidden before the result is checked, so it also clears on failure. A
                // successful result with an empty URL shows nothing and starts no status query.
                hideLoading();
                if(ResultUtils.isSuccess(giftQrResponse)) {
                    final String url = giftQrResponse.getUrl();
                    if(!TextUtils.isEmpty(url)) {
                        BackgroundTask.post(new Runnable() {
                            @Override
                            public void run() {
                                // If qrImage is missing or not a LazyLoadingImageView, instanceof
                                // is false and no image is loaded.
                                View qrImage = findView(AppResources.Id.qrImage);
                                if(qrImage instanceof LazyLoadingImageView) {
                                    ((LazyLoadingImageView) qrImage).loadImage(url, "");
                                }
                            }
                        });

                        requestGiftStatus();
                    }
                }else {
                    ViewUtils.showToast(getContext(), "请检查网络连接");
                }
            }
        });
    }

    @Override
    protected void onEvent(BaseFragment baseFragment) {
    }

    private void requestGiftStatus() {
        // Locks the fragment, which is the same monitor as the synchronized cancelRequest, so
        // replacing and cancelling loadRequest cannot interleave. Any earlier status request is
        // cancelled before the new one is stored.
        synchronized (this){
            if(loadRequest!=null) {
                loadRequest.cancel();
            }
            loadRequest = RequestManager.getInstance().queryGiftStatus(getContext(), requestId, new HttpClient.ResponseCallback<GiftStatusResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, final GiftStatusResponse resp) {
                    if (ResultUtils.isSuccess(resp)) {
                        RalteFenNavigator.syncUserStatus(getContext());
                        NotificationCenter.getInstance().post("NOTIFICATION_TV_NEW_GIFT", null);
                    }
                }
            });
        }
    }

    private synchronized void cancelRequest() {
        // Any exception from cancel is swallowed so onStop completes.
        try {
            if (loadRequest != null) {
                loadRequest.cancel();
            }
        }catch (Exception e){}
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelRequest();
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this);
        super.onDestroy();
    }

    @Override
    public void onNotification(String notificationName, Object data) {
        // The fragment unsubscribes on its first notification and again in onDestroy.
        NotificationCenter.getInstance().removeObserver(this);
    }
}
