/*
 * Product page for buying one training program: it resolves the program and its product from
 * saved-state values, fetching whichever is missing, and shows the title, a cover with a
 * reflection, and the price on a single purchase tile. A click on the tile goes through
 * purchaseClickListener. A logged-out user is sent to WeChat login with the tile's tag parked in
 * pendingTag, and the NOTIFICATION_LOGIN observer replays it through handlePurchaseTag; a
 * logged-in user goes there directly. Integer tags start payment through the current payment
 * channel and String tags are routed as schemes. NOTIFICATION_USER_VIP_UPDATE re-queries purchase
 * status and closes the page once the program is bought.
 */
package com.raltefen.talrizo.tv.module.billing.pay;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.train.TrainManager;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.annotation.BindView;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.bean.Program;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.response.ProgramListResponse;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.bean.response.PurchaseStatusResponse;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.business.product.ProductManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.EventTracker;
import com.talrizo.core.util.JsonUtils;
import com.talrizo.core.util.PriceFormatter;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.SchemeRouter;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.ui.bgvideo.BackgroundView;
import com.talrizo.core.util.ViewUtils;

import java.io.IOException;
import java.util.Arrays;

public class RalteFenPayProgramActivity extends BaseActivityTV implements NotificationCenter.Listener {

    @BindView(name = "main_bg_video")
    private BackgroundView backgroundView;

    private Program program;

    /**
     * Tag of a tile clicked while logged out; handlePurchaseTag always clears it, so a login
     * notification with nothing pending does no more than clear it.
     */
    private Object pendingTag;

    private Product product;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(AppResources.Layout.activity_payprogram);

        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_VIP_UPDATE");

        // The program id defaults to -1 and both beans default to null when their keys are absent.
        int programId = savedInstanceState.getInt("K_I_PROGRAMID", -1);
        String programBeanStr = savedInstanceState.getString("K_O_PROGRAMBEAN", null);
        String productBeanStr = savedInstanceState.getString("K_O_PRODUCTBEAN", null);

        backgroundView = (BackgroundView) findViewById(AppResources.Id.main_bg_video);

        program = JsonUtils.fromJson(programBeanStr, Program.class);
        product = JsonUtils.fromJson(productBeanStr, Product.class);

        if (programId < 0 && program == null && product == null) {
            finish();
        } else {
            // Precedence for the id: the product's program id overrides the program bean's id,
            // which overrides the saved int; e.g. saved 5, program 7, product program 9 gives 9.
            if (program != null) {
                programId = program.getId();
            }
            if (product != null && product.getProgramId() != null) {
                programId = product.getProgramId();
            }
        }

