// Stand-in for Google Play services Tasks (Tasks): completed tasks whose listeners run on the main
// thread (at once when added there, else posted to it); no Play services.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Done<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Done<>(null, e);
    }

    private static final class Done<T> extends Task<T> {
        private final T result;
        private final Exception exception;

        Done(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override public boolean isComplete() { return true; }

        @Override public boolean isSuccessful() { return exception == null; }

        @Override public Exception getException() { return exception; }

        @Override public T getResult() {
            if (exception != null) throw new IllegalStateException(exception);
            return result;
        }

        @Override public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            Looper main = Looper.getMainLooper();
            if (main.isCurrentThread()) listener.onComplete(this);
            else new Handler(main).post(() -> listener.onComplete(this));
            return this;
        }
    }
}
