// Stand-in for the Unity engine's UnityPlayerActivity, which the game brings at run time. The
// engine is not rebuilt here: this plain Activity only lets the plug-in's activities compile and
// start under Robolectric.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
