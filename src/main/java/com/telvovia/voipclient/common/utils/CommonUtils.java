/*
 * Static helpers shared across the client: sorting that logs instead of throwing, binary search
 * over the filled prefix of primitive arrays, a touch-slop check, reflective array resizing, null-
 * and NaN-aware equality, upkeep of lists that hold objects through weak references, and building
 * a query string from a map. The helpers are independent, and the only shared state is the logger.
 * The public weak-list overloads choose by list type between an index walk and an iterator walk.
 * Both walks prune cleared references while they scan.
 */
package com.telvovia.voipclient.common.utils;

import android.content.Context;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommonUtils {

    /**
     * Shared zero-length arrays that callers can return instead of allocating. Having no elements,
     * they hold nothing that one caller could change for another.
     */
    public static final int[] EMPTY_INTS = new int[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static final boolean[] EMPTY_BOOLEANS = new boolean[0];

    private static final Log.Logger LOGGER = new Log.Logger(CommonUtils.class);

    /**
     * Sorts in place with Collections.sort. Any exception, such as one from a comparator that
     * breaks its contract or from an unmodifiable list, is logged and swallowed, so the caller
     * cannot tell whether the list ended up sorted.
     */
    public static <T> void silentSort(final List<T> list, final Comparator<? super T> comparator) {
        try {
            Collections.sort(list, comparator);
        }
        catch (final Exception e) {
            LOGGER.e("silentSort: failed to sort", e);
        }
    } // silentSort

    /**
     * Same as the comparator overload but uses natural ordering; a ClassCastException from mixed
     * element types is likewise only logged.
     */
    public static <T extends Comparable<? super T>> void silentSort(final List<T> list) {
        try {
            Collections.sort(list);
        }
        catch (final Exception e) {
            LOGGER.e("silentSort: failed to sort", e);
        }
    } // silentSort

    /**
     * Searches only the first size slots, which must be sorted ascending. It returns the index of
     * a match or, when the value is absent, the bitwise complement of its insertion point. For
     * {10, 20, 30} with size 3 and value 25: mid 1 moves lo to 2, then mid 2 moves hi to 1, so it
     * returns ~2 = -3 and the caller recovers 2 with ~result. With duplicates, any matching index
     * may be returned.
     */
    static int binarySearch(final int[] array, final int size, final int value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
            final int mid = (lo + hi) >>> 1;
            final int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            }
            else if (midVal > value) {
                hi = mid - 1;
            }
            else {
                return mid; // value found
            }
        }
        return ~lo; // value not present
    }

    /**
     * Long counterpart of the int search, with the same size-prefix rule and the same
     * ~insertion-point result.
     */
    static int binarySearch(final long[] array, final int size, final long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            final long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            }
            else if (midVal > value) {
                hi = mid - 1;
            }
            else {
                return mid; // value found
            }
        }
        return ~lo; // value not present
    }

    /**
     * Counts the pointer as moved only once it leaves the platform touch slop along either axis,
     * measured from the touch-down point. With slop 8, touch-down at (100, 100) and the pointer
     * now at (105, 109), dX is 5 and dY is 9, so the result is true because 9 > 8. A move of
     * exactly the slop still counts as no move.
     */
    public static boolean isActualPointerMoveEvent(final Context context,
                                                   final float x,
                                                   final float y,
                                                   final float touchDownX,
                                                   final float touchDownY) {
        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        final float dX = Math.abs(touchDownX - x);
        final float dY = Math.abs(touchDownY - y);
        final int slop = viewConfiguration.getScaledTouchSlop();
        return (dX > slop || dY > slop);
    } // isActualPointerMoveEvent

    /**
     * Needs an array object, since Array.getLength throws IllegalArgumentException otherwise. It
     * returns the same instance when the size is unchanged. Otherwise it builds a fresh array of
     * the same component type holding the first min(old, new) elements, with any extra slots left
     * at their default values. Growing [1, 2] to 4 gives [1, 2, 0, 0]; shrinking it to 1 gives
     * [1].
     */
    public static Object resizeArray(Object oldArray, final int newSize) {
        final int oldSize = Array.getLength(oldArray);
        if (oldSize == newSize) {
            return oldArray;
        }
        @SuppressWarnings("SuspiciousSystemArraycopy")
        final Class elementType = oldArray.getClass().getComponentType();
        final Object newArray = Array.newInstance(elementType, newSize);
        final int preserveLength = Math.min(oldSize, newSize);
        if (preserveLength > 0) {
            System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
        }
        return newArray;
    } // resizeArray

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, and otherwise the
     * first object's equals decides.
     */
    public static <T> boolean equals(final T object1, final T object2) {
        return object1 != null ? object1.equals(object2) : object2 == null;
    } // equals

    /**
     * Two NaNs count as equal, and so do any two infinities whatever their signs; a single
     * non-finite value equals nothing finite. An infinite tolerance accepts any finite pair, and a
     * NaN tolerance falls back to exact equality. A negative tolerance is used by its magnitude: a
     * = 1.0, b = 1.05 and maxDiff = -0.1 give 0.05 <= 0.1, so the result is true.
     */
    public static boolean floatEquals(final float a, final float b, final float maxDiff) {
        if ((Float.isNaN(a) && Float.isNaN(b)) ||
                (Float.isInfinite(a) && Float.isInfinite(b))) {
            return true;
        }
        if (Float.isNaN(a) || Float.isInfinite(a) ||
                Float.isNaN(b) || Float.isInfinite(b)) {
            return false;
        }
        if (Float.isInfinite(maxDiff)) {
            return true;
        }
        if (Float.isNaN(maxDiff)) {
            return a == b;
        }
        return Math.abs(a - b) <= Math.abs(maxDiff);
    } // floatEquals

    // Lists of weak references

    public static <T> void addWeakObjectToList(final T object,
                                               final ArrayList<WeakReference<T>> list) {
        addWeakObjectToListByIndex(object, list);
    }

    /**
     * The ArrayList and CopyOnWriteArrayList overloads use the index walk rather than the iterator
     * walk.
     */
    public static <T> void removeWeakObjectFromList(final T object,
                                                    final ArrayList<WeakReference<T>> list) {
        removeWeakObjectFromListByIndex(object, list);
    }

    /**
     * CopyOnWriteArrayList must be scanned by index, because its iterators reject remove with
     * UnsupportedOperationException.
     */
    public static <T> void addWeakObjectToList(final T object,
                                               final CopyOnWriteArrayList<WeakReference<T>> list) {
        addWeakObjectToListByIndex(object, list);
    }

    public static <T> void removeWeakObjectFromList(final T object,
                                                    final CopyOnWriteArrayList<WeakReference<T>> list) {
        removeWeakObjectFromListByIndex(object, list);
    }

    /**
     * The LinkedList overloads use the iterator walk, since get(i) on a linked list costs a
     * traversal for each index.
     */
    public static <T> void addWeakObjectToList(final T object,
                                               final LinkedList<WeakReference<T>> list) {
        addWeakObjectToListByIterator(object, list);
    } // addWeakObjectToList

    public static <T> void removeWeakObjectFromList(final T object,
                                                    final LinkedList<WeakReference<T>> list) {
        removeWeakObjectFromListByIterator(object, list);
    } // removeWeakObjectFromList

    /**
     * Scans the whole list even after a match so that every cleared reference is pruned. Identity
     * (==), not equals, decides whether the object is already present, and the object is appended
     * at the end only when absent.
     */
    private static <T> void addWeakObjectToListByIterator(final T object,
                                                          final List<WeakReference<T>> list) {
        boolean alreadyAdded = false;
        final Iterator<WeakReference<T>> it = list.iterator();
        while (it.hasNext()) {
            final WeakReference<T> ref = it.next();
            final T tempListener = ref.get();
            if (tempListener == null) {
                it.remove();
            }
            else if (tempListener == object) {
                alreadyAdded = true;
            }
        }
        if (!alreadyAdded) {
            list.add(new WeakReference<T>(object));
        }
    }

    /**
     * Removes every entry that refers to the object by identity, duplicates included, along with
     * any cleared references.
     */
    private static <T> void removeWeakObjectFromListByIterator(final T object,
                                                               final List<WeakReference<T>> list) {
        final Iterator<WeakReference<T>> it = list.iterator();
        while (it.hasNext()) {
            final WeakReference<T> ref = it.next();
            final T tempListener = ref.get();
            if (tempListener == null || tempListener == object) {
                it.remove();
            }
        }
    }

    /**
     * Walks from the end so that remove(i) only shifts entries already visited; a forward walk
     * would skip the element after each removal. Otherwise it keeps the same rules as the iterator
     * walk: full scan, pruning, identity match, and append only if absent.
     */
    private static <T> void addWeakObjectToListByIndex(final T object,
                                                       final List<WeakReference<T>> list) {
        boolean alreadyAdded = false;
        for (int i = list.size() - 1; i >= 0; --i) {
            final WeakReference<T> ref = list.get(i);
            final T tempListener = ref.get();
            if (tempListener == null) {
                list.remove(i);
            }
            else if (tempListener == object) {
                alreadyAdded = true;
            }
        }
        if (!alreadyAdded) {
            list.add(new WeakReference<T>(object));
        }
    }

    /**
     * Index counterpart of the iterator removal, walking backward for the same index-shifting
     * reason.
     */
    private static <T> void removeWeakObjectFromListByIndex(final T object,
                                                            final List<WeakReference<T>> list) {
        for (int i = list.size() - 1; i >= 0; --i) {
            final WeakReference<T> ref = list.get(i);
            final T tempListener = ref.get();
            if (tempListener == null || tempListener == object) {
                list.remove(i);
            }
        }
    }

    /**
     * Joins entries as key=value pairs separated by "&", with each part form-encoded as UTF-8, so
     * {"a b": "1"} becomes "a+b=1". Pairs follow HashMap iteration order, not insertion order. A
     * null map yields "".
     */
    public static String urlPramsToString(final HashMap<String, String> params) {
        final StringBuilder result = new StringBuilder();
        if (params != null) {
            final Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String, String> pair = it.next();
                // An entry whose encoding throws, such as one with a null key or value, is skipped
                // entirely, and no separator is written for it.
                try {
                    final String key = URLEncoder.encode(pair.getKey(), "UTF-8");
                    final String value = URLEncoder.encode(pair.getValue(), "UTF-8");
                    // The separator goes before every pair except the first one actually written.
                    if (result.length() > 0) {
                        result.append("&");
                    }
                    result.append(key).append("=").append(value);
                }
                catch (final Exception ignore) {
                }
            }
        }
        return result.toString();
    } // urlPramsToString

} // class CommonUtils
