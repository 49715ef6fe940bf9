/*
 * Wraps the adverts of one position in a server answer; the advers list stays null until set.
 */
package com.talrizo.core.bean.response;

import com.talrizo.core.bean.Advert;
import java.util.List;

/**
 * The adverts of a position.
 */
public class AdvertResult extends ResultUtils {

    private List<Advert> advers;

    public List<Advert> getAdvers() {
        return advers;
    }

    public void setAdvers(List<Advert> advers) {
        this.advers = advers;
    }
}
