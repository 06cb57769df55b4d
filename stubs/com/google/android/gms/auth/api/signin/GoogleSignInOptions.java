package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services' GoogleSignInOptions: not the real library; the stand-in has one kind of sign-in. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public GoogleSignInOptions build() {
            return DEFAULT_GAMES_SIGN_IN;
        }
    }
}
