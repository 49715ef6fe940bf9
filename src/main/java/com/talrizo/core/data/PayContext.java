/*
 * Plain bean with a numeric kind of origin and an origin id. fromId is a boxed Long so it can be
 * null when there is no id, while fromType defaults to 0.
 */
package com.talrizo.core.data;

import com.talrizo.core.bean.BaseBean;

/**
 * Where a purchase or a play started from: the kind of place and its id.
 */
public class PayContext extends BaseBean {

    private int fromType;
    private Long fromId;

    public int getFromType() {
        return fromType;
    }

    public void setFromType(int fromType) {
        this.fromType = fromType;
    }

    public Long getFromId() {
        return fromId;
    }

    public void setFromId(Long fromId) {
        this.fromId = fromId;
    }
}
