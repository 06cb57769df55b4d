package com.google.android.gms.tasks;

/** Stand-in for Google Play services' Continuation: not the real library. */
public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws Exception;
}
