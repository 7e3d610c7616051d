/*
 * Runs a task's work off the main thread and delivers its result back on it. executeOnExecutor
 * calls onPreExecute, stores the params and hands the task's single FutureTask to the chosen
 * executor. The Callable runs doInBackground at background priority and posts the result to the
 * main looper, where isCancelled() picks onCancelled or onPostExecute. mTaskInvoked decides which
 * side posts: the Callable once it has run, or done() when the future ended without running it.
 */
package it.rentaria.commons.compatibility.os;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform AsyncTask's contract (deprecated there since API 30): onPreExecute on the calling
 * thread, doInBackground on a worker, then onPostExecute, or onCancelled(Result) once cancelled,
 * on the main thread. Each serial executor runs its tasks one at a time in submission order.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * A SynchronousQueue holds no task, so each task goes to an idle thread or a new one. The core
     * size is 0, so no thread is kept; idle threads end after 30 seconds.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
                // Names threads in creation order: AsyncTask #1, #2 and so on.
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
                }
            });

    /**
     * One serial queue shared by the process; createSerialExecutor gives queues independent of
     * this one.
     */
    public static final Executor SERIAL_EXECUTOR = createSerialExecutor();

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private Params[] mParams;
    private final FutureTask<Result> mFuture;

    /**
     * A new serial executor on each call: its queue is independent of every other executor's, and
     * its tasks run on THREAD_POOL_EXECUTOR.
     */
    public static Executor createSerialExecutor() {
        return new Executor() {
            private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
            private Runnable mActive;

            @Override
            public synchronized void execute(final Runnable r) {
                // Each task is wrapped so that, when it ends, even by throwing, the next queued
                // one is started.
                mTasks.offer(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            r.run();
                        } finally {
                            scheduleNext();
                        }
                    }
                });
                // Starts the queue only when nothing is running; otherwise the running wrapper's
                // finally picks this task up in turn.
                if (mActive == null) {
                    scheduleNext();
                }
            }

            private synchronized void scheduleNext() {
                // mActive becomes null once the queue is empty, which lets the next execute()
                // start it again.
                if ((mActive = mTasks.poll()) != null) {
                    THREAD_POOL_EXECUTOR.execute(mActive);
                }
            }
        };
    }

    public AsyncTask() {
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                // Set before the work, so that done(), which the future calls afterwards, knows
                // this Callable posts the result itself.
                mTaskInvoked.set(true);
                Result result = null;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    // mParams was stored in executeOnExecutor before the executor got the future.
                    result = doInBackground(mParams);
                } catch (Throwable th) {
                    // A failed task ends as a cancelled one, so onCancelled(null) is called.
                    mCancelled.set(true);
                    Logger.loge(AsyncTask.this, "doInBackground():%s", StackTraceUtil.printStackTrace(th));
                } finally {
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                // Cancelled before it ran: the result still has to be delivered, as onCancelled(null).
                if (!mTaskInvoked.get()) {
                    postResult(null);
                }
            }
        };
    }

    private void postResult(final Result result) {
        // Posted, not run, even on the main thread, so the callbacks come after the main thread's
        // current work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read at delivery time, so a cancel() that lands after doInBackground returned
                // still turns onPostExecute into onCancelled(result).
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        // Runs on the calling thread, before the work is queued.
        onPreExecute();
        mParams = params;
        executor.execute(mFuture);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Marked even when the future has already finished, so a result not yet delivered goes to
        // onCancelled. The return value is the future's own cancel result.
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
        // By default the result is dropped and the no-argument form is called.
        onCancelled();
    }

    protected void onCancelled() {
    }
}
