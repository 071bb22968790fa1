/*
 * Keeps a process-wide list of AbsAsyncTask instances that have started and not yet finished, so
 * other code can find, cancel or walk them by id. AbsAsyncTask adds itself from onPreExecute and
 * removes itself in finishTask, both on the main thread. Each change is reported to registered
 * listeners, which are held through weak references. The list has no locking of its own.
 */
package com.telvovia.voipclient.common.tasks;

import com.telvovia.voipclient.common.utils.Assert;
import com.telvovia.voipclient.common.utils.Listeners;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AsyncTasksPool {

    public static interface Listener {

        void onTaskAdded(AbsAsyncTask<?, ?> task);

        void onTaskRemoved(AbsAsyncTask<?, ?> task);
    }

    public static interface Iterator {
        boolean onIteration(AbsAsyncTask<?, ?> task);
    }

    private static final AsyncTasksPool INSTANCE = new AsyncTasksPool();
    private final ArrayList<AbsAsyncTask<?, ?>> mPool = new ArrayList<>();
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    private AsyncTasksPool() {
    }

    public static AsyncTasksPool getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    void addTask(AbsAsyncTask<?, ?> task) {
        // Ids must be unique: a second add with the same id goes to Assert.ASSERT and listeners
        // are not told.
        AbsAsyncTask<?, ?> existingTask = findTask(task.getId());
        if (existingTask == null) {
            mPool.add(task);
            // Listeners whose referent has been collected are skipped.
            for (WeakReference<Listener> listenerRef : mListeners) {
                Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onTaskAdded(task);
                }
            }
        } else {
            Assert.ASSERT();
        }
    }

    void removeTask(long taskId) {
        // Because addTask keeps ids unique, at most one entry matches.
        for (int i = 0; i < mPool.size(); i++) {
            AbsAsyncTask<?, ?> task = mPool.get(i);
            if (task.getId() == taskId) {
                mPool.remove(i);
                for (WeakReference<Listener> listenerRef : mListeners) {
                    Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onTaskRemoved(task);
                    }
                }
            }
        }
    }

    public AbsAsyncTask<?, ?> findTask(long taskId) {
        for (AbsAsyncTask<?, ?> task : mPool) {
            if (task.getId() == taskId) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns false when no started, unfinished task has this id. Cancelling removes the task from
     * this list through finishTask.
     */
    public boolean cancelTask(long taskId) {
        boolean found = false;
        AbsAsyncTask<?, ?> task = findTask(taskId);
        if (task != null) {
            task.cancel();
            found = true;
        }
        return found;
    }

    /**
     * Stops at the first callback that returns false. A callback must not cancel or finish a task,
     * since that removes it from the list being walked.
     */
    public void itarateOverTasks(Iterator iterator) {
        for (AbsAsyncTask<?, ?> task : mPool) {
            if (!iterator.onIteration(task)) {
                break;
            }
        }
    }
}
