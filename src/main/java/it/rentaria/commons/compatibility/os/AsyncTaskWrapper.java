/*
 * Adds run helpers to the package's AsyncTask that choose among three shared executors: a parallel
 * pool, a process-wide serial executor, and one from createSerialExecutor. Both parallelRun and
 * serialRun route through runOnExecutor, which passes the chosen executor and params to
 * executeOnExecutor.
 */
package it.rentaria.commons.compatibility.os;

import java.util.concurrent.Executor;

public abstract class AsyncTaskWrapper<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final Executor PROCESS_WIDE_PARALLEL_TASKS_EXECUTOR;
    public static final Executor PROCESS_WIDE_SERIAL_TASKS_EXECUTOR;
    public static final Executor CONTACT_PHOTO_LOADER_SERIAL_TASKS_EXECUTOR;

    static {
        PROCESS_WIDE_PARALLEL_TASKS_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

        PROCESS_WIDE_SERIAL_TASKS_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;

        CONTACT_PHOTO_LOADER_SERIAL_TASKS_EXECUTOR = AsyncTask.createSerialExecutor();
     }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> parallelRun(Params... params) {
        return runOnExecutor(PROCESS_WIDE_PARALLEL_TASKS_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> serialRun(Params... params) {
        return runOnExecutor(PROCESS_WIDE_SERIAL_TASKS_EXECUTOR, params);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> runOnExecutor(Executor executor, Params... params) {
        return super.executeOnExecutor(executor, params);
    }

}
