package com.google.android.gms.games.leaderboard;

/** Stand-in for Google Play services' LeaderboardVariant: not the real library; the constants the app uses. */
public interface LeaderboardVariant {
    int TIME_SPAN_ALL_TIME = 2;
    int COLLECTION_PUBLIC = 0;
}
