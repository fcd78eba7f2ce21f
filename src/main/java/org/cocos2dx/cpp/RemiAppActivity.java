/*
 * Hosts a Cocos2d-x game on Android and bridges it to platform services through static native
 * methods. onCreate registers a battery receiver that pushes percentage changes to native code,
 * lays a logo image over the game frame, and creates a main-thread handler. onCloseLogoActivity
 * later runs a background thread that lowers logo_alpha and posts to that handler until the logo
 * is removed. Requests such as startAlbumSelection, sendSMS, showWebView and startGoogleMsgReg
 * launch activities or system services and report back through albumSelectionCallback,
 * sendSMSResultCallback and nativeSendGoogleMsgRegid2Server. GCM registration ids are kept in
 * shared preferences together with the app version code, and lifecycle events are forwarded to
 * plugin, Facebook and local notification helpers.
 */
package org.cocos2dx.cpp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.superant.tool.LocalNotification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PluginWrapper;

public class RemiAppActivity extends Cocos2dxActivity {

	private WebView m_webView;

	@Override
	protected void onLoadNativeLibraries() {
		super.onLoadNativeLibraries();
	}

	private AudioManager mAudioManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Needed by onKeyDown, which sets the music stream volume directly.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		context = getApplicationContext();
		// The logo sits on top of the GL view in the shared frame and stays there until the fade
		// started by onCloseLogoActivity removes it.
		mLogoView = new ImageView(this);
		mLogoView.setImageResource(R.drawable.logo);
		mFrameLayout.addView(mLogoView);
		mBatteryInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Converts the raw level to a percentage: level 50 on scale 200 gives 50*100/200 =
				// 25. A missing level gives 0, and a missing scale falls back to 100.
				int battery = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
						/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Only changes reach native code. Because currentBattery starts at 0, a first
				// reading of 0% is not reported.
				if (battery != currentBattery) {
					currentBattery = battery;
					nativeOnBatteryChanged(battery);
				}
			}
		};
		// Battery-changed is a sticky broadcast, so the receiver also gets the current state right
		// after registering.
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		//Get Local Notification
		LocalNotification.getInstance();
		// Built in onCreate without an explicit looper, so it runs on the main thread. The fade
		// thread posts here because views may only be changed on the UI thread.
		mHandler =  new Handler(){
		    @Override
		    public void handleMessage(Message msg) {
		        super.handleMessage(msg);
				if(mLogoView!=null)
				{
					Log.d("updatelogoAlpha",""+logo_alpha);
					mLogoView.setImageAlpha(logo_alpha);
					mLogoView.invalidate();
				}
		        //UI Thread work here
				if(isLogoShown==false)
				{
					Log.d(TAG,"remove logo come here");
					mFrameLayout.removeView(mLogoView);
					mLogoView =null;
				}
		    }
		}; 
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mBatteryInfoReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		PluginWrapper.onResume();
		FacebookWrapper.onResume(this);
		 LocalNotification.getInstance().onResume(false);
		 AppEventsLogger.activateApp(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		PluginWrapper.onPause();
		LocalNotification.getInstance().onPause(false);
		 AppEventsLogger.deactivateApp(this);
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		 // Requests RGB565 colour with no alpha channel, a 16-bit depth buffer and an 8-bit
		 // stencil buffer.
		 glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        // Plugins are initialised and given the GL view before it is returned to the engine.
        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(glSurfaceView);
        FacebookWrapper.onCreate(this);
        return glSurfaceView;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
			// Facebook sees every result first. Plugins then get a chance, and the base class
			// handles only what they did not consume. Request 1001 is checked afterwards in every
			// case.
			FacebookWrapper.getProxy().onActivityResult(requestCode, resultCode, data);
		if (!PluginWrapper.onActivityResult( requestCode, resultCode, data)) {
			 super.onActivityResult(requestCode, resultCode, data);
		}
	    if(requestCode == 1001)
	    {
	    	// On cancel or error, "-1" is reported in place of an image URL.
	    	if(resultCode!=RESULT_OK)
	    	{
	    			String output="-1";
	    			// A cancelled album screen may return no data; then the type it was started with is reported.
	    			int type = data != null ? data.getExtras().getInt("type") : albumType;
	    			albumSelectionCallback(output,type);
	    			Log.e("appActivity","onActivityResult resultCode err");
	    	}
	    	else
	    	{
			    // The success path reads the URL and type that the album screen placed in its
			    // result extras.
			    String imgurl = data.getExtras().getString("imageUrl");
			    Log.d("appActivity imgurl", imgurl);
			    int type = data.getExtras().getInt("type");
				albumSelectionCallback(imgurl, type);
				 Log.d("appActivity","onActivityResult");
	    	}
	    }
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	public void startAlbumSelection(int type)
	{
		Log.d("appActivity","startAlbumSelection"); 
		Intent intent = new  Intent(RemiAppActivity.this,AlbumActivity.class);
		intent.putExtra("type", type);
		// Remembered for the cancel path in onActivityResult, which may receive no data.
		albumType = type;
		startActivityForResult(intent, 1001);
	}
	
	private int albumType;
	/* select an image from album */
	public static native void albumSelectionCallback(String imageUrl, int type);
	public static native void sendSMSResultCallback(int result);
	public static final String EXTRA_MESSAGE = "message";

	public void sendSMS(String phoneNumber, String messageText)
	{
		Log.d("sendSMS","sendSMS");
		SmsManager smsManager = SmsManager.getDefault();
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		// The same sent and delivered intents serve every part of a long message.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);

		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
		Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
		PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0, deliverIntent, 0);
		// The game hears the sent result of the first part once.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				unregisterReceiver(this);
				// The result code from the SMS manager, such as Activity.RESULT_OK on success,
				// goes straight to native code.
				sendSMSResultCallback(getResultCode());
			}
		}, new IntentFilter(SENT_SMS_ACTION));
		// Splits text that is longer than one SMS into several parts.
		ArrayList<String> messages = smsManager.divideMessage(messageText);

		for (String str : messages) {
			// send each message part with the same pending intents
			smsManager.sendTextMessage(
					phoneNumber, 
		            null,
		            str,
		            sentPI,
		            deliverPI);
		}
	}
	public void showWebView(String webviewUrl,String appStoreUrl){
		Log.d("appActivity","showWebView");
		Log.d("appActivity appStoreUrl" ,appStoreUrl);
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		Log.d("appActivity appStoreUrl " ,""+result);
		// The Play Store route needs Play Services and a URL. The literal text "null" counts as no
		// URL.
		if(result==ConnectionResult.SUCCESS&&(appStoreUrl!=null&&!appStoreUrl.equalsIgnoreCase("null")))
		{
			Log.d("show ","appStoreUrl");
			// Starts the store's URL handler activity directly, with the given URL as its data.
			Intent intentStore =getPackageManager().getLaunchIntentForPackage("com.android.vending");
			intentStore.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
			intentStore.setData(Uri.parse(appStoreUrl));
			startActivity(intentStore);
		}
		else
		{
			// The fallback shows webviewUrl in the app. Its result under 1002 is seen only by the
			// generic forwarding in onActivityResult.
			Intent intent = new  Intent(RemiAppActivity.this,AppWebView.class);
			Log.d("show ","webViewUrl");
			intent.putExtra("url", webviewUrl);
			startActivityForResult(intent,1002);
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		int volume;

		// Volume keys change the music stream by one step and show the system volume UI. Returning
		// true consumes them, so the base class never sees them; every other key goes to the base
		// class.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volume + 1, AudioManager.FLAG_SHOW_UI);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					volume - 1, AudioManager.FLAG_SHOW_UI);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}								
	///Battery Info Handle//////////
	private BroadcastReceiver mBatteryInfoReceiver = null;
	/**
	 * Last percentage sent to native code.
	 */
	private int currentBattery = 0;
	private BroadcastReceiver mGcntest =null;
	public static native void nativeOnBatteryChanged(int newCapacity);
	private ImageView mLogoView=null;
	/**
	 * Written by the fade thread through updatelogoAlpha and read by mHandler on the UI thread.
	 */
	int logo_alpha=255;
	Handler mHandler;
	/**
	 * Cleared by the last fade step. This ends the fade loop and tells the handler to remove the
	 * logo.
	 */
	boolean isLogoShown=true;
	/////Google Message/////////
	  static final String TAG = "RemiAppActivity";
      String SENDER_ID = "YOUR_GCM_SENDER_ID";
      static final String GOOGLETAG = "Google Message";
      GoogleCloudMessaging gcm;
      Context context;
      String regid;
      public static final String PROPERTY_REG_ID = "101220792365";
      private static final String PROPERTY_APP_VERSION = "appVersion";
      private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

      /**
       * Supplies increasing message ids for upstream sends.
       */
      AtomicInteger msgId = new AtomicInteger();
      public void startGoogleMsgReg(){
    	  Log.d("startGoogleMsgReg"," startGoogleMsgReg ");
    	    // Check device for Play Services APK.
    	    if (checkPlayServices()) {
    	        gcm = GoogleCloudMessaging.getInstance(this);
    	        regid = getRegistrationId(context);

    	        // A valid stored id is unregistered before a new registration is made. This call
    	        // blocks on the network in the calling thread, and registration then runs either
    	        // way.
    	        if (!regid.isEmpty()) {
    	        	 try {
						gcm.unregister();
					} catch (IOException e) {
						e.printStackTrace();
					}
    	        }
    	        registerInBackground();
    	    } else {
    	        Log.i(GOOGLETAG, "No valid Google Play Services APK found.");
    	    }
    	    Log.d("startGoogleMsgReg"," start to send intent ");
      }
      
      private boolean checkPlayServices() {
    	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
    	    Log.d("checkPlayServices"," result "+resultCode);
    	    // Only full success counts; any other status code returns false.
    	    return resultCode == ConnectionResult.SUCCESS;
    	}
      
      private void storeRegistrationId(Context context, String regId) {
    	    final SharedPreferences prefs = getGcmPreferences(context);
    	    int appVersion = getAppVersion(context);
    	    Log.i(GOOGLETAG, "Saving regId on app version " + appVersion);
    	    SharedPreferences.Editor editor = prefs.edit();
    	    // The id is stored together with the version code, so getRegistrationId can reject it
    	    // after an app update.
    	    editor.putString(PROPERTY_REG_ID, regId);
    	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
    	    // commit writes synchronously; here it runs on the background thread of
    	    // registerInBackground.
    	    editor.commit();
      }
      
      private String getRegistrationId(Context context) {
    	  Log.d("getRegistrationId","getRegistrationId");
    	    final SharedPreferences prefs = getGcmPreferences(context);
    	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
    	    if (registrationId.isEmpty()) {
    	        Log.i(GOOGLETAG, "Registration not found.");
    	        return "";
    	    }
    	    else
    	    {
    	    	Log.d("getRegistrationId","id stored "+registrationId);
    	    }
    	    // Check if app was updated; if so, it must clear the registration ID
    	    // since the existing regID is not guaranteed to work with the new
    	    // app version.
    	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    	    int currentVersion = getAppVersion(context);
    	    if (registeredVersion != currentVersion) {
    	        Log.i(GOOGLETAG, "App version changed.");
    	        return "";
    	    }
    	    return registrationId;
    	}
      
      private void registerInBackground() {
    	  Log.d("registerInBackground ","regester in back");
    	    new AsyncTask<Void, Void, String>() {
    	        @Override
    	        protected String doInBackground(Void... params) {
    	            String msg = "";
    	            try {
    	                if (gcm == null) {
    	                    gcm = GoogleCloudMessaging.getInstance(context);
    	                }
    	                regid = gcm.register(SENDER_ID);
    	                msg = "Device registered, registration ID=" + regid;
    	           			           	                
    	                Log.d("registerInBackground ",msg);

    	                sendRegistrationIdToBackend(regid);

    	                // Persist the regID - no need to register again.
    	                storeRegistrationId(context, regid);
    	                Log.d("registerInBackground ","start to send msg");
    	                 // A failed upstream send is logged on its own and does not undo the
    	                 // stored id.
    	                 try {
    	                        Bundle data = new Bundle();
    	                        data.putString("my_message", "Hello World");
    	                        data.putString("my_action",
    	                                "com.google.android.gcm.demo.app.ECHO_NOW");
    	                        String id = Integer.toString(msgId.incrementAndGet());
    	                        gcm.send(SENDER_ID + "@gcm.googleapis.com", id, data);
    	                    } catch (IOException ex) {
    	                        String msgsent = "Error :" + ex.getMessage();
    	                        Log.d("registerInBackground "," send exception "+msgsent);
    	                    }
    	            } catch (IOException ex) {
    	                msg = "Error :" + ex.getMessage();
    	            }
    	            return msg;
    	        }

    	        @Override
    	        protected void onPostExecute(String msg) {
    	        	// Runs on the main thread with either the success text or the error text.
    	        	Log.d("onPostExecute ",msg);
    	        }
    	    }.execute(null, null, null);
    	}
      private static int getAppVersion(Context context) {
    	    try {
    	        PackageInfo packageInfo = context.getPackageManager()
    	                .getPackageInfo(context.getPackageName(), 0);
    	        // This version code ties the stored id to the installed build.
    	        return packageInfo.versionCode;
    	    } catch (PackageManager.NameNotFoundException e) {
    	        // should never happen
    	        throw new RuntimeException("Could not get package name: " + e);
    	    }
    	}
      
      private SharedPreferences getGcmPreferences(Context context) {
    	    // The context argument is not used. The activity's own private preferences file, named
    	    // after the class, is read.
    	    return getSharedPreferences( RemiAppActivity.class.getSimpleName(),
    	            Context.MODE_PRIVATE);
      }
      public static native void nativeSendGoogleMsgRegid2Server(String regid);
      private void sendRegistrationIdToBackend(String regid) {
     	nativeSendGoogleMsgRegid2Server(regid);
      }
      
      
      
      private void AppFlyerSendLoginTrack(String userId)
	  {
						
	  }
	  public void onCloseLogoActivity()
	  {
			Log.d("appActivity","onGameLoadComplete");
			try 
			{
				// The fade runs on its own thread so the sleep loop does not block the UI. Each
				// step posts to mHandler.
				new Thread(new Runnable() {
					   @Override
					   public void run() {
						   Log.d(TAG,"remove logo");
						   // fade the logo out step by step until it is gone
						   while(isLogoShown&&mLogoView!=null)
						   {
							   try {
									Thread.sleep(10);
									Log.d("thread"," updatelogoAlpha ");
									updatelogoAlpha();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
						   }
					   }
					}).start();
					
			} catch (Exception e) {
				e.printStackTrace();
			}
	  }
	  private void updatelogoAlpha()
	  {
		  // Each step lowers the alpha by 8 until it would go below zero, then pins it at 0 and
		  // clears isLogoShown, which stops the fade loop. From 255 that is 31 steps down to 7 and one
		  // more to 0, so about 32 ticks of roughly 10 ms each.
		  if(logo_alpha-8>=0)
		  {
			  logo_alpha -=8;
		  }
		  else
		  {
			  logo_alpha=0;
			  isLogoShown=false;
		  }
		  // Every step, including the last, posts one message. The handler then applies the alpha
		  // and, on the last step, removes the view.
		  mHandler.sendMessage(mHandler.obtainMessage());
	  }
}
