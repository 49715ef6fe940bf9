/*
 * Holds one list of body measurements and serves views derived from it: unfiltered groupings by
 * day, week and month, per-measure groupings by day, week, month and year that keep only entries
 * with a positive value, the entries carrying a photo, and a hint record. Each view is built by
 * MeasureGrouper on first request and cached in its own field, with null meaning not yet built.
 * The static setBms and addBms are the paths that change the list: each nulls every cache, sorts
 * the list, rebuilds most caches at once and recomputes the hint. A change made any other way,
 * such as through the list returned by getBms, leaves the cached views and the hint describing the
 * old contents.
 */
package com.talrizo.core.bodymeasure;

import com.talrizo.core.bean.BaseBean;
import com.talrizo.core.bean.bodymeasure.BodyMeasurement;
import com.talrizo.core.bean.bodymeasure.MeasureGroup;
import com.talrizo.core.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Only the list and the synced flag are exposed to Jackson through getters; every derived field
 * and getter carries JsonIgnore, so serialized output holds the raw measurements and the flag, not
 * the cached groupings.
 */
public class BodyMeasureHistory extends BaseBean {



    /**
     * This list object is created once and never replaced; setBms and clear change its contents in
     * place, so a reference obtained from getBms stays the live list.
     */
    private List<BodyMeasurement> bms = new ArrayList<BodyMeasurement>();
    /**
     * Package-visible; the static setBms sets it to true, while addBms and clear leave it as it
     * was.
     */
    boolean hasSynced;

    /**
     * Returns the internal list itself, so adding or removing through it skips reset, and the
     * caches and hint then no longer match the list.
     */
    public List<BodyMeasurement> getBms() {
        return bms;
    }

    public boolean isHasSynced() {
        return hasSynced;
    }

    public void setHasSynced(boolean hasSynced) {
        this.hasSynced = hasSynced;
    }

    /**
     * Copies the given entries into the existing list, and a null argument simply empties it. It
     * neither nulls the caches, sorts nor updates the hint; the static setBms wraps this call with
     * those steps.
     */
    @Deprecated
    public void setBms(List<BodyMeasurement> bms) {
        this.bms.clear();
        if(bms != null)this.bms.addAll(bms);
    }

    /**
     * Nulls every cached view so the next getter call rebuilds it from the current list; the list
     * itself, the hint and the synced flag are left alone.
     */
    private static final void reset(BodyMeasureHistory bmh){
        bmh.photosBms = null;

        bmh.groupByDay = null;
        bmh.groupByWeek = null;
        bmh.groupByMonth = null;

        bmh.weightGroupByDay = null;
        bmh.weightGroupByWeek = null;
        bmh.weightGroupByMonth = null;
        bmh.weightGroupByYear = null;

        bmh.bfrGroupByDay = null;
        bmh.bfrGroupByWeek = null;
        bmh.bfrGroupByMonth = null;
        bmh.bfrGroupByYear = null;

        bmh.bustGroupByDay = null;
        bmh.bustGroupByWeek = null;
        bmh.bustGroupByMonth = null;
        bmh.bustGroupByYear = null;

        bmh.waistGroupByDay = null;
        bmh.waistGroupByWeek = null;
        bmh.waistGroupByMonth = null;
        bmh.waistGroupByYear = null;
        bmh.hipsGroupByDay = null;
        bmh.hipsGroupByWeek = null;
        bmh.hipsGroupByMonth = null;
        bmh.hipsGroupByYear = null;

        bmh.thighGroupByDay = null;
        bmh.thighGroupByWeek = null;
        bmh.thighGroupByMonth = null;
        bmh.thighGroupByYear = null;
        bmh.shinGroupByDay = null;
        bmh.shinGroupByWeek = null;
        bmh.shinGroupByMonth = null;
        bmh.shinGroupByYear = null;

        bmh.upperArmGroupByDay = null;
        bmh.upperArmGroupByWeek = null;
        bmh.upperArmGroupByMonth = null;
        bmh.upperArmGroupByYear = null;
    }

