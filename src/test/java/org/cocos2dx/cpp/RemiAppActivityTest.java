/*
 * Robolectric tests that drive RemiAppActivity through launch, pause and resume, volume keys, the
 * album picker, SMS sending, the web view and store link, push registration, logo removal and
 * battery broadcasts. ShadowRemiAppActivity replaces the native callbacks with recorders that
 * append one string each to the shared calls list. clearCalls empties that list before every test,
 * so each test asserts the exact sequence of calls that reach the native side.
 * ShadowDeviceSmsManager records every sent part and the last sent PendingIntent.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RemiAppActivityTest.ShadowRemiAppActivity.class, RemiAppActivityTest.ShadowDeviceSmsManager.class})
public class RemiAppActivityTest {
	/** Records the calls that the activity makes into the game's native half. */
	@Implements(RemiAppActivity.class)
	public static class ShadowRemiAppActivity extends ShadowActivity {
		/**
		 * Static, so the shadow's static methods and every test share this one list.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

		@Implementation
		protected static void albumSelectionCallback(String imageUrl, int type) {
			calls.add("albumSelectionCallback(" + imageUrl + ", " + type + ")");
		}

		@Implementation
		protected static void sendSMSResultCallback(int result) {
			calls.add("sendSMSResultCallback(" + result + ")");
		}

		@Implementation
		protected static void nativeOnBatteryChanged(int newCapacity) {
			calls.add("nativeOnBatteryChanged(" + newCapacity + ")");
		}

		@Implementation
		protected static void nativeSendGoogleMsgRegid2Server(String regid) {
			calls.add("nativeSendGoogleMsgRegid2Server(" + regid + ")");
		}
	}

	/** Stands for the device's SMS service, which Robolectric lacks, and records each part sent. */
	@Implements(SmsManager.class)
	public static class ShadowDeviceSmsManager extends ShadowSmsManager {
		static final List<String> parts = new ArrayList<>();
		static PendingIntent sentIntent;

		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// Uses the platform's own splitting, so a 200-character text comes back as more than
			// one part, as the SMS test checks.
			return SmsMessage.fragmentText(text);
		}

		@Implementation
		protected void sendTextMessage(String destinationAddress, String scAddress, String text,
				PendingIntent sentIntent, PendingIntent deliveryIntent) {
			parts.add(destinationAddress + "|" + text);
			// Keeps only the latest sent intent; the SMS test fires it to report the send result.
			ShadowDeviceSmsManager.sentIntent = sentIntent;
		}
	}

	private final List<String> calls = ShadowRemiAppActivity.calls;

	@Before
	public void clearCalls() {
		calls.clear();
	}

	// setup() runs create, start, postCreate, resume and visible, so the returned activity is
	// fully resumed.
	private static RemiAppActivity launch() {
		return Robolectric.buildActivity(RemiAppActivity.class).setup().get();
	}

	// Runs everything queued on the main looper, so posted broadcasts, pending intents and UI
	// callbacks take effect before the asserts.
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The availability check in this project only looks up this package name, so installing a bare
	// PackageInfo makes Play services count as present.
	private static void installPlayServices(Activity activity) {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(playServices);
	}

	@Test
	public void launchShowsTheGlViewAndKeepsTheScreenOn() {
		RemiAppActivity activity = launch();
		ViewGroup frame = (ViewGroup) shadowOf(activity).getContentView();
		assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void pauseSchedulesTheComeBackReminderAndResumeCancelsIt() throws Exception {
		ActivityController<RemiAppActivity> controller = Robolectric.buildActivity(RemiAppActivity.class).setup();
		RemiAppActivity activity = controller.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		controller.pause();
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The 60000 ms delta allows a minute between the pause and this check.
		assertEquals(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, alarm.triggerAtTime, 60000);
		// Fires the alarm as the system would; once the looper idles, Receiver posts the reminder.
		alarm.operation.send();
		idle();
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Remi", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Resume must cancel both the pending alarm and the notification already posted.
		controller.resume();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void volumeKeysMoveTheMusicVolumeByOneStep() {
		RemiAppActivity activity = launch();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starting at 5 leaves room for one step in each direction: up to 6, then back to 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void albumSelectionHandsThePickedImageOrACancelToTheGame() throws Exception {
		RemiAppActivity activity = launch();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] image = {1, 2, 3};
		// The first pass returns a picked image and the second a cancel from the system picker;
		// both go through AlbumActivity and back to the game activity.
		for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			activity.startAlbumSelection(3);
			IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(1001, album.requestCode);
			AlbumActivity picker = Robolectric.buildActivity(AlbumActivity.class, album.intent).setup().get();
			// Registers the bytes for the content URI, so AlbumActivity's copy reads {1, 2, 3}.
			shadowOf(picker.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
			Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// The data carries the URI even on cancel; AlbumActivity still reports a cancel
			// because resultCode is not RESULT_OK.
			shadowOf(picker).receiveResult(pick, resultCode, new Intent().setData(picked));
			// Hands AlbumActivity's own result to the game activity, as the system would after
			// finish.
			shadowOf(activity).receiveResult(album.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		}
		// A cancel with null data that never reaches AlbumActivity must still report type 4.
		activity.startAlbumSelection(4);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// Cuts the path out of the first call; for example,
		// "albumSelectionCallback(/x/album_image, 3)" gives "/x/album_image".
		String path = calls.get(0).substring("albumSelectionCallback(".length(), calls.get(0).length() - ", 3)".length());
		assertArrayEquals(image, Files.readAllBytes(Paths.get(path)));
		// "-1" is what the game receives in place of a path when no image was picked.
		assertEquals(Arrays.asList("albumSelectionCallback(" + path + ", 3)", "albumSelectionCallback(-1, 3)", "albumSelectionCallback(-1, 4)"), calls);
	}

	@Test
	public void sendSMSSendsEveryPartAndHandsTheSentResultToTheGame() throws Exception {
		RemiAppActivity activity = launch();
		// 200 characters is more than one SMS holds, so sendSMS must split the text.
		String text = "0123456789".repeat(20);
		activity.sendSMS("5550100", text);
		StringBuilder sent = new StringBuilder();
		for (String part : ShadowDeviceSmsManager.parts) {
			assertTrue(part.startsWith("5550100|"));
			sent.append(part.substring("5550100|".length()));
		}
		assertTrue(ShadowDeviceSmsManager.parts.size() > 1);
		assertEquals(text, sent.toString());
		// Reports success through the captured intent; after idle, the game must receive
		// RESULT_OK, which is -1.
		ShadowDeviceSmsManager.sentIntent.send(Activity.RESULT_OK);
		idle();
		assertEquals(Arrays.asList("sendSMSResultCallback(" + Activity.RESULT_OK + ")"), calls);
	}

	@Test
	public void showWebViewOpensTheStoreOnlyWithPlayServicesAndAStoreUrl() {
		RemiAppActivity activity = launch();
		String storeUrl = "market://details?id=org.cocos2dx.cpp";
		activity.showWebView("https://example.com/", storeUrl);
		IntentForResult web = shadowOf(activity).getNextStartedActivityForResult();
		// Without Play services, even a store URL opens AppWebView for a result with request code
		// 1002.
		assertEquals(1002, web.requestCode);
		AppWebView page = Robolectric.buildActivity(AppWebView.class, web.intent).setup().get();
		assertEquals("https://example.com/", shadowOf((WebView) shadowOf(page).getContentView()).getLastLoadedUrl());

		installPlayServices(activity);
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		// Gives the store's package a launcher activity, so the store counts as installed and
		// launchable.
		packages.addActivityIfNotPresent(store);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(store, launcher);
		// The string "null", not a null reference, must fall back to AppWebView.
		activity.showWebView("https://example.com/", "null");
		assertEquals(AppWebView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.showWebView("https://example.com/", storeUrl);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		// With Play services and a store URL, the URL opens through the store's link handler
		// instead of the web view.
		assertEquals("com.google.android.finsky.activities.LaunchUrlHandlerActivity", opened.getComponent().getClassName());
		assertEquals(storeUrl, opened.getDataString());
	}

	// Queues an empty task on AsyncTask's serial executor and waits up to 10 s for it. That
	// executor runs tasks one at a time in order, so all earlier work has finished by then, and
	// idle() delivers anything it posted to the main thread.
	private static void finishBackgroundWork() throws Exception {
		FutureTask<Void> done = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(10, TimeUnit.SECONDS);
		idle();
	}

	@Test
	public void googleMsgRegistrationHandsANewIdToTheGameAndStoresIt() throws Exception {
		RemiAppActivity activity = launch();
		SharedPreferences prefs = activity.getSharedPreferences("RemiAppActivity", Context.MODE_PRIVATE);
		activity.startGoogleMsgReg();
		finishBackgroundWork();
		// Without Play services, registration must not reach the game.
		assertTrue(calls.isEmpty());

		installPlayServices(activity);
		activity.startGoogleMsgReg();
		finishBackgroundWork();
		String first = prefs.getString(RemiAppActivity.PROPERTY_REG_ID, "");
		assertEquals(Arrays.asList("nativeSendGoogleMsgRegid2Server(" + first + ")"), calls);
		// The app version is stored next to the ID, and the test expects it to be 1.
		assertEquals(1, prefs.getInt("appVersion", 0));

		// Registers again although an ID is stored; each registration yields a new random ID, so
		// first and second differ.
		activity.startGoogleMsgReg();
		finishBackgroundWork();
		String second = prefs.getString(RemiAppActivity.PROPERTY_REG_ID, "");
		assertNotEquals(first, second);
		assertEquals("nativeSendGoogleMsgRegid2Server(" + second + ")", calls.get(1));
	}

	@Test
	public void closingTheLogoFadesItOutOfTheFrame() throws Exception {
		RemiAppActivity activity = launch();
		ViewGroup frame = (ViewGroup) shadowOf(activity).getContentView();
		assertTrue(frame.getChildAt(1) instanceof ImageView);
		activity.onCloseLogoActivity();
		// Polls up to 500 times at 10 ms each, about 5 s, so the fade can end and the logo can be
		// removed.
		for (int i = 0; i < 500 && frame.getChildCount() > 1; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(1, frame.getChildCount());
		assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
	}

	@Test
	public void batteryLevelChangesReachTheGameOnce() {
		RemiAppActivity activity = launch();
		// The repeated 42 must not be forwarded; only a change in level reaches the game.
		for (int level : new int[] {42, 42, 41}) {
			activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		}
		idle();
		assertEquals(Arrays.asList("nativeOnBatteryChanged(42)", "nativeOnBatteryChanged(41)"), calls);
	}
}
