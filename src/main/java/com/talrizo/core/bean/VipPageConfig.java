/*
 * Carries the server's styling for the membership page as plain strings. There are two background
 * images, then one colour, one click value and one description per plan, told apart by the
 * suffixes 12, 6 and 1, plus shared price and text colours. No method parses or checks any value,
 * so colours and links pass on exactly as set, and every field stays null until set.
 */
package com.talrizo.core.bean;

/**
 * The look of the membership page: backgrounds, colours, texts and links of its three plans.
 */
public class VipPageConfig extends BaseBean {

    private String osygBgImg;
    private String pageBgImg;
    /**
     * The suffix on the color, click and descText fields ties each one to a plan; adding a plan
     * means adding one field of each kind with its own accessors.
     */
    private String color12;
    private String color6;
    private String color1;
    /**
     * The click fields are strings like the rest; no method here opens, parses or checks them.
     */
    private String click12;
    private String click6;
    private String click1;
    /**
     * colorPrice and colorText carry no plan suffix, so one value serves every plan.
     */
    private String colorPrice;
    private String colorText;
    private String descText12;
    private String descText6;
    private String descText1;

    public String getOsygBgImg() {
        return osygBgImg;
    }

    public void setOsygBgImg(String osygBgImg) {
        this.osygBgImg = osygBgImg;
    }

    public String getPageBgImg() {
        return pageBgImg;
    }

    public void setPageBgImg(String pageBgImg) {
        this.pageBgImg = pageBgImg;
    }

    public String getColor12() {
        return color12;
    }

    public void setColor12(String color12) {
        this.color12 = color12;
    }

    public String getColor6() {
        return color6;
    }

    public void setColor6(String color6) {
        this.color6 = color6;
    }

    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getClick12() {
        return click12;
    }

    public void setClick12(String click12) {
        this.click12 = click12;
    }

    public String getClick6() {
        return click6;
    }

    public void setClick6(String click6) {
        this.click6 = click6;
    }

    public String getClick1() {
        return click1;
    }

    public void setClick1(String click1) {
        this.click1 = click1;
    }

    public String getColorPrice() {
        return colorPrice;
    }

    public void setColorPrice(String colorPrice) {
        this.colorPrice = colorPrice;
    }

    public String getColorText() {
        return colorText;
    }

    public void setColorText(String colorText) {
        this.colorText = colorText;
    }

    public String getDescText12() {
        return descText12;
    }

    public void setDescText12(String descText12) {
        this.descText12 = descText12;
    }

    public String getDescText6() {
        return descText6;
    }

    public void setDescText6(String descText6) {
        this.descText6 = descText6;
    }

    public String getDescText1() {
        return descText1;
    }

    public void setDescText1(String descText1) {
        this.descText1 = descText1;
    }
}
