/*
 * Stand-in for a Google Play services task: one that has already ended, with a result or an error
 * (see auth/api/signin/GoogleSignIn.java). Only the members the SDK calls.
 */
package com.google.android.gms.tasks;

public final class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exception == null) {
            return result;
        }
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        // Play services throws RuntimeExecutionException here instead.
        throw new IllegalStateException(exception);
    }
}
