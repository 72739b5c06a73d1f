/*
 * Turns Firebase data messages into system notifications, at most one per message id, and reports
 * receipts to the server. onMessageReceived filters messages and calls show. show checks eligible,
 * permission and channel state, gets a large icon from notificationImage, and then posts. A
 * successful show triggers ack, which sends the receipt through sendReceipt. All state lives in
 * the "golden" preferences: the session "token", "reset_required", "notification_floor" and one
 * "phone_shown_" flag per id.
 */
package com.lorrilio.genel2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * The new token is saved before the session check, so it is kept even when no upload happens. The
 * upload is skipped without a session token. Errors are ignored, so a failed upload is not retried
 * here. Reading the response code completes the request.
 */
public class GoldenMessagingService extends FirebaseMessagingService { @Override public void onNewToken(String t){ getSharedPreferences("golden",MODE_PRIVATE).edit().putString("fcm_token",t).apply(); HttpURLConnection c=null; try { String session=getSharedPreferences("golden",MODE_PRIVATE).getString("token",""); if(session.isEmpty())return; c=(HttpURLConnection)new URL("https://app.orbit.example/orbit-app/api/push-token").openConnection(); c.setRequestMethod("POST"); c.setConnectTimeout(5000); c.setReadTimeout(5000); c.setDoOutput(true); c.setRequestProperty("Authorization","Bearer "+session); c.setRequestProperty("Content-Type","application/json"); try(OutputStream o=c.getOutputStream()){o.write(new JSONObject().put("fcm_token",t).toString().getBytes(StandardCharsets.UTF_8));} c.getResponseCode(); }catch(Exception ignored){}finally{if(c!=null)c.disconnect();} }
/**
 * Only data whose "golden_app" matches the route is handled, and missing fields get defaults. A
 * receipt is sent whenever show returns true, including for an id already shown. The retry runs on
 * a new thread because network calls are not allowed on the main looper. sendReceipt returns 0
 * when there is no session or on any error. In eligible, with a floor of 120, id "121" passes,
 * "120" fails and "abc" returns false. The default id "0" never passes, because the floor is at
 * least 0.
 */
@Override public void onMessageReceived(RemoteMessage m){ Map<String,String> d=m.getData(); if("orbit-app".equals(d.get("golden_app"))&&show(this,d.getOrDefault("message_id","0"),d.getOrDefault("title","Orbit"),d.getOrDefault("body","Yeni bildiriminiz var"),d.getOrDefault("link",""),d.getOrDefault("image",""))) ack(this,d.getOrDefault("message_id","0"),"received");} public static void ack(final Context c,final String id,final String state){ /* on 409 the receipt is retried once after a delay */ if(sendReceipt(c,id,state)!=409)return; new Handler(Looper.getMainLooper()).postDelayed(()->new Thread(()->sendReceipt(c,id,state)).start(),2500); } private static int sendReceipt(Context c,String id,String state){ HttpURLConnection conn=null; try{ String session=c.getSharedPreferences("golden",MODE_PRIVATE).getString("token",""); if(session.isEmpty())return 0; conn=(HttpURLConnection)new URL("https://app.orbit.example/orbit-app/api/push-receipt").openConnection(); conn.setRequestMethod("POST"); conn.setConnectTimeout(5000); conn.setReadTimeout(5000); conn.setDoOutput(true); conn.setRequestProperty("Authorization","Bearer "+session); conn.setRequestProperty("Content-Type","application/json"); try(OutputStream o=conn.getOutputStream()){o.write(new JSONObject().put("message_id",id).put("state",state).toString().getBytes(StandardCharsets.UTF_8));} return conn.getResponseCode();}catch(Exception ignored){return 0;}finally{if(conn!=null)conn.disconnect();} } public static boolean eligible(Context c,String id){ SharedPreferences p=c.getSharedPreferences("golden",MODE_PRIVATE); try{return !p.getString("token","").isEmpty()&&!p.getBoolean("reset_required",false)&&Long.parseLong(id)>p.getLong("notification_floor",0);}catch(NumberFormatException ignored){return false;} } public static boolean show(Context c,String id,String title,String body,String link){return show(c,id,title,body,link,"");}
    /**
     * A path starting with "/" is prefixed with the origin. The name must be lowercase hex with a
     * png, jpg or webp extension. Redirects are not followed, so only a direct 200 is read.
     * Reading stops once the buffer passes 4194304 bytes, and the later size check rejects it. For
     * the sample size, a 2000 px side gives 2000, 1000 and then 500, all above 384, so sample ends
     * at 8 (250 px). Any failure falls back to the launcher_legacy drawable.
     */
    private static Bitmap notificationImage(Context c,String raw){ String url=raw.startsWith("/")?"https://app.orbit.example"+raw:raw; HttpURLConnection conn=null; try{ if(!url.startsWith("https://app.orbit.example/orbit-app/assets/uploads/")||!url.substring("https://app.orbit.example/orbit-app/assets/uploads/".length()).matches("[a-f0-9]+[.](png|jpg|webp)"))throw new IllegalArgumentException("invalid"); conn=(HttpURLConnection)new URL(url).openConnection(); conn.setInstanceFollowRedirects(false); conn.setConnectTimeout(1700); conn.setReadTimeout(1700); if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IllegalArgumentException("invalid"); try(InputStream in=conn.getInputStream()){ ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buffer=new byte[8192]; int read; while((read=in.read(buffer))!=-1&&out.size()<=4194304)out.write(buffer,0,read); byte[] bytes=out.toByteArray(); if(bytes.length>4194304)throw new IllegalArgumentException("large"); BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds); if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IllegalArgumentException("invalid"); int sample=1; while(Math.max(bounds.outWidth,bounds.outHeight)/sample>384)sample*=2; BitmapFactory.Options decode=new BitmapFactory.Options(); decode.inSampleSize=sample; Bitmap image=BitmapFactory.decodeByteArray(bytes,0,bytes.length,decode); if(image!=null)return image; throw new IllegalArgumentException("invalid"); }}catch(Exception ignored){ return BitmapFactory.decodeResource(c.getResources(),R.drawable.launcher_legacy); }finally{ if(conn!=null)conn.disconnect(); } }
