/*
 * Holds the list of the user's programs from a server answer, on top of the result fields that
 * ResultUtils gives; the list is null until set.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.UserProgram;
import java.util.List;

/**
 * The user's programs.
 */
public class UserProgramsResponse extends ResultUtils {

    private List<UserProgram> userPrograms;

    public List<UserProgram> getUserPrograms() {
        return userPrograms;
    }

    public void setUserPrograms(List<UserProgram> userPrograms) {
        this.userPrograms = userPrograms;
    }
}
