/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity, which is not rebuilt
 * here: a plain Activity, so that race can start without the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
