/*
 * A product with its category, price and optional limited-time price. programId is boxed, so it
 * can be null for a plan that is not one program. The CATEGORY_ID constants give fixed category
 * ids.
 */
package com.talrizo.core.bean;

import java.math.BigDecimal;

/**
 * A product on sale: a membership plan of a category, or a single program when programId is set.
 * limitPrice is the price for a limited time, when there is one.
 */
public class Product extends BaseBean {

    public static final long CATEGORY_ID_TV_MEMBER = 1;
    public static final long CATEGORY_ID_JSDX_TV_MEMBER = 2;
    public static final long CATEGORY_ID_QIANXUN_TV_MEMBER = 3;

    private long id;
    private long categoryId;
    /**
     * Null when the product is not a single program.
     */
    private Integer programId;
    private String name;
    /**
     * BigDecimal keeps prices exact, unlike a double.
     */
    private BigDecimal price;
    /**
     * May be null when there is no limited-time price.
     */
    private BigDecimal limitPrice;
    private int months;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getProgramId() {
        return programId;
    }

    public void setProgramId(Integer programId) {
        this.programId = programId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(BigDecimal limitPrice) {
        this.limitPrice = limitPrice;
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }
}
