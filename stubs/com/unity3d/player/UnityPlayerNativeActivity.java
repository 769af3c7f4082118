// Stand-in for the Unity engine's native activity: a plain Activity with no engine, renderer or
// game behind it, so that the activity built on it runs under the host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
