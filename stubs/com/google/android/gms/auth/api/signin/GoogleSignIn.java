package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play services' GoogleSignIn: not the real library; Google's sign-in service
 * is not rebuilt. The process keeps at most one signed-in account. Whoever answers the sign-in
 * intent (under Robolectric the test or run playing the user) names the account in the result
 * intent's String extra "account"; a result without it is a cancelled sign-in. Tests start signed
 * out by signing out through a client (GoogleSignInClient.signOut()).
 */
public class GoogleSignIn {
    static volatile GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra("account");
        if (name == null) {
            return Tasks.forException(new ApiException(12501, "sign-in cancelled")); // SIGN_IN_CANCELLED
        }
        account = new GoogleSignInAccount(name);
        return Tasks.forResult(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }
}
