// Stand-in for the Unity engine's UnityPlayerActivity: the engine is not rebuilt here,
// so the game's activity is a plain Activity that lets the app's own code start.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
