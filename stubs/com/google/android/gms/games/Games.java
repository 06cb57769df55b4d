package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Google Play services' Games: not the real library; the games servers are not
 * rebuilt. The clients keep achievements, leaderboard scores and snapshots in memory for the
 * process (one player); tests clear the public stores on AchievementsClient, LeaderboardsClient
 * and SnapshotsClient between tests.
 */
public class Games {
    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(activity.getApplicationContext());
    }
}
