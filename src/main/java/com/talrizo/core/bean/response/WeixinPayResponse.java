/*
 * Carries the PayInfo of a WeChat order payment from a server answer, kept in the field paynfo and
 * reached through getters of that same name.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.PayInfo;

/**
 * A WeChat payment of an order.
 */
public class WeixinPayResponse extends ResultUtils {

    private PayInfo paynfo;

    public PayInfo getPaynfo() {
        return paynfo;
    }

    public void setPaynfo(PayInfo paynfo) {
        this.paynfo = paynfo;
    }
}