    // Fills the lazily built caches up front.
    private static final void optimize(BodyMeasureHistory bmh){
        // Each getter builds its view from the list as it stands, so callers run this only after
        // the list has been sorted. The bfr groupings are not in this sequence and are built on
        // their first getter call.
        bmh.getAllPhotosBodyMeasurements();
        bmh.getGroupByDay();
        bmh.getGroupByWeek();
        bmh.getGroupByMonth();

        bmh.getWeightGroupByDay();
        bmh.getWeightGroupByWeek();
        bmh.getWeightGroupByMonth();
        bmh.getWeightGroupByYear();

        bmh.getBustGroupByDay();
        bmh.getBustGroupByWeek();
        bmh.getBustGroupByMonth();
        bmh.getBustGroupByYear();
        bmh.getWaistGroupByDay();
        bmh.getWaistGroupByWeek();
        bmh.getWaistGroupByMonth();
        bmh.getWaistGroupByYear();
        bmh.getHipsGroupByDay();
        bmh.getHipsGroupByWeek();
        bmh.getHipsGroupByMonth();
        bmh.getHipsGroupByYear();

        bmh.getThighGroupByDay();
        bmh.getThighGroupByWeek();
        bmh.getThighGroupByMonth();
        bmh.getThighGroupByYear();
        bmh.getShinGroupByDay();
        bmh.getShinGroupByWeek();
        bmh.getShinGroupByMonth();
        bmh.getShinGroupByYear();

        bmh.getUpperArmGroupByDay();
        bmh.getUpperArmGroupByWeek();
        bmh.getUpperArmGroupByMonth();
        bmh.getUpperArmGroupByYear();

    }

    /**
     * True only for a non-null measurement whose eight values (weight, bfr, waist, bust, hips,
     * thigh, shin, upper arm) are all above zero; updateHint uses it to stop scanning early.
     */
    private static final boolean isFull(BodyMeasurement measurement){
        return measurement!=null && measurement.getWeight()>0 && measurement.getBfr()>0 && measurement.getWaist()>0 && measurement.getBust()>0 && measurement.getHips()>0
                &&measurement.getThigh()>0 &&measurement.getShin()>0 && measurement.getUpperArm()>0;
    }

    // The hint takes, for each measure, the first positive value found in the list.
    private static final void updateHint(BodyMeasureHistory bmh) {
        // A fresh object replaces the old hint, so a hint reference handed out earlier keeps its
        // old values. A field counts as unfilled while it reads zero, and because the list is
        // sorted first, "first positive" follows that sort order.
        bmh.hint = new BodyMeasurement();
        for(BodyMeasurement measurement : bmh.bms) {
            // Example: for entries A (weight 70, waist 0) then B (weight 71, waist 80), the hint
            // gets weight 70 from A and waist 80 from B, since A had no positive waist.
            if(bmh.hint.getWeight()==0 && measurement.getWeight()>0)bmh.hint.setWeight(measurement.getWeight());
            if(bmh.hint.getBfr()==0 && measurement.getBfr()>0)bmh.hint.setBfr(measurement.getBfr());
            if(bmh.hint.getWaist()==0 && measurement.getWaist()>0)bmh.hint.setWaist(measurement.getWaist());
            if(bmh.hint.getBust()==0 && measurement.getBust()>0)bmh.hint.setBust(measurement.getBust());
            if(bmh.hint.getHips()==0 && measurement.getHips()>0)bmh.hint.setHips(measurement.getHips());

            if(bmh.hint.getThigh()==0 && measurement.getThigh()>0)bmh.hint.setThigh(measurement.getThigh());
            if(bmh.hint.getShin()==0 && measurement.getShin()>0)bmh.hint.setShin(measurement.getShin());
            if(bmh.hint.getUpperArm()==0 && measurement.getUpperArm()>0)bmh.hint.setUpperArm(measurement.getUpperArm());

            // Stopping here loses nothing: once the current entry is full, every hint field has
            // been filled either by an earlier entry or by this one.
            if(isFull(measurement))return;

        }

    }

    /**
     * Does nothing when either argument is null, so passing null does not clear the history. The
     * order matters: caches are nulled before the list changes, the list is sorted before optimize
     * builds the views, and the hint is computed from the sorted list.
     */
    public static final void setBms(BodyMeasureHistory bmh, List<BodyMeasurement> value){
        if(bmh != null && value != null) {
            reset(bmh);
            bmh.setBms(value);
            MeasureGrouper.sort(bmh.getBms());
            optimize(bmh);
            // Only this path marks the history as synced; addBms and the instance setter do not
            // touch the flag.
            bmh.hasSynced = true;
            updateHint(bmh);
        }
    }

