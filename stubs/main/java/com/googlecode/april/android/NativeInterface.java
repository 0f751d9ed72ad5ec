// Stand-in for the April engine: its Java side holds the game's activity, which the bridges use.
package com.googlecode.april.android;

public class NativeInterface {
    public static android.app.Activity Activity;
}
