/*
 * Drives the photo flows end to end under Robolectric. A bridge call from the page makes
 * MainActivity start AvatarActivity, which opens either a capture screen or a system picker. Each
 * finished activity's result is passed back by hand with Host.answer. The tests then check the
 * JavaScript evaluated in the page, the sized JPEG files left on disk with their MD5s, and the
 * message each cancel or failure returns.
 */
package com.briridex.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class AvatarActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** A picture the picker names but that can no longer be opened. */
    private static final Uri GONE = Uri.parse("file:///sdcard/DCIM/gone.jpg");

    /** A picture in the gallery, as the picker app would hand it over. */
    private Uri galleryImage(String name, byte[] data) {
        Uri u = Uri.parse("content://gallery/" + name);
        // Each open gets a fresh stream over the same bytes, so the code under test can read the
        // picture more than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(data));
        return u;
    }

    private static boolean blue(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // The low byte is blue and bits 16 to 23 are red, and thresholds leave room for JPEG
        // compression error. For example, 0xFF0000FF gives blue 255 and red 0 and passes, while
        // 0xFFFF0000 fails.
        return (p & 0xFF) > 200 && ((p >> 16) & 0xFF) < 60;
    }

    /** The list that the page got through window.onItemsPicked. */
    private static JSONArray picked(MainActivity main) throws Exception {
        String js = Host.lastJs(main);
        assertTrue(js, js.startsWith("window.onItemsPicked(["));
        // Cuts off the call prefix and the final bracket so that only the array literal is parsed.
        return new JSONArray(js.substring("window.onItemsPicked(".length(), js.length() - 1));
    }

    private AvatarActivity avatar(String src, String mode) {
        // Host.start does not resume an activity that finished in onCreate, so its result can be
        // read right away.
        return Host.start(new Intent(app, AvatarActivity.class).putExtra("src", src).putExtra("mode", mode));
    }

    private static String msg(Activity a) {
        // Fails first if the activity did not cancel; the text returned is the msg extra of the
        // result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("msg");
    }

    @Test
    public void cameraAvatarBecomesA320SquareOnThePage() throws Exception {
        // Granting the camera up front skips the permission dialog. The back camera is mounted at
        // 90 degrees, so the landscape frame has to be turned.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity main = Host.openMain("13800138000");
        JsBridge db = Host.bridge(main);
        db.pickAvatar("camera");
        // Runs the posted start of AvatarActivity, which in camera mode starts the capture screen
        // in turn.
        Host.idle();
        AvatarActivity av = Host.startNext(main);
        ShotActivity shot = Host.startNext(av);
        // An 800×600 frame with 50-pixel red side bands; once stored upright it is 800 pixels
        // high.
        Host.shoot(shot, Host.jpeg(800, 600, 50));
        assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());
        // The landscape sensor frame is stored upright.
        assertEquals(800, BitmapFactory.decodeFile(AvatarFileProvider.shotFile(app).getPath()).getHeight());

        // Results travel up the chain in order: capture screen to AvatarActivity, then
        // AvatarActivity to the main page.
        Host.answer(av, shot);
        Host.answer(main, av);
        File file = AvatarFileProvider.avatarFile(app);
        assertEquals("window.onAvatarPicked(" + org.json.JSONObject.quote(Uri.fromFile(file).toString()) + ")",
                Host.lastJs(main));
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(320, saved.getWidth());
        assertEquals(320, saved.getHeight());
        String data = db.lastAvatarData();
        assertTrue(data.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of the data-URL prefix checked just above.
        byte[] bytes = Base64.decode(data.substring(23), Base64.DEFAULT);
        assertEquals(320, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        // The temporary shot file is removed once the avatar is made.
        assertFalse(AvatarFileProvider.shotFile(app).exists());
    }

    @Test
    public void galleryPhotoIsImportedAsA512ItemWithItsMd5() throws Exception {
        MainActivity main = Host.openMain("13800138000");
        JsBridge db = Host.bridge(main);
        db.importPhotos("gallery");
        Host.idle();
        AvatarActivity av = Host.startNext(main);
        Intent pick = shadowOf(av).getNextStartedActivity();
        // A single pick uses GET_CONTENT without the multiple-selection extra.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(av).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(galleryImage("1", Host.jpeg(960, 720, 100))));
        Host.answer(main, av);

        // Each picked entry is the copied file's URL and its MD5, joined by a bar.
        String[] entry = picked(main).getString(0).split("\\|");
        assertEquals(entry[1], db.fileMd5(entry[0]));
        Bitmap item = BitmapFactory.decodeFile(Uri.parse(entry[0]).getPath());
        assertEquals(512, item.getWidth());
        assertEquals(512, item.getHeight());
        // Blue at both corners shows the 100-pixel red bands are gone. A centred 720-pixel square
        // crop of the 960-wide source drops 120 pixels per side, which is more than each band.
        assertTrue(blue(item, 10, 10) && blue(item, 501, 501));
        // The picker's own content URL gives an empty MD5; the hash belongs to the copy.
        assertEquals("", db.fileMd5("content://gallery/1"));
    }

    @Test
    public void multiImportAllowsSeveralAndSkipsUnreadableOnes() throws Exception {
        MainActivity main = Host.openMain("13800138000");
        Host.bridge(main).importPhotos("multi");
        Host.idle();
        AvatarActivity av = Host.startNext(main);
        Intent pick = shadowOf(av).getNextStartedActivity();
        // Multiple selection switches to OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE set.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("photos", galleryImage("a", Host.jpeg(300, 400, 0)));
        // The middle item cannot be opened and is expected to be skipped.
        clip.addItem(new ClipData.Item(GONE));
        clip.addItem(new ClipData.Item(galleryImage("b", Host.jpeg(640, 480, 0))));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(av).receiveResult(pick, Activity.RESULT_OK, result);
        Host.answer(main, av);

        JSONArray items = picked(main);
        assertEquals(2, items.length());
        // File names are numbered by imported position: the third clip item gets _1 because the
        // unreadable item took no number.
        assertTrue(items.getString(0).matches("file://.*/items/item_\\d+_0\\.jpg\\|[0-9a-f]{32}"));
        assertTrue(items.getString(1).matches("file://.*/items/item_\\d+_1\\.jpg\\|[0-9a-f]{32}"));
    }

    @Test
    public void cancelledOrUnreadablePicksSayWhy() {
        AvatarActivity a = avatar("gallery", "avatar");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A plain cancel carries an empty message.
        assertEquals("", msg(a));

        a = avatar("gallery", "item");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(GONE));
        // An unreadable single pick and an all-unreadable multi pick each give their own message.
        assertEquals("没有取到照片，换一张试试", msg(a));

        a = avatar("gallery", "itemMulti");
        Intent none = new Intent();
        none.setClipData(ClipData.newRawUri("photos", GONE));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, none);
        assertEquals("没有取到照片，换几张试试", msg(a));

        a = avatar("camera", "avatar");
        // Without the camera permission a dialog explains first, and its negative button cancels
        // with a hint to use the gallery.
        assertEquals("需要相机权限", shadowOf(Host.dialog()).getTitle());
        Host.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("没有相机权限，可以改用相册选择", msg(a));

        a = avatar("camera", "item");
        Host.press(AlertDialog.BUTTON_POSITIVE);
        // The positive button leads on to the system request; answering code 21 with a denial
        // cancels with its own message.
        a.onRequestPermissionsResult(21, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("你拒绝了相机权限，可以改用相册选一张", msg(a));
    }
}
