// Stand-in for the Google Play services Tasks API: makes complete tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(final T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(final Exception exception) {
        return new Task<>(null, exception);
    }
}
