package com.briridex.prototype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: plays Android's part between activities and finds views as a user would. */
final class Host {
    private Host() {}

    /** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
    static <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
            @SuppressWarnings("unchecked") T a = (T) c.get();
            return a;
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /** The manifest's launcher activity, resolved as the home screen does. */
    static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        return i.setClassName(app, r.activityInfo.name);
    }

    /** The main screen of a logged-in user. */
    static MainActivity openMain(String uid) {
        Session.set(RuntimeEnvironment.getApplication(), uid);
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static WebView web(Activity a) { return (WebView) shadowOf(a).getContentView(); }

    /** The bridge object that the activity handed to its page. */
    static JsBridge bridge(Activity a) { return (JsBridge) shadowOf(web(a)).getJavascriptInterface("BriridexDb"); }

    static String lastJs(Activity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** Starts what {@code from} asked to start next, or null. */
    static <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : Host.<T>start(next);
    }

    /** Hands the result that {@code done} finished with to {@code caller}, which started it. */
    static void answer(Activity caller, Activity done) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        idle();
    }

    /** Opens the camera of a capture screen, taps its shutter and delivers {@code jpeg} as the picture. */
    static void shoot(SurfaceHolder.Callback screen, byte[] jpeg) throws Exception {
        screen.surfaceCreated(null);
        tap((Activity) screen, "拍  摄");
        Field camField = screen.getClass().getDeclaredField("cam");
        camField.setAccessible(true);
        Camera cam = (Camera) camField.get(screen);
        Field jpegField = Camera.class.getDeclaredField("mJpegCallback");
        jpegField.setAccessible(true);
        ((Camera.PictureCallback) jpegField.get(cam)).onPictureTaken(jpeg, cam);
    }

    /** A JPEG of w×h, blue with a red band of {@code side} pixels left and right. */
    static byte[] jpeg(int w, int h, int side) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF0000FF);
        // Set as pixels: Robolectric's legacy graphics draw nothing through a Canvas.
        int[] red = new int[side * h];
        Arrays.fill(red, 0xFFFF0000);
        b.setPixels(red, 0, side, 0, 0, side, h);
        b.setPixels(red, 0, side, w - side, 0, side, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The view showing {@code text} (or with it as hint), or whose class is named so. */
    static <T extends View> T find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root.getClass().getSimpleName().equals(text)) return cast(root);
        if (root instanceof TextView && (text.contentEquals(((TextView) root).getText())
                || text.equals(String.valueOf(((TextView) root).getHint())))) return cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T cast(View v) { return (T) v; }

    static <T extends View> T find(Activity a, String text) {
        T v = find(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view " + text);
        return v;
    }

    /** Taps {@code text}, or the nearest parent that takes the tap. */
    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static void tap(Activity a, String text) { tap(find(a, text)); }

    static void type(Activity a, String hint, String text) {
        Host.<TextView>find(a, hint).setText(text);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static View dialogView(String text) {
        View v = find(dialog().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no dialog view " + text);
        return v;
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }
}
