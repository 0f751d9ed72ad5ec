// Stand-in for Google Play Games, a sign-in service: the player's achievements, which the host
// gives it. Requests succeed only on a connected client, and updates only for achievements held.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests on a client not yet connected end with a failed status in this stub, where Play Games
 * throws IllegalStateException; load ignores forceReload, which in Play Games fetches from the
 * server instead of the cache.
 */
public class Achievements {
    private final List<Achievement> held = new ArrayList<Achievement>();

    public interface LoadAchievementsResult {
        Status getStatus();

        AchievementBuffer getAchievements();

        void release();
    }

    public interface UpdateAchievementResult {
        Status getStatus();
    }

    /** Gives the player an achievement, as Play Games holds it, in place of one with its id. */
    public void give(Achievement achievement) {
        held.remove(find(achievement.getAchievementId()));
        held.add(achievement);
    }

    private Achievement find(String id) {
        for (Achievement achievement : held) {
            if (achievement.getAchievementId().equals(id)) {
                return achievement;
            }
        }
        return null;
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    public PendingResult<LoadAchievementsResult> load(final GoogleApiClient client, boolean forceReload) {
        final AchievementBuffer buffer = new AchievementBuffer(held);
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public Status getStatus() {
                return new Status(client.isConnected());
            }

            @Override
            public AchievementBuffer getAchievements() {
                return buffer;
            }

            @Override
            public void release() {
            }
        });
    }

    private PendingResult<UpdateAchievementResult> updated(final boolean success) {
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            @Override
            public Status getStatus() {
                return new Status(success);
            }
        });
    }

    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
        Achievement achievement = find(id);
        boolean success = client.isConnected() && achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL;
        if (success) {
            achievement.setSteps(numSteps);
        }
        return updated(success);
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        Achievement achievement = find(id);
        boolean success = client.isConnected() && achievement != null;
        if (success) {
            achievement.unlock();
        }
        return updated(success);
    }
}
