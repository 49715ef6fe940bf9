/*
 * A training program with its ordered list of dailies, plus static helpers that answer questions
 * about a program that may be null. The fee helpers read flagFee against the FEE constants, and
 * the daily helpers walk programDailyList in order to find a daily by id or the one after it. The
 * list starts empty and setProgramDailyList turns null into an empty list, so the helpers loop
 * over it without checks.
 */
package com.talrizo.core.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A training program: its lessons (dailies), pictures, fee and counts. flagFee is FEE_FREE for a
 * free program, FEE_VIP_FREE for one that members get free or anyone may buy, FEE_PAID for one that
 * must be bought, FEE_VIP_ONLY for one that only members may play.
 */
public class Program extends BaseBean {

    /**
     * Values for status; isPreOnline tests for STATUS_PRE_ONLINE.
     */
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_PRE_ONLINE = 2;

    /**
     * Values for flagFee, read by isFree, isVipFree and isOnlyVipFree.
     */
    public static final int FEE_FREE = 0;
    public static final int FEE_VIP_FREE = 1;
    public static final int FEE_PAID = 2;
    public static final int FEE_VIP_ONLY = 3;

    private int id;
    private int status;
    private String title;
    private String photo;
    private String asPhoto;
    private String previewUrl;
    private String descSimple;
    private int flagFee;
    /**
     * Boxed, so it can be null when no count is given.
     */
    private Long playCount;
    private int difficulty;
    private Long coachId;
    /**
     * Starts empty so a program without dailies can be searched without a null check.
     */
    private List<ProgramDaily> programDailyList = new ArrayList<ProgramDaily>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getAsPhoto() {
        return asPhoto;
    }

    public void setAsPhoto(String asPhoto) {
        this.asPhoto = asPhoto;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getDescSimple() {
        return descSimple;
    }

    public void setDescSimple(String descSimple) {
        this.descSimple = descSimple;
    }

    public int getFlagFee() {
        return flagFee;
    }

    public void setFlagFee(int flagFee) {
        this.flagFee = flagFee;
    }

    public Long getPlayCount() {
        return playCount;
    }

    public void setPlayCount(Long playCount) {
        this.playCount = playCount;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public Long getCoachId() {
        return coachId;
    }

    public void setCoachId(Long coachId) {
        this.coachId = coachId;
    }

    public List<ProgramDaily> getProgramDailyList() {
        return programDailyList;
    }

    public void setProgramDailyList(List<ProgramDaily> programDailyList) {
        // A null list is replaced by an empty one, keeping the field non-null for the helpers.
        this.programDailyList = programDailyList != null ? programDailyList : new ArrayList<ProgramDaily>();
    }

    /** The picture that fits a width and height best: the wide one for a wide place. */
    public String findSuitablePhoto(int width, int height) {
        // Example: a 1280 by 720 place with asPhoto set gives asPhoto; a square or tall place, or
        // a null or empty asPhoto, gives photo.
        return width > height && asPhoto != null && asPhoto.length() > 0 ? asPhoto : photo;
    }

    public static boolean isFree(Program p) {
        // A null program counts as not free.
        return p != null && p.flagFee == FEE_FREE;
    }

    /** Free, when free programs are allowed at all. */
    public static boolean isFree(Program p, boolean freeAllowed) {
        // When freeAllowed is false nothing counts as free, whatever flagFee says.
        return freeAllowed && isFree(p);
    }

    /** Free for members: VIP-free or members only. */
    public static boolean isVipFree(Program p) {
        // FEE_FREE and FEE_PAID give false, so a free program is not counted here.
        return p != null && (p.flagFee == FEE_VIP_FREE || p.flagFee == FEE_VIP_ONLY);
    }

    public static boolean isOnlyVipFree(Program p) {
        // True only for FEE_VIP_ONLY; FEE_VIP_FREE gives false.
        return p != null && p.flagFee == FEE_VIP_ONLY;
    }

    public static Long getFirstCoach(Program p) {
        // The program's single coachId; null for a null program or one without a coach.
        return p != null ? p.coachId : null;
    }

    /** The video of a daily of the program; 0 when the daily is not in it. */
    public static int getDailyVideoId(Program p, int dailyId) {
        ProgramDaily d = getDailyBean(p, dailyId);
        // 0 also results for a null program.
        return d != null ? d.getVideoId() : 0;
    }

    public static boolean isPreOnline(Program p) {
        return p != null && p.status == STATUS_PRE_ONLINE;
    }

    public static ProgramDaily getDailyBean(Program p, int dailyId) {
        if (p != null) {
            for (ProgramDaily d : p.programDailyList) {
                // The first daily with the id wins if ids repeat.
                if (d.getId() == dailyId) {
                    return d;
                }
            }
        }
        return null;
    }

    /** The id of the daily after dailyId; dailyId itself when it is the last or unknown. */
    public static int getNextDailyId(Program p, int dailyId) {
        if (p != null) {
            List<ProgramDaily> list = p.programDailyList;
            // Stops one short of the end so i + 1 is always in range; the last daily never
            // matches, which makes the method return dailyId itself. Example: ids 5, 7, 9 give 7
            // for 5 and 9 for 9.
            for (int i = 0; i < list.size() - 1; i++) {
                if (list.get(i).getId() == dailyId) {
                    return list.get(i + 1).getId();
                }
            }
        }
        return dailyId;
    }
}
