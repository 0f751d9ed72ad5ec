// Stand-in for the Corona engine (com.ansca.corona): the game's activity. It makes the Corona
// runtime when created, and the runtime exits, telling the listeners, when it is destroyed.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {
    private CoronaRuntime runtime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.activity = this;
        // Unlike Corona, listeners hear only onExiting, never onLoaded.
        runtime = new CoronaRuntime();
    }

    public CoronaRuntime getRuntime() {
        return runtime;
    }

    @Override
    protected void onDestroy() {
        runtime.exit();
        CoronaEnvironment.activity = null;
        super.onDestroy();
    }
}
