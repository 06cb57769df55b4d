package com.google.android.gms.games.leaderboard;

import java.util.List;

/** Stand-in for Google Play services' LeaderboardScoreBuffer: not the real library; loaded scores, emptied on release. */
public class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = scores;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int position) {
        return scores.get(position);
    }

    public void release() {
        scores.clear();
    }
}
