package com.lorrilio.genel2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startShowsTheAppAndNotificationLinksOpenUnderTheOrigin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        WebView web = web(controller.get());
        assertEquals("https://app.orbit.example/orbit-app/", shadowOf(web).getLastLoadedUrl());

        controller.newIntent(new Intent(launch).putExtra("link", "/orbit-app/news/7"));
        assertEquals("https://app.orbit.example/orbit-app/news/7", shadowOf(web).getLastLoadedUrl());
        controller.newIntent(new Intent(launch).putExtra("link", "https://elsewhere.example/orbit-app/"));
        assertEquals(MainActivity.RECOVERY, shadowOf(web).getLastLoadedUrl());
    }
}
