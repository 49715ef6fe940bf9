/*
 * Carries one payUrl string on top of the status and message of ResultUtils; it stays null until
 * set.
 */
package com.talrizo.core.bean.response;

/**
 * The Alipay page that shows an order's payment code.
 */
public class AlipayResponse extends ResultUtils {

    private String payUrl;

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }
}
