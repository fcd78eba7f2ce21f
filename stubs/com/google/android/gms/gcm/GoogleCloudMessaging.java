// Stand-in for Google Cloud Messaging, Google's push server: registers locally and logs what it sends.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private static final String TAG = "GoogleCloudMessaging";
	private static GoogleCloudMessaging sInstance;
	private String mRegistrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/**
	 * The real register gets its ID from Google's servers; this stub returns a fresh random UUID
	 * locally.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		mRegistrationId = UUID.randomUUID().toString();
		return mRegistrationId;
	}

	public synchronized void unregister() throws IOException {
		mRegistrationId = null;
	}

	public synchronized void send(String to, String msgId, Bundle data) throws IOException {
		if (mRegistrationId == null) {
			throw new IOException("not registered");
		}
		Log.d(TAG, "send " + msgId + " to " + to + ": " + data);
	}
}
