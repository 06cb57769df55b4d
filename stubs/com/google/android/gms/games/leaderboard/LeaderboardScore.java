package com.google.android.gms.games.leaderboard;

/** Stand-in for Google Play services' LeaderboardScore: not the real library; one score. */
public class LeaderboardScore {
    private final long rawScore;

    public LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}
