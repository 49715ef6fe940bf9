/*
 * Shows a TV membership purchase screen with the user's expiry date or a join prompt, three priced
 * product tiles and a customer-service button, and starts payment when a tile is chosen. initView
 * registers for login and membership notifications, sets up the service button and requests the
 * product list, whose callback hands the list to the current payment channel and calls
 * refreshData. onEvent fills the tiles from ProductManager's cached list. Each tile's view tag
 * decides what a click does: an Integer index goes to purchase, a String from the promotion config
 * goes to SchemeRouter. A click made while logged out is kept in pendingTag and replayed by
 * onNotification once the login notification arrives.
 */
package com.raltefen.talrizo.tv.module.main;

import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.app.NotificationCenter;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.VipPageConfig;
import com.talrizo.core.bean.response.ProductListResponse;
import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.business.product.ProductManager;
import com.talrizo.core.bodymeasure.UserManager;
import com.talrizo.core.network.http.HttpRequest;
import com.talrizo.core.network.http.HttpResponse;
import com.talrizo.core.network.http.HttpClient;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.EventTracker;
import com.talrizo.core.util.PriceFormatter;
import com.raltefen.talrizo.tv.AppResources;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.app.TvBaseFragment;
import com.raltefen.talrizo.tv.app.PaymentChannelManager;
import com.raltefen.talrizo.tv.app.SchemeRouter;
import com.raltefen.talrizo.tv.app.RalteFenNavigator;
import com.raltefen.talrizo.tv.module.billing.pay.PaymemberUtils;
import com.talrizo.core.util.ViewUtils;

import java.util.List;

public class PaymentFragment extends TvBaseFragment implements NotificationCenter.Listener {

    /**
     * Counts D-pad left/right presses that reach the counting branch of onKeyDown; nothing in this
     * class resets them, so once their sum passes 6 it stays past it.
     */
    private int leftKeyCount = 0;
    private int rightKeyCount = 0;

    /**
     * Optional promotion styling; when non-null, onEvent recolors the tiles and may replace their
     * index tags with click strings, and initView passes true as the second argument of
     * requestMemberInfoWithLoading.
     */
    private VipPageConfig promotion;

    public PaymentFragment() {
    }

    /**
     * Alpha given to each promoted tile in onEvent; the focus listener only changes selection and
     * scale, so this alpha is kept while focused too.
     */
    private final float unfocusedAlpha = 0.4f;

    /**
     * Tag of a tile clicked while logged out, either an Integer index or a promotion String;
     * handleSelection consumes it and sets it back to null.
     */
    private Object pendingTag;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(AppResources.Layout.main_raltefen_payment, container, false);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Both observers are removed together by removeObserver(this) in onDestroyView, so this
        // registration lasts only as long as the view.
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_USER_VIP_UPDATE");

        View customer_service = findView(AppResources.Id.customer_service);
        customer_service.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setPivotX(0);// 放大缩小中心
                // With the pivot at the left edge and vertical middle, the 1.2 scale grows
                // rightward and equally up and down; a view 80 px high gets pivotY 40.
                v.setPivotY(v.getHeight() / 2);

