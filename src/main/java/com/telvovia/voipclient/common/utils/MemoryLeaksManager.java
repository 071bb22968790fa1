/*
 * Tracks objects through weak references and reports which are still reachable after a garbage
 * collection request, counted per class name. Objects enter through monitorObject. checkLeaks
 * requests collection, counts the survivors, drops cleared references and returns one "(count)
 * ClassName" line per class. startMemoryLogger starts one background thread that logs
 * getMemInfoString and the checkLeaks lines every 10 seconds. The reference list is shared by
 * these paths, and its public accessors synchronize on the single instance.
 */
package com.telvovia.voipclient.common.utils;

import android.os.Debug;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

public final class MemoryLeaksManager {

    /**
     * Pause between logger reports in milliseconds, i.e. 10 seconds.
     */
    private static final int MEM_LOGGER_INTERVAL = 10 * 1000;

    // =============================================================================================
    // Singleton
    // =============================================================================================

    private static final MemoryLeaksManager sInstance = new MemoryLeaksManager();

    public static MemoryLeaksManager getInstance() {
        return sInstance;
    }

    private MemoryLeaksManager() {
    }

    // =============================================================================================
    // Data
    // =============================================================================================

    private final Vector<WeakReference<Object>> mReferences = new Vector<WeakReference<Object>>();
    /**
     * Set once by startMemoryLogger and never cleared, so later calls return early even after the
     * thread has ended.
     */
    private Thread mMemoryLogger = null;

    // =============================================================================================
    // Public functions
    // =============================================================================================

    public synchronized <T> T monitorObject(T object) {
        // Null is returned without being registered. The scan compares by identity, so one object
        // is held once, while distinct but equal objects each get their own reference. The
        // argument is returned so the call can wrap an expression.
        if (object != null) {
            Iterator<WeakReference<Object>> it = mReferences.iterator();
            while (it.hasNext()) {
                final WeakReference<Object> ref = it.next();
                if (ref.get() == object) {
                    return object;
                }
            }
            mReferences.add(new WeakReference<Object>(object));
        }
        return object;
    }

    public synchronized String[] checkLeaks() {

        // Requests collection first so that only objects still strongly reachable keep a non-null
        // referent; the request is only a hint, so counts can vary between runs.
        System.gc();

        final Vector<String> classNames = new Vector<String>();
        final Vector<Integer> counters = new Vector<Integer>();
        final Vector<String> result = new Vector<String>();

        // Iterates backwards so that remove(i) on a cleared reference does not shift entries not
        // yet visited.
        for (int i = mReferences.size() - 1; i >= 0; --i) {
            WeakReference<Object> ref = mReferences.elementAt(i);
            Object obj = ref.get();
            if (obj != null) {
                String objClassName = obj.getClass().getSimpleName();
                // Anonymous classes have an empty simple name, so they are all counted under one
                // fixed label.
                if (android.text.TextUtils.isEmpty(objClassName)) {
                    objClassName = "Unknown class name";
                }
                int index = -1;
                for (int j = 0; j < classNames.size(); ++j) {
                    if (classNames.elementAt(j).equals(objClassName)) {
                        index = j;
                        break;
                    }
                }
                if (index == -1) {
                    classNames.add(objClassName);
                    counters.add(1);
                } else {
                    counters.set(index, counters.elementAt(index) + 1);
                }
            } else {
                mReferences.remove(i);
            }
        }
        mReferences.trimToSize();

        for (int i = 0; i < classNames.size(); ++i) {
            // Example: three surviving objects of a class named Foo yield "(3) Foo".
            result.add("(" + String.valueOf(counters.elementAt(i)) + ") " + classNames.elementAt(i));
        }

        CommonUtils.silentSort(result);

        return result.toArray(new String[result.size()]);
    }

    public synchronized void startMemoryLogger() {
        if (null != mMemoryLogger) {
            return;
        }

        mMemoryLogger = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(MEM_LOGGER_INTERVAL);

                        Log.d("MEM INFO: " + getMemInfoString());

                        // checkLeaks runs on this thread and takes the instance lock, so
                        // monitorObject callers wait until it finishes.
                        final String[] leaks = checkLeaks();
                        for (String leak : leaks) {
                            Log.d("MEM LEAK: " + leak);
                        }

                    } catch (InterruptedException e) {
                        // Interrupting the thread is the only way out of this loop.
                        break;
                    }
                }
            }
        };

        mMemoryLogger.start();
    }

    public static String getMemInfoString() {
        final Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return formatMemInfo(info);
    }

    private static String formatMemInfo(Debug.MemoryInfo info) {
        final StringBuilder builder = new StringBuilder();

        // Sum of the native, Dalvik and other private dirty sizes that Debug.MemoryInfo reports in
        // kilobytes.
        final int totalDirty = info.nativePrivateDirty + info.dalvikPrivateDirty + info.otherPrivateDirty;
        builder.append("TPD: ").append(totalDirty).append(", ");

        builder.append("NPD: ").append(info.nativePrivateDirty).append(", ");
        builder.append("DPD: ").append(info.dalvikPrivateDirty).append(", ");
        builder.append("OPD: ").append(info.otherPrivateDirty).append(", ");

        // Free Java heap bytes divided by 1024, so 2,097,152 free bytes prints as 2048.
        builder.append("DFREE: ").append((int) (Runtime.getRuntime().freeMemory() / 1024));

        return builder.toString();
    }
}
