package com.lorrilio.genel2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.security.Security;
import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, run by the README's start command and left out of the test run: Robolectric plays the
 * Android host, which creates the application from the manifest and launches its launcher activity,
 * on a device whose keystore is the stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Application: " + screen.getApplication().getClass().getName());
        System.out.println("Activity:    " + screen.getClass().getName());
        System.out.println("Loaded URL:  " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Bridge:      window.Golden " + (shadowOf(web).getJavascriptInterface("Golden") != null ? "present" : "missing"));
    }
}
