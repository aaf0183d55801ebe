// Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity to extend. As the host
// does, onNewIntent makes a newly delivered intent the activity's own, so that the SDK's
// onNewIntent / onResume pair reads it through getIntent().
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
