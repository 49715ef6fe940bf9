/*
 * Reads the member category straight from UserManager's session on each call, so it follows login,
 * logout and refresh without keeping any state of its own.
 */
package com.talrizo.core.business.member;

import com.talrizo.core.bodymeasure.UserManager;

/**
 * The member category of the signed-in user, which chooses the membership products shown.
 */
public class MemberManager {

    private static final MemberManager instance = new MemberManager();

    public static MemberManager getInstance() {
        return instance;
    }

    public boolean hasMemberCategory() {
        return UserManager.getInstance().getMemberCategoryId() != null;
    }

    public long getMemberCategoryId() {
        Long id = UserManager.getInstance().getMemberCategoryId();
        // Gives 0 when there is no category; use hasMemberCategory to tell that apart from a real
        // id.
        return id != null ? id : 0;
    }
}
