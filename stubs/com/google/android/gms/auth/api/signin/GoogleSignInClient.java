package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Google Play services' GoogleSignInClient: not the real library; works on GoogleSignIn's kept account. */
public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount kept = GoogleSignIn.account;
        return kept != null ? Tasks.forResult(kept)
                : Tasks.forException(new ApiException(4, "sign-in required")); // SIGN_IN_REQUIRED
    }

    /** Asks for an account: the answer comes back through GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        return Tasks.forResult(null);
    }
}
