package com.google.android.gms.tasks;

/** Stand-in for Google Play services' OnFailureListener: not the real library. */
public interface OnFailureListener {
    void onFailure(Exception e);
}
