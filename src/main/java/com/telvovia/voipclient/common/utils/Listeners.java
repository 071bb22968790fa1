/*
 * Holds listeners in a copy-on-write list, so notifying code iterates over a snapshot while
 * listeners are added or removed. Static helpers add without duplicates and remove; the
 * weak-reference variants delegate to CommonUtils.
 */
package com.telvovia.voipclient.common.utils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners array list.
 * 
 * @param <T> listener interface
 */
public class Listeners<T> extends CopyOnWriteArrayList<T>
{
    private static final long serialVersionUID = -4806682778065770059L;

    public Listeners()
    {
    }

    public Listeners(final Collection<? extends T> collection)
    {
        super(collection);
    }
    
    public Listeners(final T[] toCopyIn)
    {
        super(toCopyIn);
    }
    
    public static <T> void addListener(final T listener, final Listeners<T> listeners)
    {
        // Duplicates are detected with equals().
        if(listeners.contains(listener) == false)
        {
            listeners.add(listener);
        }
    }

    public static <T> void removeListener(final T listener, final Listeners<T> listeners)
    {
        // Removes the first equal entry, the only one when added through addListener.
        listeners.remove(listener);
    }

    public static <T> void addWeakListener(final T listener, final Listeners<WeakReference<T>> listeners)
    {
        CommonUtils.addWeakObjectToList(listener, listeners);
    }

    public static <T> void removeWeakListener(final T listener, final Listeners<WeakReference<T>> listeners)
    {
        CommonUtils.removeWeakObjectFromList(listener, listeners);
    }
}
