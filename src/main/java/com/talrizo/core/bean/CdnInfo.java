/*
 * Pairs a content network's display name with its host, as a plain serializable bean with no
 * checks.
 */
package com.talrizo.core.bean;

/**
 * A content network that videos can be played from.
 */
public class CdnInfo extends BaseBean {

    private String name;
    private String host;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
