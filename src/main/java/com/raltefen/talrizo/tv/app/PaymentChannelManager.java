/*
 * Picks one payment implementation per process from the app's channel string and keeps it for as
 * long as the singleton lives. The private constructor runs once from getInstance. It maps the
 * channel id to a class name, loads and instantiates that class reflectively, and uses
 * FakePaymentChannel when loading fails or the result is not a PaymentChannel. The is...Channel
 * predicates compare the same cached channel id against fixed strings. They re-read it from
 * AppManager while it is null or empty, so they still work if the channel was unknown at
 * construction.
 */
package com.raltefen.talrizo.tv.app;

import android.text.TextUtils;

import dalvik.system.PathClassLoader;

public class PaymentChannelManager {

    /**
     * Set once in the constructor and never reassigned, so every caller of getPaymentChannel
     * shares one instance; the fallback means it is never null.
     */
    private PaymentChannel paymentChannel;

    private static PaymentChannelManager instance = null;

    /**
     * Synchronized so that two threads arriving first at the same time cannot both run the
     * constructor and choose a channel twice.
     */
    public static synchronized PaymentChannelManager getInstance(){
        if(instance==null) instance = new PaymentChannelManager();
        return instance;
    }

    /**
     * May be null if AppManager has no channel yet; the predicates below handle that by reading it
     * again.
     */
    private String channelId=null;
    private PaymentChannelManager(){
        channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
        String paymentChannelClass=null;
        // The literal comes first in each comparison, so a null channelId matches no branch and
        // reaches the QR fallback instead of throwing. For example "tv_sd_mi_light" maps to
        // MiPaymentChannel, while an unlisted id such as "abc" maps to CommonQrPaymentChannel.
        if("tv_sd_leshi".equals(channelId)){
            paymentChannelClass = "com.raltefen.talrizo.tv.app.LetvPaymentChannel";
        }
        else if("tv_sd_mi".equals(channelId) || "tv_sd_mi_light".equals(channelId)){
            paymentChannelClass = "com.raltefen.talrizo.tv.app.MiPaymentChannel";
        }
        else if("tv_sd_qianxun".equals(channelId)){
            paymentChannelClass = "com.raltefen.talrizo.tv.app.QianxunPaymentChannel";
        }
        else if("tv_sd_domy".equals(channelId)){
            paymentChannelClass = "com.raltefen.talrizo.tv.app.DomyPaymentChannel";
        }
        else if ("tv_sd_kukai".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.CoocaaPaymentChannel";
        }
        else if ("tv_sd_haixin".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.HisensePaymentChannel";
        }
        else if ("tv_sd_dangbei".equals(channelId) || "DB_baofeng_pay".equals(channelId) || "DB_sony_pay".equals(channelId) || "DB_konka_pay".equals(channelId) || "DB_coocaa_pay".equals(channelId) || "DB_pptv".equals(channelId) || "DB_mangguo".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.DangbeiPaymentChannel";
        }
        else if("tv_sd_dangbei2".equals(channelId)){
            paymentChannelClass = "com.raltefen.talrizo.tv.app.Dangbei2PaymentChannel";
        }
        else if ("tv_sd_tvhuan".equals(channelId)) {
        	paymentChannelClass = "com.raltefen.talrizo.tv.app.HuanPaymentChannel";
        }
        else if ("tv_sd_shafa".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.ShafaPaymentChannel";
        }
        else if ("tv_sd_konka".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.KonkaPaymentChannel";
        }
        else if ("tv_sd_wskj".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.WsPaymentChannel";
        }
        else if ("tv_sd_jsdx".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.YuemePaymentChannel";
        }
        else if ("tv_sd_lenovo".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.LenovoPaymentChannel";
        }
        else if ("tv_sd_bestv".equals(channelId)) {
            paymentChannelClass = "com.raltefen.talrizo.tv.app.BestvPaymentChannel";
        }else if("tv_sd_fun".equals(channelId)){
        	paymentChannelClass = "com.raltefen.talrizo.tv.app.FunPaymentChannel";
        }else if("tv_sd_jimi".equals(channelId)){
        	paymentChannelClass = "com.raltefen.talrizo.tv.app.JimiPaymentChannel";
        }
        else{
            paymentChannelClass = "com.raltefen.talrizo.tv.app.CommonQrPaymentChannel";
        }

        // Load the channel implementation by name; fall back to a fake channel if unavailable
        Object object=null;
        try {
            // The loader's parent is this class's own loader, and class-loader delegation asks the
            // parent first, so the named class is resolved from the app's own classes when
            // present.
            PathClassLoader loader = new PathClassLoader("com.raltefen.talrizo.tv" ,getClass().getClassLoader());
            // Only the three checked exceptions below are caught, and in each of them object stays
            // null.
            object = loader.loadClass(paymentChannelClass).newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // instanceof is false for null, so a missing class and a class of the wrong type both end
        // in the fake channel.
        if(object instanceof PaymentChannel) this.paymentChannel = (PaymentChannel) object;
        else paymentChannel = new FakePaymentChannel();
    }

    public PaymentChannel getPaymentChannel() {
        return paymentChannel;
    }

    public boolean isJsdxChannel(){
        // As in every predicate here, TextUtils.isEmpty treats null and "" alike, so a missing id
        // is fetched again on each call and cached once non-empty; the already chosen
        // paymentChannel is not recomputed.
        if(TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
        return "tv_sd_jsdx".equals(channelId);
    }

    public boolean isQianxunChannel(){
        if(TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
        return "tv_sd_qianxun".equals(channelId);
    }
    
    public boolean isTvHuanChannel(){
    	if(TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
    	return "tv_sd_tvhuan".equals(channelId);
    }
    
    public boolean isHaixinChannel() {
    	if(TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
    	return "tv_sd_haixin".equals(channelId);
    }

    public boolean isDangbeiChannel() {
        if(TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
        return "tv_sd_dangbei".equals(channelId) || "DB_baofeng_pay".equals(channelId) || "DB_sony_pay".equals(channelId) || "DB_konka_pay".equals(channelId) || "DB_coocaa_pay".equals(channelId) || "DB_pptv".equals(channelId) || "DB_mangguo".equals(channelId);
    }

    public boolean isDangbei2Channel() {
        if(TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
        return "tv_sd_dangbei2".equals(channelId);
    }

    /**
     * Always true, whichever channel was chosen and even when the fake fallback is in use.
     */
    public boolean isPaymentSupported(){
        return true;
    }

    public boolean isWskjChannel() {
        if (TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
        return "tv_sd_wskj".equals(channelId);
    }
    
    public boolean isJimiChannel(){
    	if (TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
    	return "tv_sd_jimi".equals(channelId);
    }
    
    public boolean isLeshiChannel(){
        if (TextUtils.isEmpty(channelId)) channelId = com.talrizo.core.app.AppManager.getInstance().getChannel();
        return "tv_sd_leshi".equals(channelId);
    }

    /** Prices in dollars; none of the channels above sells abroad. */
    public boolean isOverseas() {
        return false;
    }

    /** Whether plan cards show the product's own name instead of its length; the channels above show the length. */
    public boolean isShowProductName() {
        return false;
    }

    /** Whether free programs must be bought too, as in a store's review build; not on the channels above. */
    public boolean isFreeDisabled() {
        // Tied to isReviewChannel, so the two always agree.
        return isReviewChannel();
    }

    /** Whether this build is one that a store reviews; none of the channels above is. */
    public boolean isReviewChannel() {
        return false;
    }
}
