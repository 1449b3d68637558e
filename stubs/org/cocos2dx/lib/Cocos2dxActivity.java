// Stand-in for the Cocos2d-x engine's base activity, which is not served by any registry. It has no
// GL surface: work for the GL thread runs on the UI thread instead.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
