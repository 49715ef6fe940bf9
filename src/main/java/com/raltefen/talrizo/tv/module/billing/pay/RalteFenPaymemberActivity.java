/*
 * TV membership purchase screen showing the current expiry, three price buttons built from the
 * first three products in ProductManager, a customer-service button and a device ID that a run of
 * D-pad presses reveals. initContent sets the layout, background, focus behaviour and observers,
 * and requests fresh member and product data. onInitData fills the expiry text and price buttons.
 * Each button's tag is either an Integer product index, which purchaseProduct pays for through the
 * current payment channel, or a scheme string from vipConfig, which SchemeRouter opens. A tap
 * while logged out is parked in pendingTag and replayed by handleTag when the login notification
 * arrives.
 */
package com.raltefen.talrizo.tv.module.billing.pay;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talrizo.core.app.AppManager;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.VipPageConfig;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.business.product.ProductManager;
import com.talrizo.core.business.purchase.PurchaseManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.imageview.LazyLoadingImageView;
import com.talrizo.core.util.DeviceUtils;
import com.talrizo.core.util.EventTracker;
import com.talrizo.core.util.PriceFormatter;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.SchemeRouter;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.talrizo.core.util.ViewUtils;

import java.util.List;

public class RalteFenPaymemberActivity extends BaseActivityTV implements NotificationCenter.Listener{


    /** 价格按钮的透明度 */
    private final float dimAlpha = 0.4f;

    /**
     * When non-null, supplies the background image, button colours, remark texts and scheme tags
     * that replace product indexes, and is passed to the member-info request as true. When null,
     * the defaults are kept.
     */
    private VipPageConfig vipConfig;

    /** 未登录时点击的按钮tag，登录后继续处理 */
    private Object pendingTag;
    /**
     * Left and right D-pad presses since the last onResume. Once their sum exceeds 6, the device
     * ID is shown.
     */
    private int leftKeyCount = 0;
    private int rightKeyCount = 0;
    /** 用户是否操作过此页面, 默认为false */
    private boolean userInteracted = false;
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(AppResources.Layout.activity_paymember);
        initBaseViews();
        String versionName = AppManager.getInstance().getVersionName();
        ((TextView) findViewById(AppResources.Id.tv_version)).setText("TV版本号 " + versionName);



        LazyLoadingImageView vip_bg = (LazyLoadingImageView) findViewById(AppResources.Id.vip_bg);
        vip_bg.setVisibility(View.VISIBLE);

