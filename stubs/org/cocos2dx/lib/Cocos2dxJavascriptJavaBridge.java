// Stand-in for the Cocos2d-x engine's JS bridge, which is not served by any registry. There is no
// JS engine here: each script is written to the log under this class's name, so that a run or a
// test can read what JS was given.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
