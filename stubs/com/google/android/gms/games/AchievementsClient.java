package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Google Play services' AchievementsClient: not the real library; achievements kept in memory (see Games). */
public class AchievementsClient {
    /** Ids of the unlocked achievements. */
    public static final Set<String> UNLOCKED = ConcurrentHashMap.newKeySet();
    /** Steps added so far, by incremental achievement id. */
    public static final Map<String, Integer> STEPS = new ConcurrentHashMap<>();

    AchievementsClient() {
    }

    public void unlock(String id) {
        UNLOCKED.add(id);
    }

    public void increment(String id, int numSteps) {
        STEPS.merge(id, numSteps, Integer::sum);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
