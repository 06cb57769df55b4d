package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Result: not the real library; the app uses it only as a type. */
public interface Result {
}
