/*
 * Gives every server answer a status string and a message, and decides success only by comparing
 * status with STATUS_SUCCESS. The static helpers accept null, so a missing answer counts as
 * neither a success nor an invalid token.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.BaseBean;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Base of every answer of the server: a status ("1" for success) and a message.
 */
public class ResultUtils extends BaseBean {

    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_TOKEN_INVALID = "-100";

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JsonIgnore
    public boolean isSuccess() {
        // Calling equals on the constant means a null status yields false, not an exception.
        return STATUS_SUCCESS.equals(status);
    }

    public static boolean isSuccess(ResultUtils result) {
        return result != null && result.isSuccess();
    }

    /** True when the server refused the session's token. */
    public static boolean isTokenInvalid(ResultUtils result) {
        return result != null && STATUS_TOKEN_INVALID.equals(result.status);
    }
}
