package com.briridex.prototype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's runner (mvn -q test -Dtest=Launch), not a test: Robolectric is the host, and
 * this plays only the part Android plays at launch. It resolves the manifest's launcher activity,
 * starts it, starts each activity that one starts in turn, and prints each activity's name and the
 * texts shown on the last screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        Intent intent = Host.launcher();
        Activity shown = null;
        while (intent != null) {
            Activity a = Host.start(intent);
            System.out.println("activity: " + a.getClass().getName());
            if (!a.isFinishing()) shown = a;
            intent = shadowOf(a).getNextStartedActivity();
        }
        System.out.println("screen: " + shown.getClass().getSimpleName());
        print(shown.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) System.out.println("  [page] " + ((WebView) v).getUrl());
        else if (v instanceof EditText) System.out.println("  [" + ((EditText) v).getHint() + "] "
                + ((EditText) v).getText());
        else if (v instanceof TextView && ((TextView) v).length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
