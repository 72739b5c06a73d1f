/*
 * Reads push settings stored as JSON under "push_config" in the "golden" preferences and starts
 * Firebase and OneSignal only when their ids are present. Any exception is swallowed, so a bad
 * config never stops startup.
 */
package com.lorrilio.genel2;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class GoldenApplication extends Application {
    /**
     * True only once OneSignal has been initialized in this process.
     */
    public static boolean osStarted;
    /**
     * Firebase needs both an app id and an API key. OneSignal logs in with the stored installation
     * id only when it is non-empty.
     */
    @Override public void onCreate(){ super.onCreate(); try { JSONObject config = new JSONObject(getSharedPreferences("golden",MODE_PRIVATE).getString("push_config","{}")); if(!config.optString("fcm_app_id").isEmpty()&&!config.optString("fcm_api_key").isEmpty()) FirebaseApp.initializeApp(this,new FirebaseOptions.Builder().setApplicationId(config.optString("fcm_app_id")).setApiKey(config.optString("fcm_api_key")).setProjectId(config.optString("fcm_project_id")).setGcmSenderId(config.optString("fcm_sender_id")).build()); if(!config.optString("onesignal_app_id").isEmpty()){ OneSignal.initWithContext(this,config.optString("onesignal_app_id")); String installation = getSharedPreferences("golden",MODE_PRIVATE).getString("installation",""); if(!installation.isEmpty()) OneSignal.login(installation); osStarted=true; }}catch(Exception ignored){}}}
