// Stand-in for the cocos2d-x Facebook plugin: logs what it is handed.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class FacebookWrapper {
	private static final String TAG = "FacebookWrapper";
	private static final Proxy sProxy = new Proxy();

	public static class Proxy {
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
		}
	}

	public static void onCreate(Activity activity) {
		Log.d(TAG, "onCreate " + activity);
	}

	public static void onResume(Activity activity) {
		Log.d(TAG, "onResume " + activity);
	}

	public static Proxy getProxy() {
		return sProxy;
	}
}