/**
 * Synchronized, so two calls for one id cannot both pass the shown check before the flag is
 * written. An already-shown id returns true, letting duplicates still be acknowledged. Denied
 * permission, disabled notifications or a muted channel return false. id.hashCode() serves as both
 * request code and notification id, so a repeated id replaces its notification and updates its
 * extras. The shown flag is written only after notify succeeds.
 */
public static synchronized boolean show(Context c,String id,String title,String body,String link,String image){ SharedPreferences p=c.getSharedPreferences("golden",MODE_PRIVATE); if(!eligible(c,id))return false; if(p.getBoolean("phone_shown_"+id,false))return true; if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED)return false; NotificationManager m=(NotificationManager)c.getSystemService(NOTIFICATION_SERVICE); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)m.createNotificationChannel(new NotificationChannel("golden_updates","Orbit bildirimleri",NotificationManager.IMPORTANCE_HIGH)); if(!m.areNotificationsEnabled()||(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O&&m.getNotificationChannel("golden_updates").getImportance()==NotificationManager.IMPORTANCE_NONE))return false; Intent i=new Intent(c,MainActivity.class).putExtra("link",link).putExtra("message_id",id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); PendingIntent pi=PendingIntent.getActivity(c,id.hashCode(),i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification.Builder b=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(c,"golden_updates"):new Notification.Builder(c); b.setSmallIcon(R.drawable.ic_notification).setLargeIcon(notificationImage(c,image)).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pi).setAutoCancel(true).setColor(BuildConfig.ACCENT); try{m.notify(id.hashCode(),b.build()); p.edit().putBoolean("phone_shown_"+id,true).apply(); return true;}catch(SecurityException ignored){return false;} }}
