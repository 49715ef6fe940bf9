/*
 * Wraps a single Program in a server answer; it stays null until the answer sets it.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.Program;

/**
 * One program.
 */
public class ProgramDetailResponse extends ResultUtils {

    private Program program;

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }
}
