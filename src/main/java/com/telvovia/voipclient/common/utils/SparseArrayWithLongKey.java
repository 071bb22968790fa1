package com.telvovia.voipclient.common.utils;

import android.util.LongSparseArray;

/**
 * Map of long keys to values: get returns null for an absent key, put replaces the value.
 */
public class SparseArrayWithLongKey<E> extends LongSparseArray<E> {
}
