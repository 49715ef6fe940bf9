/*
 * Carries the QR code that a payment screen shows for scanning.
 */
package com.talrizo.core.bean;

/**
 * What a WeChat payment shows: the QR code to scan.
 */
public class PayInfo extends BaseBean {

    private String qrCode;

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }
}
