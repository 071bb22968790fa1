/*
 * Keeps at most one group per role type in a list. updateGroup() replaces in place, so a role
 * keeps the position it first took. assign() copies another Groups deeply, and the list crosses a
 * Parcel as one serialized object.
 */
package com.telvovia.voipclient.common.conference;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One group per role, in the order they were first announced.
 */
public class Groups implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<Group> mGroups = new ArrayList<Group>();

    public Groups() {
    }

    public void reset() {
        mGroups.clear();
    }

    /**
     * Replaces the group of the same role, or adds it.
     */
    public void updateGroup(Group group) {
        // Linear search by role: after adding roles 2 and 1, a new role-2 group replaces the first
        // entry and the order stays 2, 1.
        for (int i = 0; i < mGroups.size(); i++) {
            if (mGroups.get(i).getGroupData().mRoleType == group.getGroupData().mRoleType) {
                mGroups.set(i, group);
                return;
            }
        }
        mGroups.add(group);
    }

    public int getGroupsCount() {
        return mGroups.size();
    }

    public Group getGroupAt(int index) {
        // The index must lie from 0 to getGroupsCount() - 1, or the list throws.
        return mGroups.get(index);
    }

    /**
     * Deep copy.
     */
    public void assign(Groups groups) {
        mGroups.clear();
        for (Group group : groups.mGroups) {
            // Each GroupData is cloned, so changes to the source's data do not reach this copy.
            mGroups.add(new Group(group.getGroupData().clone()));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mGroups);
    }

    public static final Parcelable.Creator<Groups> CREATOR = new Parcelable.Creator<Groups>() {
        @SuppressWarnings("unchecked")
        public Groups createFromParcel(Parcel in) {
            final Groups groups = new Groups();
            // Replaces the empty list the constructor made with the deserialized one.
            groups.mGroups = (ArrayList<Group>) in.readSerializable();
            return groups;
        }

        public Groups[] newArray(int size) {
            return new Groups[size];
        }
    };
}
