package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: not the real library; the one code the app reads. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
