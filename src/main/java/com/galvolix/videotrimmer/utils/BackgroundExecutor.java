/*
 * Keeps every submitted task in TASKS from submission until it finishes or is cancelled, and
 * schedules it on a shared two-thread pool. A task with an empty serial is scheduled at once. A
 * task whose serial already has a scheduled task waits in TASKS until finished or cancelAll calls
 * startNext, which schedules the oldest waiting task of that serial. A task holds its serial from
 * the moment it gets a Future, even while its delay is still running. Every access to TASKS
 * happens under the class lock.
 */
package com.galvolix.videotrimmer.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on background threads after their delay. Tasks that share a non-empty serial run one
 * at a time, in the order they were given; cancelAll stops the tasks of one id.
 */
public abstract class BackgroundExecutor {

    /**
     * Two threads, so at most two tasks execute at the same moment across all serials.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2);
    private static final List<Task> TASKS = new ArrayList<>();

    public static synchronized void execute(Task task) {
        TASKS.add(task);
        // A null serial was turned into an empty one by Task, so it never waits either.
        if (task.mSerial.isEmpty() || !isSerialRunning(task.mSerial)) {
            start(task);
        }
    }

    public static synchronized void cancelAll(String id, boolean mayInterruptIfRunning) {
        for (Iterator<Task> it = TASKS.iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (id.equals(task.mId)) {
                if (task.mFuture != null) {
                    task.mFuture.cancel(mayInterruptIfRunning);
                    // A running task stays listed after cancel; its own finally block removes it
                    // and starts the next task of its serial.
                    if (task.mRunning) {
                        continue;
                    }
                }
                it.remove();
                // Example: cancelling task A, which waits behind a running task B, removes A, and
                // startNext sees B running and starts nothing.
                startNext(task.mSerial);
            }
        }
    }

    private static boolean isSerialRunning(String serial) {
        for (Task task : TASKS) {
            // Having a Future means the task has been scheduled, whether or not its delay has
            // passed.
            if (task.mFuture != null && serial.equals(task.mSerial)) {
                return true;
            }
        }
        return false;
    }

    private static void start(final Task task) {
        task.mFuture = EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                // A task removed by cancelAll before its thread got here is not executed and does
                // not call finished.
                if (!markRunning(task)) {
                    return;
                }
                try {
                    task.execute();
                } finally {
                    finished(task);
                }
            }
        }, task.mDelay, TimeUnit.MILLISECONDS);
    }

    private static synchronized boolean markRunning(Task task) {
        if (!TASKS.contains(task)) {
            return false;
        }
        task.mRunning = true;
        return true;
    }

    private static synchronized void finished(Task task) {
        if (TASKS.remove(task)) {
            startNext(task.mSerial);
        }
    }

    // Starts the oldest waiting task of the serial once none of it is running.
    private static void startNext(String serial) {
        if (serial.isEmpty() || isSerialRunning(serial)) {
            return;
        }
        // TASKS keeps submission order, so the first match is the oldest, and the check above
        // ensures it has no Future yet.
        for (Task task : TASKS) {
            if (serial.equals(task.mSerial)) {
                start(task);
                return;
            }
        }
    }

    public abstract static class Task {
        private final String mId;
        private final long mDelay;
        private final String mSerial;
        private Future<?> mFuture;
        private boolean mRunning;

        public Task(String id, long delayMillis, String serial) {
            // Null id and serial become empty strings so the equals checks never meet a null
            // field.
            mId = id == null ? "" : id;
            mDelay = delayMillis;
            mSerial = serial == null ? "" : serial;
        }

        public abstract void execute();
    }
}
