package com.telvovia.voipclient.common.conference;

import java.io.Serializable;

/**
 * State of the attendees of one role.
 */
public class GroupData implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * 1 moderator, 2 speaker, 3 listener.
     */
    public int mRoleType;
    /**
     * 1 lecture, 2 mute, 3 or 0 none.
     */
    public int mMuteType;
    public boolean mIsOnHold;

    @Override
    public GroupData clone() {
        try {
            return (GroupData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
