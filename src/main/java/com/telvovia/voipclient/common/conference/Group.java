/*
 * Wraps one GroupData, fixed at construction, which getGroupData() hands out as it is.
 */
package com.telvovia.voipclient.common.conference;

import java.io.Serializable;

public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    private final GroupData mGroupData;

    public Group(GroupData groupData) {
        mGroupData = groupData;
    }

    public GroupData getGroupData() {
        return mGroupData;
    }
}
