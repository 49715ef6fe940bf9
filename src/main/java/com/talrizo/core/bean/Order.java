/*
 * An order of one product with its pay channel and paid flag, as plain serializable fields.
 */
package com.talrizo.core.bean;

/**
 * An order of a product.
 */
public class Order extends BaseBean {

    private long id;
    private long productId;
    /**
     * An int code; no channel values are defined in this type.
     */
    private int payChannel;
    /**
     * False until set.
     */
    private boolean paid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public int getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(int payChannel) {
        this.payChannel = payChannel;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}