                if (hasFocus) {
                    v.animate().scaleX(1.2f).scaleY(1.2f).start();
                } else {
                    v.animate().scaleX(1).scaleY(1).start();
                }
            }
        });
        customer_service.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                // A pointer entering the view gives it focus, so mouse hover and D-pad focus
                // trigger the same zoom; returning true consumes every hover event.
                if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                    v.requestFocus();
                } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                    v.clearFocus();
                }

                return true;
            }
        });
        customer_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RalteFenNavigator.showCustomerServiceDialog(getContext());
            }
        });

        PaymentChannelManager.getInstance().getPaymentChannel().init();

        PaymentChannelManager.getInstance().getPaymentChannel().init();

        // Draws once with whatever product list is already cached, before the network request
        // returns; onEvent still fills tiles only when the list holds at least three products.
        List<Product> products = ProductManager.getInstance().getProducts();
        if (products != null && products.size() >= 0) {
            refreshData();
        }

        // The callback stores the fresh list in the payment channel and redraws; the boolean
        // argument tells the request whether a promotion is configured.
        requestMemberInfoWithLoading(new HttpClient.ResponseCallback<ProductListResponse>() {

            @Override
            public void onResponse(HttpRequest request, HttpResponse response, ProductListResponse result) {
                List<Product> list = result.getProducts();

                PaymentChannelManager.getInstance().getPaymentChannel().setProducts(list);

                refreshData();
            }
        }, promotion != null);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws on every resume, for example when returning from another activity, then asks the
        // host activity to refresh as well.
        refreshData();

        ((BaseActivityTV) getActivity()).refreshData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Balances the two addObserver calls in initView so notifications stop once the view is
        // destroyed.
        NotificationCenter.getInstance().removeObserver(this);
    }

    /**
     * Not an override; the caller forwards keys here, and true means the key was consumed while
     * false lets the caller handle it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unknown key codes are swallowed without any action.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            ((RalteFenMainActivity) getActivity()).focusProfile();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && ((RalteFenMainActivity) getActivity()).isProfileFocused()) {
            if (((RalteFenMainActivity) getActivity()).isVipMode()) {
                ((RalteFenMainActivity) getActivity()).focusRecommend();
            } else {
                ((RalteFenMainActivity) getActivity()).moveMenuDown();
            }
            return true;
        } else if (!((RalteFenMainActivity) getActivity()).isProfileFocused()) {
            // Counts left/right presses; past a threshold the device id is refreshed
            if (leftKeyCount + rightKeyCount > 6) {
                ((RalteFenMainActivity) getActivity()).refreshDeviceId();
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                leftKeyCount++;
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                rightKeyCount++;
                return true;
            }
        }

        // Any key not matched above, including every key pressed while the profile is focused
        // other than left and down, is left for the caller.
        return false;
    }

    /**
     * Refreshes the host's VIP label, then the membership text, then the three product tiles and,
     * when a promotion is set, their styling.
     */
    @Override
    protected void onEvent(BaseFragment fragment) {
        ((RalteFenMainActivity) getActivity()).refreshVipLabel();

        TextView vip_date = (TextView) findView(AppResources.Id.vip_date);
        TextView vip_desc = (TextView) findView(AppResources.Id.vip_desc);
        TextView desc = (TextView) findView(AppResources.Id.desc);
        String dateStr = null;
        // Three cases: a VIP account from UserManager, else a locally recorded paid membership,
        // else the description text instead of a date.
        if (UserManager.getInstance().isVip()) {
            vip_date.setVisibility(View.VISIBLE);
            vip_desc.setVisibility(View.GONE);
            // Formats the VIP failure time as a year-month-day date; dateStr stays null unless one
            // of the two member branches runs.
            dateStr = DateFormat.format("yyyy\u5E74MM\u6708dd\u65E5", UserManager.getInstance().getUserVip().getFailureTime().getTime()).toString();

            vip_date.setText("你的会员到期日: " + dateStr);
        } else if (PaymemberUtils.isMemberActive()) {
            vip_date.setVisibility(View.VISIBLE);
            vip_desc.setVisibility(View.GONE);
            // The deadline comes from SettingsStore in milliseconds, with 0 when the key has never
            // been stored.
            dateStr = DateFormat.format("yyyy\u5E74MM\u6708dd\u65E5", SettingsStore.getInstance().getLong("KEYSC_L_PAYMEMBER_DEADLINE", 0L)).toString();

            vip_date.setText("你的会员到期日: " + dateStr);
        } else {
            vip_date.setVisibility(View.GONE);
            vip_desc.setVisibility(View.VISIBLE);
        }

        List<Product> products = ProductManager.getInstance().getProducts();
        // three products (year, half year, month) are shown below
        if (products != null && products.size() >= 3) {

            String currencyFlag;

            // The currency symbol depends only on whether the payment channel is overseas.
            if (PaymentChannelManager.getInstance().isOverseas()) {
                currencyFlag = "$";
            } else {
                currencyFlag = "¥";
            }

            View v = findView(AppResources.Id.one_year_layout);
            // Tags 0, 1 and 2 match list positions used by purchase; they are reset on every call,
            // so a promotion String tag set by an earlier call is overwritten before the promotion
            // is checked again.
            v.setTag(0);
            Product product = products.get(0);
            String name = "年";
            // The unit label stays the fixed period word unless the channel asks to show the
            // product's own name.
            if (PaymentChannelManager.getInstance().isShowProductName()) {
                name = product.getName();
            }
            TextView priceView = (TextView) v.findViewById(AppResources.Id.one_year);
            // For example, with a domestic channel and names hidden, the first tile reads the yuan
            // sign, the formatted price, a slash and the year word.
            priceView.setText(currencyFlag + PriceFormatter.format(product.getPrice()) + "/" + name);

            TextView remarkView = (TextView) v.findViewById(AppResources.Id.one_year_remark);
            // The remark is hidden on each redraw, so a tile whose limit price has ended loses its
            // remark too.
            remarkView.setVisibility(View.GONE);

            // With a limit price the main text shows the reduced price and the remark shows the
            // original price struck through; OR-ing the flag keeps the remark's other paint flags.
            if (PaymentChannelManager.getInstance().getPaymentChannel().isLimitPrice(product)) {
                remarkView.setVisibility(View.VISIBLE);

                priceView.setText(currencyFlag + PriceFormatter.format(product.getLimitPrice()) + "/" + name);
                remarkView.setText("原价" + currencyFlag + PriceFormatter.format(product.getPrice()));
                remarkView.setPaintFlags(remarkView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            v = findView(AppResources.Id.six_month_layout);
            v.setTag(1);
            // Same layout as the first tile, for list position 1.
            product = products.get(1);
            name = "半年";
            if (PaymentChannelManager.getInstance().isShowProductName()) {
                name = product.getName();
            }
            priceView = (TextView) v.findViewById(AppResources.Id.six_month);
            priceView.setText(currencyFlag + PriceFormatter.format(product.getPrice()) + "/" + name);

            remarkView = (TextView) v.findViewById(AppResources.Id.six_month_remark);
            remarkView.setVisibility(View.GONE);

            if (PaymentChannelManager.getInstance().getPaymentChannel().isLimitPrice(product)) {
                remarkView.setVisibility(View.VISIBLE);

                priceView.setText(currencyFlag + PriceFormatter.format(product.getLimitPrice()) + "/" + name);
                remarkView.setText("原价" + currencyFlag + PriceFormatter.format(product.getPrice()));
                remarkView.setPaintFlags(remarkView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            v = findView(AppResources.Id.one_month_layout);
            v.setTag(2);
            // Same layout again, for list position 2.
            product = products.get(2);
            name = "月";
            if (PaymentChannelManager.getInstance().isShowProductName()) {
                name = product.getName();
            }
            priceView = (TextView) v.findViewById(AppResources.Id.one_month);
            priceView.setText(currencyFlag + PriceFormatter.format(product.getPrice()) + "/" + name);

            remarkView = (TextView) v.findViewById(AppResources.Id.one_month_remark);
            remarkView.setVisibility(View.GONE);

            if (PaymentChannelManager.getInstance().getPaymentChannel().isLimitPrice(product)) {
                remarkView.setVisibility(View.VISIBLE);

                priceView.setText(currencyFlag + PriceFormatter.format(product.getLimitPrice()) + "/" + name);
                remarkView.setText("原价" + currencyFlag + PriceFormatter.format(product.getPrice()));
                remarkView.setPaintFlags(remarkView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // One listener serves all three tiles and reads the tag at click time, so promotion
            // tags assigned further down take effect.
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    // Only Integer tags log an event, each index with its own event id; promotion
                    // String tags log nothing here.
                    if (tag instanceof Integer) {
                        int idx = (Integer) tag;
                        if (idx == 0) {
                            EventTracker.logEvent("3__1000_4");
                        } else if (idx == 1) {
                            EventTracker.logEvent("3__1000_5");
                        } else if (idx == 2) {
                            EventTracker.logEvent("3__1000_6");
                        }
                    }

                    // When logged out, the tag is kept, the login screen is opened and the click
                    // stops; onNotification replays it after login.
                    if (!UserManager.getInstance().isLoggedIn()) {
                        pendingTag = tag;
                        RalteFenNavigator.startWeChatLoginDefault(getHostActivity());
                        return;
                    }

                    handleSelection(tag);
                }
            };

            View.OnHoverListener hover = new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                        v.requestFocus();
                    } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                        v.clearFocus();
                    }

                    return true;
                }
            };

            // Focus marks the tile selected and zooms it to 1.2 in 50 ms from its left edge;
            // losing focus undoes both at the default animation duration.
            View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    v.setPivotX(0);// 放大缩小中心
                    v.setPivotY(v.getHeight() / 2);

                    if (hasFocus) {
                        v.setSelected(true);
                        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(50).start();
                    } else {
                        v.setSelected(false);
                        v.animate().scaleX(1).scaleY(1).start();
                    }
                }
            };

            View product_one_year = findView(AppResources.Id.one_year_layout);
            View product_six_month = findView(AppResources.Id.six_month_layout);
            View product_one_month = findView(AppResources.Id.one_month_layout);

            product_one_year.setOnClickListener(click);
            product_six_month.setOnClickListener(click);
            product_one_month.setOnClickListener(click);

            product_one_year.setOnHoverListener(hover);
            product_six_month.setOnHoverListener(hover);
            product_one_month.setOnHoverListener(hover);

            product_one_year.setOnFocusChangeListener(focus);
            product_six_month.setOnFocusChangeListener(focus);
            product_one_month.setOnFocusChangeListener(focus);

            // Promotion styling runs after the normal tile setup, so its colors, tags and remark
            // texts override what was set above.
            if (promotion != null) {
                // Repeats the date-versus-description choice, since dateStr is non-empty only when
                // a member branch set it.
                if (!TextUtils.isEmpty(dateStr)) {
                    vip_date.setVisibility(View.VISIBLE);
                    vip_desc.setVisibility(View.GONE);
                } else {
                    vip_date.setVisibility(View.GONE);
                    vip_desc.setVisibility(View.VISIBLE);
                }

                // getDimension returns pixels, truncated here to an int corner radius.
                int radius = (int) getResources().getDimension(AppResources.DimenRes._25dp);

                // Each tile gets its own drawable so the three can carry different colors.
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(ViewUtils.parseColor(promotion.getColor12()));
                gd.setCornerRadius(radius);
                product_one_year.setBackgroundDrawable(gd);
                product_one_year.setAlpha(unfocusedAlpha);

                // A non-empty click string replaces the index tag, sending that tile's click to
                // SchemeRouter instead of purchase; an empty one keeps the index.
                if (!TextUtils.isEmpty(promotion.getClick12())) {
                    product_one_year.setTag(promotion.getClick12());
                }

                gd = new GradientDrawable();
                gd.setColor(ViewUtils.parseColor(promotion.getColor6()));
                gd.setCornerRadius(radius);
                product_six_month.setBackgroundDrawable(gd);
                product_six_month.setAlpha(unfocusedAlpha);

                if (!TextUtils.isEmpty(promotion.getClick6())) {
                    product_six_month.setTag(promotion.getClick6());
                }

                gd = new GradientDrawable();
                gd.setColor(ViewUtils.parseColor(promotion.getColor1()));
                gd.setCornerRadius(radius);
                product_one_month.setBackgroundDrawable(gd);
                product_one_month.setAlpha(unfocusedAlpha);

                if (!TextUtils.isEmpty(promotion.getClick1())) {
                    product_one_month.setTag(promotion.getClick1());
                }

                // All three price texts share one price color and all three remarks share one text
                // color from the promotion.
                TextView textView = (TextView) product_one_year.findViewById(AppResources.Id.one_year);
                textView.setTextColor(ViewUtils.parseColor(promotion.getColorPrice()));
                textView = (TextView) product_six_month.findViewById(AppResources.Id.six_month);
                textView.setTextColor(ViewUtils.parseColor(promotion.getColorPrice()));
                textView = (TextView) product_one_month.findViewById(AppResources.Id.one_month);
                textView.setTextColor(ViewUtils.parseColor(promotion.getColorPrice()));

                textView = (TextView) product_one_year.findViewById(AppResources.Id.one_year_remark);
                textView.setTextColor(ViewUtils.parseColor(promotion.getColorText()));
                textView = (TextView) product_six_month.findViewById(AppResources.Id.six_month_remark);
                textView.setTextColor(ViewUtils.parseColor(promotion.getColorText()));
                textView = (TextView) product_one_month.findViewById(AppResources.Id.one_month_remark);
                textView.setTextColor(ViewUtils.parseColor(promotion.getColorText()));

                // Promotion descriptions replace any original-price remark text set above, and the
                // remarks are then shown on every tile whether or not a limit price applies.
                remarkView = (TextView) product_one_year.findViewById(AppResources.Id.one_year_remark);
                remarkView.setText(promotion.getDescText12());
                remarkView = (TextView) product_six_month.findViewById(AppResources.Id.six_month_remark);
                remarkView.setText(promotion.getDescText6());
                remarkView = (TextView) product_one_month.findViewById(AppResources.Id.one_month_remark);
                remarkView.setText(promotion.getDescText1());

                remarkView = (TextView) product_one_year.findViewById(AppResources.Id.one_year_remark);
                remarkView.setVisibility(View.VISIBLE);
                remarkView = (TextView) product_six_month.findViewById(AppResources.Id.six_month_remark);
                remarkView.setVisibility(View.VISIBLE);
                remarkView = (TextView) product_one_month.findViewById(AppResources.Id.one_month_remark);
                remarkView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Integer tags start a purchase, String tags are routed as a scheme, and any other value,
     * including null, does nothing.
     */
    private void handleSelection(Object tag) {
        if (tag instanceof Integer) {
            purchase((Integer) tag);
        } else if (tag instanceof String) {
            // When the router does not handle the string, a dialog asking the user to upgrade is
            // shown, with 3000 passed to showDialog.
            if (!SchemeRouter.route((BaseActivityTV) getActivity(), (String) tag, null)) {
                View dialogView = View.inflate(getActivity(), AppResources.Layout.dialog_activity_toast, null);
                TextView toastText = (TextView) dialogView.findViewById(AppResources.Id.content);
                toastText.setText("当前版本不支持, 请升级到最新版本");
                ViewUtils.showDialog(getHostActivity(), dialogView, 3000);
            }
        }

        // Cleared on every path, so a later login notification with no new pending click does
        // nothing.
        pendingTag = null;
    }

    private void purchase(int index) {
        // Re-reads the product list at call time; with three products, index 3 fails the bounds
        // check and returns silently.
        List<Product> list = ProductManager.getInstance().getProducts();

        if (list == null || index < 0 || index >= list.size()) {
            return;
        }

        Product product = list.get(index);
        if (product != null) {
            // The loading indicator is hidden before the payment channel takes over.
            hideLoading();
            // The product id is narrowed to int and boxed for the channel's pay call.
            Integer productId = (int) product.getId();
            PaymentChannelManager.getInstance().getPaymentChannel().pay((BaseActivity) getActivity(), productId, product);
        }
    }

    @Override
    public void onNotification(String action, Object param) {
        if ("NOTIFICATION_LOGIN".equals(action)) {
            // Both notifications defer their work through BackgroundTask.post rather than running
            // it inside the notification call.
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    // Replays the click kept in pendingTag; if nothing was pending,
                    // handleSelection receives null and only resets it.
                    handleSelection(pendingTag);
                }
            });
        } else if ("NOTIFICATION_USER_VIP_UPDATE".equals(action)) {
            BackgroundTask.post(new Runnable() {
                @Override
                public void run() {
                    // A membership change redraws so the expiry date and the tiles reflect the new
                    // state.
                    refreshData();
                }
            });
        }
    }

}
