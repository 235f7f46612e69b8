package com.briridex.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launcher() {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        return i.setClassName(app, r.activityInfo.name);
    }

    @Test
    public void launcherGoesToLoginWithoutSessionAndShowsThePageWithOne() throws Exception {
        Activity main = Host.start(launcher());
        assertTrue(main instanceof MainActivity && main.isFinishing());
        assertTrue(Host.startNext(main) instanceof LoginActivity);

        Session.set(app, "13800138000");
        main = Host.start(launcher());
        assertFalse(main.isFinishing());
        WebView web = (WebView) shadowOf(main).getContentView();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("BriridexDb"));
        assertNotNull(app.getAssets().open("index.html"));
    }
}
