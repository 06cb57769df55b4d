/*
 * Keeps every submitted score in a static map by leaderboard id, and answers top-score loads by
 * sorting a copy ascending and taking the first maxResults.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' LeaderboardsClient: not the real library; scores kept in
 * memory (see Games). Lower scores (times) are better; time span and collection are not told apart.
 */
public class LeaderboardsClient {
    /** The scores submitted, by leaderboard id. */
    public static final Map<String, List<Long>> SCORES = new ConcurrentHashMap<>();

    LeaderboardsClient() {
    }

    public void submitScore(String leaderboardId, long score) {
        SCORES.computeIfAbsent(leaderboardId, id -> Collections.synchronizedList(new ArrayList<>())).add(score);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    /**
     * Span, collection and forceReload are ignored here, unlike Play services.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection,
                                                               int maxResults, boolean forceReload) {
        List<Long> sorted = new ArrayList<>(SCORES.getOrDefault(leaderboardId, Collections.emptyList()));
        Collections.sort(sorted);
        List<LeaderboardScore> top = new ArrayList<>();
        for (int i = 0; i < sorted.size() && i < maxResults; i++) {
            top.add(new LeaderboardScore(sorted.get(i)));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(top))));
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
