// Stand-in for Google Play Games, a sign-in service: its API and the player's achievements.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;

public class Games {
    public static final Object API = "Games.API";
    public static final Object SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    public static final Achievements Achievements = new Achievements();
}
