// Stand-in for Google Play Games, a sign-in service: one of the player's achievements.
package com.google.android.gms.games.achievement;

/**
 * Play Games declares Achievement as an interface that apps cannot construct; here it is a class
 * with a public constructor.
 */
public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String id;
    private final int type;
    private int state;
    private int currentSteps;
    private final int totalSteps;

    public Achievement(String id, int type, int state, int currentSteps, int totalSteps) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.currentSteps = currentSteps;
        this.totalSteps = totalSteps;
    }

    public String getAchievementId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    public int getCurrentSteps() {
        return currentSteps;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    void setSteps(int steps) {
        currentSteps = Math.min(Math.max(currentSteps, steps), totalSteps);
        if (currentSteps == totalSteps) {
            state = STATE_UNLOCKED;
        }
    }

    void unlock() {
        state = STATE_UNLOCKED;
    }
}
