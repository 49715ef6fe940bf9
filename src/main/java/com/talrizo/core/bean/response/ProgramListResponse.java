/*
 * Wraps a list of programs in a server answer; programs stays null until set, so check isSuccess
 * before reading it.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.Program;
import java.util.List;

/**
 * A list of programs.
 */
public class ProgramListResponse extends ResultUtils {

    private List<Program> programs;

    public List<Program> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> programs) {
        this.programs = programs;
    }
}
