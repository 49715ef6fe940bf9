/*
 * A named category and the ids of its programs. programIds has no default, so it is null until
 * set.
 */
package com.talrizo.core.bean;

import java.util.List;

/**
 * A category of programs.
 */
public class ProgramCategory extends BaseBean {

    private int id;
    private String name;
    /**
     * Ints, matching Program's int id.
     */
    private List<Integer> programIds;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Integer> getProgramIds() {
        return programIds;
    }

    public void setProgramIds(List<Integer> programIds) {
        this.programIds = programIds;
    }
}
