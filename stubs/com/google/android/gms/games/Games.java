// Stand-in for Google Play Games' Games API: keeps achievements (steps, unlocked) and best
// leaderboard scores per client in memory; the screen intents carry what is kept as extras.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Games {
    public static class Achievements {
        private static final Map<GoogleApiClient, Map<String, Integer>> steps = new HashMap<>();
        private static final Map<GoogleApiClient, Set<String>> unlocked = new HashMap<>();

        public static void setSteps(GoogleApiClient client, String id, int n) {
            steps.computeIfAbsent(client, c -> new HashMap<>()).merge(id, n, Math::max);
        }

        public static void increment(GoogleApiClient client, String id, int n) {
            steps.computeIfAbsent(client, c -> new HashMap<>()).merge(id, n, Integer::sum);
        }

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.computeIfAbsent(client, c -> new LinkedHashSet<>()).add(id);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
            for (Map.Entry<String, Integer> e : steps.getOrDefault(client, new HashMap<>()).entrySet()) {
                intent.putExtra(e.getKey(), (int) e.getValue());
            }
            intent.putExtra("unlocked", unlocked.getOrDefault(client, new LinkedHashSet<>()).toArray(new String[0]));
            return intent;
        }
    }

    public static class Leaderboards {
        private static final Map<GoogleApiClient, Map<String, Long>> scores = new HashMap<>();

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.computeIfAbsent(client, c -> new HashMap<>()).merge(leaderboardId, score, Math::max);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            Intent intent = new Intent("com.google.android.gms.games.SHOW_LEADERBOARD");
            intent.putExtra("leaderboard_id", leaderboardId);
            Long best = scores.getOrDefault(client, new HashMap<>()).get(leaderboardId);
            if (best != null) {
                intent.putExtra("score", (long) best);
            }
            return intent;
        }
    }
}
