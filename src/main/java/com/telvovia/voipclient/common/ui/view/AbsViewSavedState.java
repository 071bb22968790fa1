package com.telvovia.voipclient.common.ui.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.AbsSavedState;

/**
 * Base of the views' saved states: keeps the super state, which writeToParcel writes first and the
 * parcel constructor reads back with the given class loader.
 */
public abstract class AbsViewSavedState extends AbsSavedState {

    protected AbsViewSavedState(final Parcelable superState) {
        super(superState);
    }

    protected AbsViewSavedState(final Parcel source, final ClassLoader loader) {
        super(source, loader);
    }
}
