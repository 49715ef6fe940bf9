/*
 * Splits the program categories into one featured category, catEssence, and a list of the rest,
 * catsNormal. The two are set independently, so either may be null, and nothing here keeps the
 * featured one out of the list.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.ProgramCategory;
import java.util.List;

/**
 * The program categories: the featured one and the others.
 */
public class CategoryData extends ResultUtils {

    private ProgramCategory catEssence;
    private List<ProgramCategory> catsNormal;

    public ProgramCategory getCatEssence() {
        return catEssence;
    }

    public void setCatEssence(ProgramCategory catEssence) {
        this.catEssence = catEssence;
    }

    public List<ProgramCategory> getCatsNormal() {
        return catsNormal;
    }

    public void setCatsNormal(List<ProgramCategory> catsNormal) {
        this.catsNormal = catsNormal;
    }
}
