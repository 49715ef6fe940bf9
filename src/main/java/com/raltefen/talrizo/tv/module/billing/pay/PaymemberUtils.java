/*
 * Membership helpers. reportPayment joins the device model, brand, manufacturer and OS release
 * into one labelled string and passes it, with the payment details, to PurchaseManager.
 * isMemberActive compares a stored deadline with the current time.
 */
package com.raltefen.talrizo.tv.module.billing.pay;

import android.content.Context;

import com.talrizo.core.manager.SettingsStore;
import com.talrizo.core.business.purchase.PurchaseManager;

/**
 * 此类用于会员相关的一些辅助方法
 */
public class PaymemberUtils {

    /**
     * 上报支付信息, 并附带设备的型号、系统定制商、硬件制造商和系统版本
     */
    public static void reportPayment(Context context, long productId, int payChannel, String transactionId, String tradeState, int subscriptionCount) {
        // 系统信息
        StringBuilder sb = new StringBuilder();

        //型号,如:H60-L01
        String model = android.os.Build.MODEL;
        sb.append("型号:");
        sb.append(model);
        //获取操作系统定制商,如:HUAWEI
        String brand = android.os.Build.BRAND;

        sb.append(" 系统定制商:");
        sb.append(brand);

        String maker = android.os.Build.MANUFACTURER;

        sb.append(" 硬件制造商:");
        sb.append(maker);
        //系统版本号,5.1
        String version = android.os.Build.VERSION.RELEASE+"";

        sb.append(" 系统版本:");
        sb.append(version);

        // The string reads 型号:model 系统定制商:brand 硬件制造商:maker 系统版本:version, with one space before
        // each label after the first.
        String phoneSystem = sb.toString();

        PurchaseManager.getInstance();
        PurchaseManager.reportPayment(context, productId, payChannel, transactionId, tradeState, subscriptionCount, phoneSystem);
    }

    public static boolean isMemberActive() {
        // The deadline is stored in epoch milliseconds. If the key is absent, the default of 0
        // makes this false, and the result turns false exactly at the deadline.
        return SettingsStore.getInstance().getLong("KEYSC_L_PAYMEMBER_DEADLINE", 0L) > System.currentTimeMillis();
    }
}
