/*
 * Creates plain threads that all get the priority given at construction; the value reaches
 * Thread.setPriority unchecked, so an out-of-range priority makes newThread throw
 * IllegalArgumentException.
 */
package com.telvovia.voipclient.common.utils;

public class ThreadFactory implements java.util.concurrent.ThreadFactory {

    private final int mPriority;

    public ThreadFactory(final int priority) {
        mPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        final Thread t = new Thread(r);
        t.setPriority(mPriority);
        return t;
    }
}
