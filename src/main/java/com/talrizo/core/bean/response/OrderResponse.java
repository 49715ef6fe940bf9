/*
 * Wraps one Order in a server answer under the name deviceOrder; it stays null until set.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.Order;

/**
 * An order made on the device.
 */
public class OrderResponse extends ResultUtils {

    private Order deviceOrder;

    public Order getDeviceOrder() {
        return deviceOrder;
    }

    public void setDeviceOrder(Order deviceOrder) {
        this.deviceOrder = deviceOrder;
    }
}
