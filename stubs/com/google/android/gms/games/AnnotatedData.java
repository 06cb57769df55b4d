package com.google.android.gms.games;

/** Stand-in for Google Play services' AnnotatedData: not the real library; holds loaded data. */
public class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