    // Replaces the entry of the same day, or inserts the new one at the front.
    public static final void addBms(BodyMeasureHistory bmh, BodyMeasurement value) {
        // A null history or value makes this a no-op. Caches are nulled first so no view built
        // from the old list survives the change.
        if(bmh != null && value != null) {
            reset(bmh);
            boolean added = false;
            // Days are compared with DateUtil.isSameDay, and only the first matching entry is
            // replaced. For example, adding a second reading dated the same day as an existing one
            // swaps it in at that index rather than keeping both.
            for (int i = 0; i < bmh.bms.size(); i++) {
                if (DateUtil.isSameDay(bmh.bms.get(i).getDate(), value.getDate())) {
                    bmh.bms.set(i, value);
                    added = true;
                    break;
                }
            }
                if (!added) {
                    // Position 0 is only temporary, because the sort that follows decides where
                    // the new entry finally sits.
                    bmh.bms.add(0, value);
                }
                // Sorting before optimize and updateHint means the rebuilt views and the hint see
                // the final order, including the new or replaced entry.
                MeasureGrouper.sort(bmh.getBms());
                optimize(bmh);
                updateHint(bmh);
        }
    }

    /**
     * Derived from the list by updateHint; until setBms or addBms runs it is just a freshly
     * constructed measurement.
     */
    @JsonIgnore
    private BodyMeasurement hint = new BodyMeasurement();
    /**
     * Unfiltered groupings over every entry; null means not built since the last reset.
     */
    @JsonIgnore
    private List<MeasureGroup> groupByDay;
    @JsonIgnore
    private List<MeasureGroup> groupByWeek;
    @JsonIgnore
    private List<MeasureGroup> groupByMonth;


    /**
     * Weight and bfr groupings take their entries from MeasureGrouper.filterWeight and filterBfr
     * rather than from an inline filter.
     */
    @JsonIgnore
    private List<MeasureGroup> weightGroupByDay;
    @JsonIgnore
    private List<MeasureGroup> weightGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup> weightGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup> weightGroupByYear;
    @JsonIgnore
    private List<MeasureGroup>  bfrGroupByDay;
    @JsonIgnore
    private List<MeasureGroup>  bfrGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup>  bfrGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup>  bfrGroupByYear;

    /**
     * Bust, waist, hips, thigh, shin and upper-arm groupings each keep only entries whose own
     * value is above zero, through an inline filter in the matching getter.
     */
    @JsonIgnore
    private List<MeasureGroup> bustGroupByDay;
    @JsonIgnore
    private List<MeasureGroup> bustGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup> bustGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup> bustGroupByYear;
    @JsonIgnore
    private List<MeasureGroup> waistGroupByDay;
    @JsonIgnore
    private List<MeasureGroup> waistGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup> waistGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup> waistGroupByYear;
    @JsonIgnore
    private List<MeasureGroup> hipsGroupByDay;
    @JsonIgnore
    private List<MeasureGroup> hipsGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup> hipsGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup> hipsGroupByYear;
    @JsonIgnore
    private List<MeasureGroup> thighGroupByDay;
    @JsonIgnore
    private List<MeasureGroup> thighGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup> thighGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup> thighGroupByYear;
    @JsonIgnore
    private List<MeasureGroup> shinGroupByDay;
    @JsonIgnore
    private List<MeasureGroup> shinGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup> shinGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup> shinGroupByYear;
    @JsonIgnore
    private List<MeasureGroup> upperArmGroupByDay;
    @JsonIgnore
    private List<MeasureGroup> upperArmGroupByWeek;
    @JsonIgnore
    private List<MeasureGroup> upperArmGroupByMonth;
    @JsonIgnore
    private List<MeasureGroup> upperArmGroupByYear;


    /**
     * Built on the first call after a reset and then returned unchanged until the next reset, even
     * if the list was changed directly in between.
     */
    @JsonIgnore
    public List<MeasureGroup> getGroupByDay() {
        if (groupByDay == null) {
            groupByDay = MeasureGrouper.groupByDay(bms, false);
        }
        return groupByDay;
    }
    @JsonIgnore
    public List<MeasureGroup> getGroupByWeek() {
        if (groupByWeek == null) {
            groupByWeek = MeasureGrouper.groupByWeek(bms, false);
        }
        return groupByWeek;
    }
    @JsonIgnore
    public List<MeasureGroup> getGroupByMonth() {
        if (groupByMonth == null) {
            groupByMonth = MeasureGrouper.groupByMonth(bms, false);
        }
        return groupByMonth;
    }

