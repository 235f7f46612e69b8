/*
 * Checks how MainActivity hosts the web page under Robolectric. It covers launching with and
 * without a Session, seeding the page's login state after load, back navigation, and the JsBridge
 * methods the page calls. Bridge calls answer with JSON strings whose ok, code and value fields
 * are asserted directly. Picker results and permission answers are fed into the activity by hand,
 * and their effect is read from the last JavaScript evaluated or the last permission request.
 */
package com.briridex.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openAs; each test opens its own screen.
     */
    private MainActivity main;
    private WebView web;
    private JsBridge db;

    /** The main screen of a logged-in user, and the bridge its page talks to. */
    private void openAs(String uid) {
        main = Host.openMain(uid);
        web = Host.web(main);
        db = Host.bridge(main);
    }

    private String lastJs() { return Host.lastJs(main); }

    private static JSONObject json(String s) throws Exception { return new JSONObject(s); }

    @Test
    public void launcherGoesToLoginWithoutSessionAndShowsThePageWithOne() throws Exception {
        Activity first = Host.start(Host.launcher());
        // With no session the launcher activity finishes in onCreate and starts LoginActivity
        // instead.
        assertTrue(first instanceof MainActivity && first.isFinishing());
        assertTrue(Host.startNext(first) instanceof LoginActivity);

        Session.set(app, "13800138000");
        main = Host.start(Host.launcher());
        assertFalse(main.isFinishing());
        web = Host.web(main);
        // Once logged in, it loads the bundled page and registers the bridge on the WebView.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(Host.bridge(main));
        assertNotNull(app.getAssets().open("index.html"));
    }

    @Test
    public void loginStateIsSeededWithOneReloadAndBackWalksHistory() {
        new UserStore(app).upsertThird("wx_1", "O'Neil");
        openAs("wx_1");
        // Two finished loads cause exactly one reload.
        for (int load = 0; load < 2; load++)
            shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(lastJs().contains("localStorage.setItem('briridex_me','wx_1')"));
        // The nickname's apostrophe is escaped with a backslash inside the single-quoted string.
        assertTrue(lastJs().contains("localStorage.setItem('briridex_nick','O\\'Neil')"));

        shadowOf(web).setCanGoBack(true);
        // Back walks the WebView history while it can go back, and only then finishes.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void importResultsReachThePage() {
        openAs("13800138000");
        db.importPhotos("gallery");
        Host.idle();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // Imports start the picker in item mode.
        assertEquals("item", pick.getStringExtra("mode"));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("fileUrl", " a.jpg|1 \n\n  \nb.jpg|2\n"));
        Host.idle();
        assertEquals("window.onItemsPicked([\"a.jpg|1\",\"b.jpg|2\"])", lastJs());
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().putExtra("msg", "保存照片失败"));
        Host.idle();
        // A cancel passes its message to onAvatarCancel, and a cancel with no intent passes an
        // empty string.
        assertEquals("window.onAvatarCancel(\"保存照片失败\")", lastJs());
        shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals("window.onAvatarCancel(\"\")", lastJs());
    }

    @Test
    public void accountCallsGoToTheStore() throws Exception {
        openAs("13800138000");
        // Malformed numbers are refused. Spaces around a valid number are trimmed, and its first
        // code login creates the account.
        assertEquals("bad_phone", json(db.codeLogin("123")).getString("code"));
        JSONObject r = json(db.codeLogin(" 13800138000 "));
        assertTrue(r.getBoolean("created"));
        assertEquals("no_pwd", json(db.pwdLogin("13800138000", "secret1")).getString("code"));
        // Five characters is too short for a password.
        assertEquals("weak_pwd", json(db.setPassword("13800138000", "12345")).getString("code"));
        assertEquals("updated", json(db.setPassword("13800138000", "secret1")).getString("result"));
        assertEquals("no_user", json(db.pwdLogin("13600136000", "secret1")).getString("code"));
        r = json(db.pwdLogin("13800138000", "nope"));
        // The first wrong password leaves 4 tries; four more lock the account.
        assertEquals("wrong_pwd", r.getString("code"));
        assertEquals(4, r.getInt("left"));
        for (int i = 0; i < 4; i++) r = json(db.pwdLogin("13800138000", "nope"));
        assertEquals("locked", r.getString("code"));
        // The call that locks the account reports the full 60000 ms, and a later status check
        // stays above 59000.
        assertEquals(60000, r.getLong("remainMs"));
        assertTrue(json(db.lockStatus("13800138000")).getLong("remainMs") > 59000);
        // While the account is locked, even the right password is refused.
        assertEquals("locked", json(db.pwdLogin("13800138000", "secret1")).getString("code"));

        assertTrue(json(db.saveProfile("13800138000", "{\"nickname\":\"小衣\",\"h\":170}")).getBoolean("ok"));
        db.setFaceEnrolled("13800138000", true);
        JSONObject u = json(db.getUser("13800138000")).getJSONObject("user");
        assertEquals("小衣", u.getString("nickname"));
        // The profile is kept as the raw JSON string, and its nickname becomes the account's
        // nickname.
        assertEquals("{\"nickname\":\"小衣\",\"h\":170}", u.getString("profile"));
        assertTrue(u.getBoolean("faceEnrolled") && u.getBoolean("hasPwd"));
        // The password salt and hash are not returned to the page.
        assertFalse(u.has("salt") || u.has("pwd_hash"));
        // Saving a profile for an unknown number fails with code save_profile.
        assertEquals("save_profile", json(db.saveProfile("13600136000", "{}")).getString("code"));

        assertEquals(1, json(db.countUsers()).getInt("count"));
        assertTrue(json(db.delUser("13800138000")).getBoolean("ok"));
        // A second delete of the same account reports not_found.
        assertEquals("not_found", json(db.delUser("13800138000")).getString("code"));
        assertEquals("no_user", json(db.getUser("13800138000")).getString("code"));
        assertEquals(0, json(db.countUsers()).getInt("count"));
    }

    @Test
    public void kvAndFlagsAreKept() throws Exception {
        openAs("13800138000");
        // Restoring before any backup gives an empty value, and an empty backup is refused.
        assertEquals("", json(db.kvRestore()).getString("val"));
        assertEquals("empty", json(db.kvBackup("")).getString("code"));
        assertTrue(json(db.kvBackup("{\"a\":\"1\"}")).getBoolean("ok"));
        assertTrue(json(db.kvBackup("{\"a\":\"2\"}")).getBoolean("ok"));
        // Each backup replaces the previous one.
        assertEquals("{\"a\":\"2\"}", json(db.kvRestore()).getString("val"));

        assertTrue(json(db.flagPut(" theme ", "dark")).getBoolean("ok"));
        assertEquals("dark", db.flagGet("theme"));
        // Flag keys are trimmed on both put and get.
        assertEquals("dark", db.flagGet("  theme"));
        // A blank key fails with code db; an unknown key reads as empty.
        assertEquals("db", json(db.flagPut("  ", "x")).getString("code"));
        assertEquals("", db.flagGet("other"));
    }

    @Test
    public void backupFileIsWrittenOverAndReadBack() throws Exception {
        // Registers MediaStoreStandIn under the media authority, where the backup file is written.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        openAs("13800138000");
        assertEquals("not_found", json(db.backupImport()).getString("code"));
        assertTrue(json(db.backupExport("{\"first\":\"a much longer first backup\"}")).getBoolean("ok"));
        assertTrue(json(db.backupExport("{\"k\":\"v\"}")).getBoolean("ok"));
        // A long first backup followed by a short one reads back as the short one alone, so the
        // file is overwritten rather than left with the old tail.
        assertEquals("{\"k\":\"v\"}", json(db.backupImport()).getString("val"));
    }

    @Test
    public void logoutReturnsToLogin() {
        openAs("13800138000");
        assertTrue(db.logout().contains("\"ok\":true"));
        assertNull(Session.get(app));
        // Logout finishes and starts LoginActivity in a posted step, so the looper must run first.
        Host.idle();
        assertTrue(main.isFinishing());
        assertTrue(Host.startNext(main) instanceof LoginActivity);
    }

    @Test
    public void askAllPermsAsksOnlyForWhatIsMissing() {
        openAs("13800138000");
        db.askAllPerms();
        Host.idle();
        // With nothing granted, all five permissions are asked for in one request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION);
        db.askAllPerms();
        Host.idle();
        ShadowActivity.PermissionsRequest media = shadowOf(main).getLastRequestedPermission();
        // Coarse location alone counts as location granted. Fine location is not asked for again;
        // only the two image permissions are.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE}, media.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        db.askAllPerms();
        Host.idle();
        // Either image permission is enough: with only storage read granted, no new request is
        // made.
        assertSame(media, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void geolocationPromptFollowsTheLocationPermission() {
        openAs("13800138000");
        final List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.add(origin + "=" + allow);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", cb);
        // Without the location permission the prompt is not answered yet; the permission is
        // requested first.
        assertTrue(answers.isEmpty());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Any granted entry allows the origin, even with the first entry denied.
        main.onRequestPermissionsResult(1002, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // A second result finds no waiting prompt and adds no answer.
        main.onRequestPermissionsResult(1002, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("file://=true"), answers);

        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", cb);
        // An empty result, as from a cancelled request, denies the waiting prompt.
        main.onRequestPermissionsResult(1002, asked, new int[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location already granted, the prompt is answered at once.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", cb);
        assertEquals(List.of("file://=true", "file://=false", "file://=true"), answers);
    }

    @Test
    public void openUrlHandsHttpLinksToTheBrowser() throws Exception {
        openAs("13800138000");
        // An https link is opened with ACTION_VIEW on that address.
        assertTrue(json(db.openUrl("https://example.com/a")).getBoolean("ok"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a"), view.getData());
        // A javascript: link and null are both refused with bad_url and start nothing.
        assertEquals("bad_url", json(db.openUrl("javascript:alert(1)")).getString("code"));
        assertEquals("bad_url", json(db.openUrl(null)).getString("code"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
