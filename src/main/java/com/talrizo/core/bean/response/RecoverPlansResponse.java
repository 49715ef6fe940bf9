/*
 * The plans arrive as one string rather than typed objects, so the caller must parse it before
 * use.
 */
package com.talrizo.core.bean.response;

/**
 * The user's plans as the server keeps them, as a JSON list of plan records.
 */
public class RecoverPlansResponse extends ResultUtils {

    private String program;

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }
}
