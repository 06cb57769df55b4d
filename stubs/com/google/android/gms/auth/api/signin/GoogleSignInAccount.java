package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services' GoogleSignInAccount: not the real library; an account by its name. */
public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