    /**
     * Groups the output of filterWeight, so which entries reach the groups is decided by that
     * helper, not here.
     */
    @JsonIgnore
    public List<MeasureGroup> getWeightGroupByDay() {
        if (weightGroupByDay == null) {
            weightGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filterWeight(bms), false);
        }
        return weightGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getWeightGroupByWeek() {
        if (weightGroupByWeek == null) {
            weightGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filterWeight(bms), false);
        }
        return weightGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getWeightGroupByMonth() {
        if (weightGroupByMonth == null) {
            weightGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filterWeight(bms), false);
        }
        return weightGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getWeightGroupByYear() {
        if (weightGroupByYear == null) {
            weightGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filterWeight(bms), false);
        }
        return weightGroupByYear;
    }

    /**
     * Unlike the other per-measure views, this one is not prebuilt by optimize, so its first call
     * after each change pays the cost of filtering and grouping.
     */
    @JsonIgnore
    public List<MeasureGroup> getBfrGroupByDay() {
        if (bfrGroupByDay == null) {
            bfrGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filterBfr(bms), false);
        }
        return bfrGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getBfrGroupByWeek() {
        if (bfrGroupByWeek == null) {
            bfrGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filterBfr(bms), false);
        }
        return bfrGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getBfrGroupByMonth() {
        if (bfrGroupByMonth == null) {
            bfrGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filterBfr(bms), false);
        }
        return bfrGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getBfrGroupByYear() {
        if (bfrGroupByYear == null) {
            bfrGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filterBfr(bms), false);
        }
        return bfrGroupByYear;
    }

    /**
     * A new filter is created on each rebuild; it drops entries whose waist is zero or below, so a
     * day with only a weight reading is absent from this view.
     */
    @JsonIgnore
    public List<MeasureGroup> getWaistGroupByDay() {
        if (waistGroupByDay == null) {
            waistGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getWaist() > 0;
                }
            }), false);
        }
        return waistGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getWaistGroupByWeek() {
        if (waistGroupByWeek == null) {
            waistGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getWaist() > 0;
                }
            }), false);
        }
        return waistGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getWaistGroupByMonth() {
        if (waistGroupByMonth == null) {
            waistGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getWaist() > 0;
                }
            }), false);
        }
        return waistGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getWaistGroupByYear() {
        if (waistGroupByYear == null) {
            waistGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getWaist() > 0;
                }
            }), false);
        }
        return waistGroupByYear;
    }

    /**
     * Same lazy pattern as the waist views, keyed on a positive bust value; an entry with bust
     * zero is left out of every bust grouping.
     */
    @JsonIgnore
    public List<MeasureGroup> getBustGroupByDay() {
        if (bustGroupByDay == null) {
            bustGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getBust() > 0;
                }
            }), false);
        }
        return bustGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getBustGroupByWeek() {
        if (bustGroupByWeek == null) {
            bustGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getBust() > 0;
                }
            }), false);
        }
        return bustGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getBustGroupByMonth() {
        if (bustGroupByMonth == null) {
            bustGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getBust() > 0;
                }
            }), false);
        }
        return bustGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getBustGroupByYear() {
        if (bustGroupByYear == null) {
            bustGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getBust() > 0;
                }
            }), false);
        }
        return bustGroupByYear;
    }

    /**
     * Keeps only entries with positive hips before grouping by day; the week, month and year
     * variants below apply the same filter.
     */
    @JsonIgnore
    public List<MeasureGroup> getHipsGroupByDay() {
        if (hipsGroupByDay == null) {
            hipsGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getHips() > 0;
                }
            }), false);
        }
        return hipsGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getHipsGroupByWeek() {
        if (hipsGroupByWeek == null) {
            hipsGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getHips() > 0;
                }
            }), false);
        }
        return hipsGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getHipsGroupByMonth() {
        if (hipsGroupByMonth == null) {
            hipsGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getHips() > 0;
                }
            }), false);
        }
        return hipsGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getHipsGroupByYear() {
        if (hipsGroupByYear == null) {
            hipsGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getHips() > 0;
                }
            }), false);
        }
        return hipsGroupByYear;
    }

    /**
     * Thigh views follow the same filter-then-group steps, each rebuilding only when its own field
     * is null.
     */
    @JsonIgnore
    public List<MeasureGroup> getThighGroupByDay() {
        if (thighGroupByDay == null) {
            thighGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getThigh() > 0;
                }
            }), false);
        }
        return thighGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getThighGroupByWeek() {
        if (thighGroupByWeek == null) {
            thighGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getThigh() > 0;
                }
            }), false);
        }
        return thighGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getThighGroupByMonth() {
        if (thighGroupByMonth == null) {
            thighGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getThigh() > 0;
                }
            }), false);
        }
        return thighGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getThighGroupByYear() {
        if (thighGroupByYear == null) {
            thighGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getThigh() > 0;
                }
            }), false);
        }
        return thighGroupByYear;
    }

    /**
     * Shin views follow the same filter-then-group steps; an entry missing a shin value still
     * appears in the other measures' views.
     */
    @JsonIgnore
    public List<MeasureGroup> getShinGroupByDay() {
        if (shinGroupByDay == null) {
            shinGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getShin() > 0;
                }
            }), false);
        }
        return shinGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getShinGroupByWeek() {
        if (shinGroupByWeek == null) {
            shinGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getShin() > 0;
                }
            }), false);
        }
        return shinGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getShinGroupByMonth() {
        if (shinGroupByMonth == null) {
            shinGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getShin() > 0;
                }
            }), false);
        }
        return shinGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getShinGroupByYear() {
        if (shinGroupByYear == null) {
            shinGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getShin() > 0;
                }
            }), false);
        }
        return shinGroupByYear;
    }

    /**
     * Upper-arm views follow the same filter-then-group steps and are the last group prebuilt by
     * optimize.
     */
    @JsonIgnore
    public List<MeasureGroup> getUpperArmGroupByDay() {
        if (upperArmGroupByDay == null) {
            upperArmGroupByDay = MeasureGrouper.groupByDay(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getUpperArm() > 0;
                }
            }), false);
        }
        return upperArmGroupByDay;
    }

    @JsonIgnore
    public List<MeasureGroup> getUpperArmGroupByWeek() {
        if (upperArmGroupByWeek == null) {
            upperArmGroupByWeek = MeasureGrouper.groupByWeek(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getUpperArm() > 0;
                }
            }), false);
        }
        return upperArmGroupByWeek;
    }

    @JsonIgnore
    public List<MeasureGroup> getUpperArmGroupByMonth() {
        if (upperArmGroupByMonth == null) {
            upperArmGroupByMonth = MeasureGrouper.groupByMonth(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getUpperArm() > 0;
                }
            }), false);
        }
        return upperArmGroupByMonth;
    }

    @JsonIgnore
    public List<MeasureGroup> getUpperArmGroupByYear() {
        if (upperArmGroupByYear == null) {
            upperArmGroupByYear = MeasureGrouper.groupByYear(MeasureGrouper.filter(bms, new MeasureGrouper.MeasureFilter() {
                @Override
                public boolean accept(BodyMeasurement measurement) {
                    return measurement.getUpperArm() > 0;
                }
            }), false);
        }
        return upperArmGroupByYear;
    }

    /**
     * Returns the first list entry on the same day as the given date, as the live object, so
     * editing it changes the history without resetting the caches.
     */
    @JsonIgnore
    public final BodyMeasurement getBodyMeasurementsByDay(Date day){
        if(day!=null)
            for(int i=0; i<bms.size(); i++)
            {
                if(DateUtil.isSameDay(bms.get(i).getDate(), day)){
                    return bms.get(i);
                }
            }
        // When no entry matches, or the date is null, a new measurement for that date is returned
        // but never added to the list.
        return new BodyMeasurement(day);


    }

    /**
     * Cache of the entries that carry a photo; nulled by reset like the grouped views.
     */
    @JsonIgnore
    private List<BodyMeasurement> photosBms;
    @JsonIgnore
    public List<BodyMeasurement> getAllPhotosBodyMeasurements(){
        if(photosBms==null){
            List<BodyMeasurement> collection =new ArrayList<BodyMeasurement>();
            if(bms.size()>0){
                for(BodyMeasurement measurement : bms){
                    // Trimming means an id made only of spaces counts as no photo.
                    if(measurement.getPhotoId()!=null && measurement.getPhotoId().trim().length()>0){
                        collection.add(measurement);
                    }
                }
            }
            // An empty result is cached too, so a list without photos is not scanned again until
            // the next reset.
            photosBms = collection;
        }
        return photosBms;
    }

    @JsonIgnore
    public BodyMeasurement getHint(){
        return hint;
    }

    @JsonIgnore
    public void clearMemory() {
        reset(this);
    }

    @JsonIgnore
    public void clear() {
        bms.clear();
        reset(this);
    }

}