        // Starts from a bundled image path. vipConfig overrides it, preferring getOsygBgImg over
        // getPageBgImg when both are non-empty.
        String vipBanner = "ft-info/tv_raltefen_vip3_bg.jpg";
        if (vipConfig != null) {
            if (!TextUtils.isEmpty(vipConfig.getOsygBgImg())) {
                vipBanner = vipConfig.getOsygBgImg();
            } else if(!TextUtils.isEmpty(vipConfig.getPageBgImg())){
                vipBanner = vipConfig.getPageBgImg();
            }
        }
        vip_bg.loadImage(vipBanner, "");
        findViewById(AppResources.Id.customer_service).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The pivot sits at the left edge and vertical middle, so the customer-service
                // button grows 1.3x towards the right when focused and returns to 1x when focus
                // leaves.
                v.setPivotX(0);
                v.setPivotY(v.getHeight()/2);
                if(hasFocus){
                    v.animate().scaleX(1.3f).scaleY(1.3f).start();
                }else {
                    v.animate().scaleX(1f).scaleY(1f).start();
                }
            }
        });


        findViewById(AppResources.Id.customer_service).setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // Pointer hover moves focus, so pointer users get the same focus animation as
                // D-pad users. Returning true consumes every hover event, including ones not
                // handled below.
                switch (event.getAction()){
                    case MotionEvent.ACTION_HOVER_ENTER:
                        v.requestFocus();
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        v.clearFocus();
                        break;

                }
                return true;
            }
        });

        findViewById(AppResources.Id.vip_date).requestFocusFromTouch();
        // The one-year button is requested last, so it ends up holding the initial focus for D-pad
        // navigation.
        findViewById(AppResources.Id.one_year_layout).requestFocus();

        // The current payment channel is initialised before products are handed to it in the
        // response below.
        PaymentChannelManager.getInstance().getPaymentChannel().init();
        PaymentChannelManager.getInstance().getPaymentChannel().init();

        // A login replays pendingTag and a VIP update calls refreshData, both through
        // onNotification. Both observers are removed in onDestroy.
        NotificationCenter.getInstance().addObserver(this,"NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().addObserver(this,"NOTIFICATION_USER_VIP_UPDATE");

        List<Product> products = ProductManager.getInstance().getProducts();
        // Refreshes from whatever ProductManager already holds, so the screen is filled before the
        // request below returns.
        if(products!=null && products.size()>=0){
            refreshData();
        }

        ((BaseActivityTV)getActivity()).requestMemberInfoWithLoading(new HttpClient.ResponseCallback<ProductListResponse>() {
            @Override
            public void onResponse(HttpRequest httpRequest, HttpResponse response, ProductListResponse resp) {
                // The server's product list is given to the payment channel first, then the page
                // is refreshed with it.
                List<Product> products = resp.getProducts();
                PaymentChannelManager.getInstance().getPaymentChannel().setProducts(products);
                refreshData();
            }
        },vipConfig!=null);

    }

    @Override
    public void onResume(){
        super.onResume();
        // 处理产品信息
        refreshData();
        // The counters restart on every resume, so revealing the device ID again needs more than
        // six fresh arrow presses.
        leftKeyCount = 0;
        rightKeyCount = 0;
        refreshData();
    }

    @Override
    protected void onInitData(BaseFragment fragment) {
        final TextView vipDate = (TextView) findViewById(AppResources.Id.vip_date);
        final TextView desc = (TextView) findViewById(AppResources.Id.desc);
        vipDate.setVisibility(View.VISIBLE);
        //判断是否是会员,如果是则显示有效期到哪一天
        String selectTime = null;
        // The expiry comes from the account's VIP record first. The locally stored deadline is
        // used only for non-VIP users, and selectTime is set only in that branch.
        if (UserManager.getInstance().isVip()) {
            vipDate.setVisibility(View.VISIBLE);
            vipDate.setText("你的会员到期日: " + DateFormat.format("yyyy年MM月dd日", UserManager.getInstance().getUserVip().getFailureTime().getTime()).toString());
            desc.setText("续费会员，持续获得最新的顶级舞蹈视频课程");
        } else if(PaymemberUtils.isMemberActive()) {
            vipDate.setVisibility(View.VISIBLE);
            // Formats the stored millisecond deadline with the same year-month-day pattern as the
            // VIP branch.
            selectTime = DateFormat.format("yyyy年MM月dd日", SettingsStore.getInstance().getLong("KEYSC_L_PAYMEMBER_DEADLINE", 0L)).toString();
            vipDate.setText("你的会员到期日: " + selectTime);
            desc.setText("续费会员，持续获得最新的顶级舞蹈视频课程");
        }
        List<Product> products = ProductManager.getInstance().getProducts();
        String currencyUnit = "$";
        //产品不为空且至少有3个时才处理
        if (products != null && products.size() >= 3) {
            // Dollar sign for overseas channels, yuan sign otherwise.
            if (PaymentChannelManager.getInstance().isOverseas()) {
                currencyUnit = "$";
            } else {
                currencyUnit = "¥";
            }

            View one_year_layout = findViewById(AppResources.Id.one_year_layout);
            View six_month_layout = findViewById(AppResources.Id.six_month_layout);
            View one_month_layout = findViewById(AppResources.Id.one_month_layout);

            // Tags default to product indexes. The vipConfig block below may replace them with
            // scheme strings, which handleTag routes instead of purchasing.
            one_year_layout.setTag(0);
            six_month_layout.setTag(1);
            one_month_layout.setTag(2);

            //一年
            Product goods0 = products.get(0);
            // The label is the product name when the channel shows names, otherwise a fixed period
            // word. The text is symbol + formatted price + "/" + label.
            String year = PaymentChannelManager.getInstance().isShowProductName() ? goods0.getName() : "一年";
            TextView oneYear = (TextView) one_year_layout.findViewById(AppResources.Id.one_year);
            oneYear.setText(currencyUnit + PriceFormatter.format(goods0.getPrice()) + "/" + year);
            TextView oneYearRemarks = (TextView) one_year_layout.findViewById(AppResources.Id.one_year_remark);
            oneYearRemarks.setVisibility(View.GONE);

            // When the channel marks a limit price, the limit price becomes the headline and the
            // regular price moves to the remark. setFlags replaces the paint's whole flag set with
            // strikethrough.
            if (PaymentChannelManager.getInstance().getPaymentChannel().isLimitPrice(goods0)) {
                oneYearRemarks.setVisibility(View.VISIBLE);
                oneYear.setText(currencyUnit + PriceFormatter.format(goods0.getLimitPrice()) + "/" + year);
                oneYearRemarks.setText("原价" + currencyUnit + PriceFormatter.format(goods0.getPrice()));
                oneYearRemarks.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            }

            // Six-month button, filled with the same headline and limit-price rule as the one-year
            // button.
            Product goods1 = products.get(1);
            String six = PaymentChannelManager.getInstance().isShowProductName() ? goods1.getName() : "六个月";
            TextView sixMonth = (TextView) six_month_layout.findViewById(AppResources.Id.six_month);
            sixMonth.setText(currencyUnit + PriceFormatter.format(goods1.getPrice()) + "/" + six);
            TextView sixMonthRemarks = (TextView) six_month_layout.findViewById(AppResources.Id.six_month_remark);
            sixMonthRemarks.setVisibility(View.GONE);

            if (PaymentChannelManager.getInstance().getPaymentChannel().isLimitPrice(goods1)) {
                sixMonthRemarks.setVisibility(View.VISIBLE);
                sixMonth.setText(currencyUnit + PriceFormatter.format(goods1.getLimitPrice()) + "/" + six);
                sixMonthRemarks.setText("原价" + currencyUnit + PriceFormatter.format(goods1.getPrice()));
                sixMonthRemarks.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            }

            // One-month button, filled the same way from the third product.
            Product goods2 = products.get(2);
            String month = PaymentChannelManager.getInstance().isShowProductName() ? goods2.getName() : "一个月";
            TextView oneMonth = (TextView) one_month_layout.findViewById(AppResources.Id.one_month);
            oneMonth.setText(currencyUnit + PriceFormatter.format(goods2.getPrice()) + "/" + month);
            TextView oneMonthRemarks = (TextView) one_month_layout.findViewById(AppResources.Id.one_month_remark);
            oneMonthRemarks.setVisibility(View.GONE);

            if (PaymentChannelManager.getInstance().getPaymentChannel().isLimitPrice(goods2)) {
                oneMonthRemarks.setVisibility(View.VISIBLE);
                oneMonth.setText(currencyUnit + PriceFormatter.format(goods2.getLimitPrice()) + "/" + month);
                oneMonthRemarks.setText("原价" + currencyUnit + PriceFormatter.format(goods2.getPrice()));
                oneMonthRemarks.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            }

            View.OnClickListener purchaseClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userInteracted = true;
                    // The analytics event is logged only for Integer tags, so buttons carrying
                    // scheme strings from vipConfig log nothing.
                    Object tag = v.getTag();
                    if (tag instanceof Integer) {
                        int index = (int) tag;
                        if (index == 0) {
                            EventTracker.logEvent("3__1000_7");
                        } else if (index == 1) {
                            EventTracker.logEvent("3__1000_8");
                        } else if (index == 2) {
                            EventTracker.logEvent("3__1000_9");
                        }
                    }

                    // Logged out: the tag is saved and login opens, and the NOTIFICATION_LOGIN
                    // observer later passes it to handleTag. Another tap before login completes
                    // overwrites the saved tag.
                    if (!UserManager.getInstance().isLoggedIn()) {
                        pendingTag = tag;
                        RalteFenNavigator.startLogin(getHostActivity());
                        return;
                    }
                    handleTag(tag);
                }
            };

            one_year_layout.setOnClickListener(purchaseClickListener);
            six_month_layout.setOnClickListener(purchaseClickListener);
            one_month_layout.setOnClickListener(purchaseClickListener);

            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // The focused button is marked selected and grows to 1.2x over 50 ms. On blur
                    // it is deselected and scaled back, with no duration set here.
                    if (hasFocus){
                        v.setSelected(true);
                        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).start();
                    }else {
                        v.setSelected(false);
                        v.animate().scaleX(1f).scaleY(1f).start();
                    }

                }
            };
            one_year_layout.setOnFocusChangeListener(focusListener);
            six_month_layout.setOnFocusChangeListener(focusListener);
            one_month_layout.setOnFocusChangeListener(focusListener);
            // Config styling overrides the defaults: rounded coloured backgrounds, dimmed alpha,
            // price and remark colours, and remark texts. Those texts replace any struck-through
            // original price set above.
            if (vipConfig != null) {
                vipDate.setVisibility(View.VISIBLE);
                desc.setVisibility(View.VISIBLE);

                if(!TextUtils.isEmpty(selectTime)){
                }


                int radius = ViewUtils.dpToPx(getContext(),getResources().getDimension(AppResources.DimenRes._25dp));
                // 1年按钮
                android.graphics.drawable.GradientDrawable oneYearBackground = new android.graphics.drawable.GradientDrawable();
                oneYearBackground.setColor(ViewUtils.parseColor(vipConfig.getColor12()));
                oneYearBackground.setCornerRadius(radius);
                one_year_layout.setBackgroundDrawable(oneYearBackground);
                one_year_layout.setAlpha(dimAlpha);
                // A non-empty click scheme replaces the Integer index tag, so this button routes
                // the scheme instead of buying product 0.
                if (!TextUtils.isEmpty(vipConfig.getClick12())) {
                    one_year_layout.setTag(vipConfig.getClick12());
                }

                // 6个月按钮
                android.graphics.drawable.GradientDrawable sixMonthBackground = new android.graphics.drawable.GradientDrawable();
                sixMonthBackground.setColor(ViewUtils.parseColor(vipConfig.getColor6()));
                sixMonthBackground.setCornerRadius(radius);
                six_month_layout.setBackgroundDrawable(sixMonthBackground);
                six_month_layout.setAlpha(dimAlpha);
                if (!TextUtils.isEmpty(vipConfig.getClick6())) {
                    six_month_layout.setTag(vipConfig.getClick6());
                }

                // 1个月按钮
                android.graphics.drawable.GradientDrawable oneMonthBackground = new android.graphics.drawable.GradientDrawable();
                oneMonthBackground.setColor(ViewUtils.parseColor(vipConfig.getColor1()));
                oneMonthBackground.setCornerRadius(radius);
                one_month_layout.setBackgroundDrawable(oneMonthBackground);
                one_month_layout.setAlpha(dimAlpha);
                if (!TextUtils.isEmpty(vipConfig.getClick1())) {
                    one_month_layout.setTag(vipConfig.getClick1());
                }

                // 价格颜色
                oneYear.setTextColor(ViewUtils.parseColor(vipConfig.getColorPrice()));
                sixMonth.setTextColor(ViewUtils.parseColor(vipConfig.getColorPrice()));
                oneMonth.setTextColor(ViewUtils.parseColor(vipConfig.getColorPrice()));

                // 描述颜色
                oneYearRemarks.setTextColor(ViewUtils.parseColor(vipConfig.getColorText()));
                sixMonthRemarks.setTextColor(ViewUtils.parseColor(vipConfig.getColorText()));
                oneMonthRemarks.setTextColor(ViewUtils.parseColor(vipConfig.getColorText()));


                oneYearRemarks.setText(vipConfig.getDescText12());
                sixMonthRemarks.setText(vipConfig.getDescText6());
                oneMonthRemarks.setText(vipConfig.getDescText1());

                // Remarks are forced visible, even for products without a limit price.
                oneYearRemarks.setVisibility(View.VISIBLE);
                sixMonthRemarks.setVisibility(View.VISIBLE);
                oneMonthRemarks.setVisibility(View.VISIBLE);

                View viewWithFocus = null;

                // If one of the price buttons holds focus, clearing it sends a blur to the focus
                // listener, which resets that button's selected state and scale.
                if (one_year_layout.isFocused()) viewWithFocus = one_year_layout;
                else if (six_month_layout.isFocused()) viewWithFocus = six_month_layout;
                else if (one_month_layout.isFocused()) viewWithFocus = one_month_layout;

                if (viewWithFocus != null) viewWithFocus.clearFocus();
            }
        }
    }

    /**
     * 处理产品点击
     *
     * @param tag
     */
    private void handleTag(Object tag) {

        // Integer tags buy the product at that index. String tags are treated as schemes, and when
        // SchemeRouter.route returns false a message dialog is shown for 3*1000 ms, which is 3
        // seconds. Any other tag, including null, does nothing.
        if (tag instanceof Integer) {
            purchaseProduct((int) tag);
        } else {
            if(tag instanceof String) {
                String scheme = (String) tag;
                if(!SchemeRouter.route((BaseActivityTV)getActivity(), scheme, null)) {
                    View toastView = View.inflate(getActivity(), AppResources.Layout.dialog_activity_toast, null);
                    ((TextView)toastView.findViewById(AppResources.Id.content)).setText("当前版本不支持, 请升级到最新版本");
                    ViewUtils.showDialog(getHostActivity(), toastView, 3*1000);
                }
            }
        }
        // Cleared on every path, so a later login notification replays null, which handleTag
        // ignores.
        pendingTag = null;
    }

    /**
     * 订购产品
     *
     * @param index
     */
    private void purchaseProduct(int index) {
        List<Product> goodsList = ProductManager.getInstance().getProducts();
        // The index is checked against the list as it is at click time, which may have been
        // refreshed since the buttons were labelled. An index out of range, or a null product,
        // does nothing.
        if (goodsList != null && index >= 0 && index < goodsList.size()) {
            Product goods = goodsList.get(index);
            if (goods != null) {
                // Loading is shown before paying, and this method never hides it.
                showLoading();
                Integer productId = (int) goods.getId();
                PaymentChannelManager.getInstance().getPaymentChannel().pay(getActivity(), productId, goods);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the drawables under the root view, stops any purchase-status polling and stops
        // receiving login and VIP notifications, which undoes the setup done in initContent.
        unbindDrawables(findViewById(AppResources.Id.rootView));
        PurchaseManager.getInstance().cancelPolling();
        NotificationCenter.getInstance().removeObserver(this);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key counts as interaction, but only the left and right arrows feed the counters.
        // The event still goes to super, so normal navigation is kept.
        userInteracted = true;
       if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
           leftKeyCount += 1;
       }
       if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
           rightKeyCount += 1;
       }
       // For example, 3 left + 4 right = 7 shows the ID. Until onResume resets the counters, every
       // later key press calls showDeviceId again.
       if(leftKeyCount+rightKeyCount > 6){
           showDeviceId();
       }
       return super.onKeyDown(keyCode, event);
    }

    public void showDeviceId(){
        // Reads the ID through the application context and puts it in the tv_device_id text, which
        // is then made visible.
        String deviceId = DeviceUtils.getDeviceId(AppManager.getInstance().getAppContext());
        TextView deviceText = (TextView) findViewById(AppResources.Id.tv_device_id);
        deviceText.setText(deviceId);
        deviceText.setVisibility(View.VISIBLE);
    }

    public void onCustomerServiceClick(View v){
        RalteFenNavigator.showCustomerServiceDialog(getContext());
    }

    public void onProtocolClicked(View v){

    }

    @Override
    public void onNotification(String type, Object obj) {
        // Both reactions are posted through BackgroundTask rather than run inline. A login replays
        // pendingTag, which may be null if nothing was waiting, and a VIP update refreshes the
        // page so the expiry text can change.
        if("NOTIFICATION_LOGIN".equals(type)){
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    handleTag(pendingTag);
                }
            });
        }else if("NOTIFICATION_USER_VIP_UPDATE".equals(type)){
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        }
    }
}
