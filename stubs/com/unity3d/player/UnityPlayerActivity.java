// Stand-in for Unity's exported player activity (com.unity3d.player, an engine not on Maven
// Central): a plain Activity that shows an empty view where the Unity player would run.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