        if (program == null) {
            // Fetches the program by the resolved id and keeps only the first result; an empty or
            // failed result shows an error instead.
            TrainManager.getInstance().loadProgramsByIds(getContext(), Arrays.asList(programId), new HttpClient.ResponseCallback<ProgramListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProgramListResponse data) {
                    RalteFenPayProgramActivity.this.hideLoading();
                    if (!ResultUtils.isSuccess(data) || data.getPrograms() == null
                            || data.getPrograms().size() <= 0) {
                        ViewUtils.showError(RalteFenPayProgramActivity.this.getContext(), data);
                    } else {
                        program = data.getPrograms().get(0);
                        refreshData();
                    }
                }
            });
        }

        if (product == null) {
            // Keeps the first product for the program; failures are ignored and the page keeps
            // showing what it already has.
            ProductManager.getInstance().loadProductsByProgramIds(this, Arrays.asList(programId), new HttpClient.ResponseCallback<ProductListResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, ProductListResponse data) {
                    if (ResultUtils.isSuccess(data) && data.getProducts() != null && data.getProducts().size() > 0) {
                        product = data.getProducts().get(0);
                        refreshData();
                    }
                }
            });
        }

        playBackgroundVideo();

        // Renders whatever is known now; each fetch callback calls refreshData again when its data
        // arrives.
        refreshData();

        PaymentChannelManager.getInstance().getPaymentChannel().init();
        PaymentChannelManager.getInstance().getPaymentChannel().init();

        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_VIP_UPDATE");

        // The focused tile is marked selected and enlarged to 1.2x over 50 ms; losing focus
        // restores it.
        findViewById(AppResources.Id.one_year_layout).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setSelected(true);
                    v.animate().scaleX(1.2F).scaleY(1.2F).setDuration(50).start();
                } else {
                    v.setSelected(false);
                    v.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });
        // Starts with focus on the purchase tile so that a remote's OK key buys without
        // navigating.
        findViewById(AppResources.Id.one_year_layout).requestFocus();

        View customerService = findViewById(AppResources.Id.customer_service);
        customerService.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.animate().scaleX(1.3F).scaleY(1.3F).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).start();
                }
            }
        });
        // Hover moves focus, so a pointer gets the same enlargement as D-pad focus; returning true
        // consumes the hover event.
        customerService.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                    v.requestFocus();
                } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                    v.clearFocus();
                }
                return true;
            }
        });
    }

    /**
     * A missing or unreadable video is only logged, and the page still works without it.
     */
    private void playBackgroundVideo() {
        try {
            backgroundView.setVideoSource("main_video.mp4", AppResources.Drawable.main_video_bg);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        backgroundView.pauseVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        backgroundView.startVideo();
    }

    @Override
    protected void onInitData(BaseFragment baseFragment) {
        if (program != null) {
            TextView titleView = (TextView) findViewById(AppResources.Id.program_title);
            titleView.setText("「" + program.getTitle() + "」");
            final ImageView imageView = (LazyLoadingImageView) findViewById(AppResources.Id.program_img);
            ((LazyLoadingImageView) imageView).setImageGotListener(new LazyLoadingImageView.ImageGotListener() {
                @Override
                public void onImageGot(final LazyLoadingImageView img, final boolean success) {
                    // Only a successful load reveals the cover and its reflection, which is built
                    // from the loaded bitmap; this cast requires the drawable to be a
                    // BitmapDrawable.
                    BackgroundTask.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Bitmap bitmap = ((BitmapDrawable) img.getDrawable()).getBitmap();
                                ImageView imgMirror = (ImageView) findViewById(AppResources.Id.mirror_img);
                                imgMirror.setImageBitmap(ViewUtils.reflectBitmap(getContext(), bitmap));
                                img.setVisibility(View.VISIBLE);
                                imgMirror.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });

            // With an alternate photo set, the one best suited to the view's current width and
            // height is chosen; otherwise the plain photo is loaded.
            if (!TextUtils.isEmpty(program.getAsPhoto())) {
                ((LazyLoadingImageView) imageView).loadImage(
                        program.findSuitablePhoto(((LazyLoadingImageView) imageView).getWidth(), ((LazyLoadingImageView) imageView).getHeight()),
                        "");
            } else {
                ((LazyLoadingImageView) imageView).loadImage(program.getPhoto(), "");
            }
        }

        if (product != null) {
            final String currencySymbol;
            // Overseas channels show "$"; all others show "¥".
            if (PaymentChannelManager.getInstance().isOverseas()) {
                currencySymbol = "$";
            } else {
                currencySymbol = "¥";
            }

            View v = this.findViewById(AppResources.Id.one_year_layout);
            // An Integer tag sends a click down the purchaseProduct branch of handlePurchaseTag.
            v.setTag(1);
            v.setOnClickListener(purchaseClickListener);

            final String periodName;
            // Either the product's own name or a fixed twelve-month label follows the slash in the
            // price text.
            if (PaymentChannelManager.getInstance().isShowProductName()) {
                periodName = this.product.getName();
            } else {
                periodName = "十二个月";
            }

            TextView textView = ((TextView) v.findViewById(AppResources.Id.one_year));
            textView.setText(currencySymbol + PriceFormatter.format(product.getPrice()) +
                    "/" + periodName);

            textView = ((TextView) v.findViewById(AppResources.Id.one_year_remark));
            // The remark stays hidden unless the channel applies a limit price.
            textView.setVisibility(View.GONE);

            // A limit price replaces the main text with the limit price per year and moves the
            // regular price into the remark, struck through.
            if (PaymentChannelManager.getInstance().getPaymentChannel().isLimitPrice(product)) {
                textView.setVisibility(View.VISIBLE);

                ((TextView) v.findViewById(AppResources.Id.one_year)).setText(
                        currencySymbol + PriceFormatter.format(product.getLimitPrice()) + "/年"
                );

                textView.setText("原价" + currencySymbol + PriceFormatter.format(product.getPrice()));
                textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    /**
     * Integer tags start payment; String tags go to SchemeRouter, and an unrouted scheme shows an
     * upgrade notice for 3000 ms; null and other types do nothing.
     */
    private void handlePurchaseTag(Object tag) {
        if (tag instanceof Integer) {
            purchaseProduct((Integer) tag);
        } else if (tag instanceof String) {
            if (!SchemeRouter.route((BaseActivityTV)getActivity(), (String)tag, null)) {
                View v = View.inflate(getActivity(), AppResources.Layout.dialog_activity_toast, null);
                TextView textView = (TextView) v.findViewById(AppResources.Id.content);
                textView.setText("当前版本不支持, 请升级到最新版本");
                ViewUtils.showDialog(getHostActivity(), v, 3000);
            }
        }
        pendingTag = null;
    }

    /**
     * Does nothing without a loaded product; otherwise it shows loading and hands the product and
     * its id, narrowed to int, to the payment channel.
     */
    private void purchaseProduct(final int index) {
        if (product != null) {
            showLoading();
            PaymentChannelManager.getInstance().getPaymentChannel().pay(getActivity(), (int)product.getId(), product);
        }
    }

    private View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            // Logged before the login check, so both paths are counted.
            EventTracker.logEvent("3__1000_10");
            if (!UserManager.getInstance().isLoggedIn()) {
                pendingTag = tag;
                // The tag waits in pendingTag until NOTIFICATION_LOGIN replays it.
                RalteFenNavigator.startWeChatLoginDefault(getHostActivity());
            } else {
                handlePurchaseTag(tag);
            }
        }
    };

    public void onCustomerServiceClick(View view) {
        RalteFenNavigator.showCustomerServiceDialog(getContext());
    }

    public void onProtocolClicked(View view) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(AppResources.Id.rootView));

        // Stops any order polling still running in the shared PurchaseManager once this page is
        // gone.
        PurchaseManager.getInstance().cancelPolling();

        NotificationCenter.getInstance().removeObserver(this);
    }

    @Override
    public void onNotification(String name, Object param) {
        if ("NOTIFICATION_LOGIN".equals(name)) {
            // Deferred through BackgroundTask.post, so the replay of the parked tag runs apart
            // from the notifying caller.
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    handlePurchaseTag(pendingTag);
                }
            });
        } else if ("NOTIFICATION_USER_VIP_UPDATE".equals(name)) {
            // The program must already be loaded here, since its id selects which purchase to
            // check.
            PurchaseManager.getInstance().queryPurchaseStatus(this, program.getId(), new HttpClient.ResponseCallback<PurchaseStatusResponse>() {
                @Override
                public void onResponse(HttpRequest request, HttpResponse response, PurchaseStatusResponse data) {
                    if (ResultUtils.isSuccess(data) && PurchaseStatusResponse.isPurchased(data)) {
                        RalteFenPayProgramActivity.this.finish();
                    }
                }
            });
        }
    }
}
