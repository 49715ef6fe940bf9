/*
 * Wraps a single ProgramPlayStat in a server answer; programStat stays null until set, so check it
 * for null before reading.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.ProgramPlayStat;

/**
 * One program's counts.
 */
public class ProgramStatResponse extends ResultUtils {

    private ProgramPlayStat programStat;

    public ProgramPlayStat getProgramStat() {
        return programStat;
    }

    public void setProgramStat(ProgramPlayStat programStat) {
        this.programStat = programStat;
    }
}
