/*
 * Lets a caller pick an image from the gallery or capture one through ShotActivity, then turns it
 * into a stored JPEG returned through the activity result. onCreate reads the src and mode extras
 * and starts either the camera path (permission check, then ShotActivity) or the gallery picker.
 * onActivityResult decodes the image at a reduced size, rotates it by its EXIF orientation, and
 * then either hands it to deliver or, for a multi-pick, saves each image through saveItem. Avatars
 * go to avatar.jpg, with a data-URL kept in MainActivity.lastAvatarData, while items return
 * "fileUri|md5" entries. Every failure ends in cancel, which finishes with RESULT_CANCELED and a
 * msg extra.
 */
package com.briridex.prototype;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 选头像 / 录入衣物照片的拍照中转页。
 * 头像：居中裁正方形 → 320² JPEG 存 avatar.jpg，另把 data-URL 存到 MainActivity.lastAvatarData。
 * 单件 / 批量：录入的衣物照片存到 items/，返回 fileUrl|md5。
 */
public class AvatarActivity extends Activity {

    public static final String EXTRA_SRC = "src";       // gallery | camera
    public static final String EXTRA_MODE = "mode";     // avatar | item | itemMulti
    public static final String EXTRA_DATA = "dataUrl";  // 头像 data-URL
    public static final String EXTRA_FILE = "fileUrl";  // 头像/衣物 file-URL（多张用换行分隔）
    public static final String EXTRA_MSG = "msg";

    private static final int OUT_SIZE = 320;       // 头像输出边长
    private static final int ITEM_SIZE = 512;      // 衣物照片输出边长
    /**
     * Used in onActivityResult to cap the loop, so any selections past the 30th are dropped
     * without a message.
     */
    private static final int MULTI_MAX = 30;       // 批量录入单次最多张数
    private static final int ORIGIN_FILE = 1;      // decodeScaled：来源是文件路径
    private static final int ORIGIN_STREAM = 2;    // decodeScaled：来源是 content uri
    private static final int REQ_CAM = 22;
    private static final int REQ_PERM = 21;
    private static final int REQ_PICK = 23;

    private String src = "gallery";
    private String mode = "avatar";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Missing or empty extras fall back to gallery and avatar, and any src other than "camera"
        // takes the gallery path.
        src = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_SRC);
        if (src == null || src.isEmpty()) src = "gallery";
        mode = getIntent() == null ? null : getIntent().getStringExtra(EXTRA_MODE);
        if (mode == null || mode.isEmpty()) mode = "avatar";
        if ("camera".equals(src)) askCameraPermission();
        else openGallery("itemMulti".equals(mode));
    }

    // ---------- 相机权限 ----------
    private void askCameraPermission() {
        // Below API 23 the camera permission is granted at install, so the camera opens directly.
        // The dialog cannot be dismissed, so the user must either request the permission or
        // cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(this)
                    .setTitle("需要相机权限")
                    .setMessage("avatar".equals(mode)
                            ? "拾搭要用相机给你拍头像。照片只保存在这台手机里，不会上传，也不会用在别处。"
                            : "拾搭要用相机拍你的衣物照片，用于建立衣橱档案。照片只保存在这台手机里，不会上传。")
                    .setCancelable(false)
                    .setPositiveButton("去授权", (d, w) ->
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PERM))
                    .setNegativeButton("不允许", (d, w) ->
                            cancel("没有相机权限，可以改用相册选择"))
                    .show();
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req != REQ_PERM) return;
        // Only CAMERA is requested, so the first result slot is the only one checked.
        boolean granted = res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) openCamera();
        else cancel("你拒绝了相机权限，可以改用相册选一张");
    }

    // ---------- 打开相机 / 相册 ----------
    private void openCamera() {
        try {
            startActivityForResult(new Intent(this, ShotActivity.class), REQ_CAM);
        } catch (Exception e) {
            cancel("相机打开失败：" + e.getMessage());
        }
    }

    private void openGallery(boolean multi) {
        // If no app handles ACTION_OPEN_DOCUMENT, startActivityForResult throws, and the catch
        // falls through to the GET_CONTENT picker with multi-select kept.
        if (multi) {
            // 多选优先用 OPEN_DOCUMENT，失败回退 GET_CONTENT
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(i, REQ_PICK);
                return;
            } catch (Exception ignored) {}
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        if (multi) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(pick, REQ_PICK);
        } catch (Exception e) {
            cancel("没有找到可用的相册");
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Covers the user backing out of the picker or ShotActivity. A null msg means cancel shows
        // no toast and returns an empty msg extra.
        if (res != RESULT_OK) { cancel(null); return; } // 取消无提示
        if (req == REQ_CAM) {
            Bitmap bmp = readCamera(data);
            if (bmp == null) { cancel("没有取到照片，换一张试试"); return; }
            deliver(bmp);
        } else {
            // A single pick in itemMulti mode may come back through getData with no ClipData. It
            // then takes the single-image path below, which crops it to a 512 square.
            if ("itemMulti".equals(mode) && data != null && data.getClipData() != null) {
                // 多选：逐张解码并存成 item_*.jpg，读不出或存失败的跳过
                ClipData cd = data.getClipData();
                int total = Math.min(cd.getItemCount(), MULTI_MAX);
                StringBuilder sb = new StringBuilder();
                int ok = 0;
                int n = 0; // 序号：只对解码成功的照片递增
                // Unlike the single-image path, multi-picked images are not cropped or scaled to
                // ITEM_SIZE. They are saved at their decoded size, with the long edge at most
                // about 960.
                for (int i = 0; i < total; i++) {
                    Uri u = cd.getItemAt(i).getUri();
                    Bitmap bmp = readUri(u);
                    if (bmp == null) continue;
                    String entry = saveItem(bmp, n++); // fileUri|md5 或 null
                    // Recycled right after saveItem because the JPEG bytes are already written,
                    // which keeps memory flat across up to 30 images.
                    bmp.recycle();
                    if (entry == null) continue;
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(entry);
                    ok++;
                }
                if (ok == 0) { cancel("没有取到照片，换几张试试"); return; }
                Intent r = new Intent();
                r.putExtra(EXTRA_FILE, sb.toString());
                setResult(RESULT_OK, r);
                finish();
                return;
            }
            Bitmap bmp = readUri(data == null ? null : data.getData());
            if (bmp == null) { cancel("没有取到照片，换一张试试"); return; }
            deliver(bmp);
        }
    }

    /** 相机：优先读写入的 shot.jpg 原文（带纠方向），兜底取缩略图 */
    private Bitmap readCamera(Intent data) {
        // Reads the shot file kept by AvatarFileProvider. The thumbnail in the "data" extra is
        // used only when that file is missing, empty or cannot be decoded.
        File shot = AvatarFileProvider.shotFile(this);
        Bitmap bmp = null;
        if (shot.exists() && shot.length() > 0) {
            try {
                bmp = decodeScaled(shot.getAbsolutePath(), ORIGIN_FILE);
                bmp = applyExif(bmp, readExif(shot));
            } catch (Exception ignored) {}
        }
        if (bmp == null && data != null && data.getExtras() != null) {
            Object thumb = data.getExtras().get("data");
            if (thumb instanceof Bitmap) bmp = (Bitmap) thumb;
        }
        // Deleted after every capture so a later capture cannot pick up this photo.
        if (shot.exists()) shot.delete();
        return bmp;
    }

    /** 相册 uri → 缩放解码并纠正方向 */
    private Bitmap readUri(Uri uri) {
        if (uri == null) return null;
        try {
            Bitmap bmp = decodeScaled(uri, ORIGIN_STREAM);
            bmp = applyExif(bmp, readExif(uri));
            return bmp;
        } catch (Exception e) { return null; }
    }

    /** 先只读尺寸算采样率，再按采样率解码，避免大图 OOM */
    private Bitmap decodeScaled(Object source, int origin) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        if (origin == ORIGIN_FILE) BitmapFactory.decodeFile((String) source, o);
        else {
            // The content stream is opened twice, because the bounds-only pass reads through it
            // and a second decode needs a fresh stream.
            InputStream is = getContentResolver().openInputStream((Uri) source);
            BitmapFactory.decodeStream(is, null, o);
            if (is != null) is.close();
        }
        int max = Math.max(o.outWidth, o.outHeight);
        int sample = 1;
        while (max / sample > 960) sample *= 2; // 粗缩到长边不超过 960，最后精确缩放
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (origin == ORIGIN_FILE) return BitmapFactory.decodeFile((String) source, o2);
        InputStream is = getContentResolver().openInputStream((Uri) source);
        Bitmap bmp = BitmapFactory.decodeStream(is, null, o2);
        if (is != null) is.close();
        return bmp;
    }

    private int readExif(Uri uri) {
        // The ExifInterface(InputStream) constructor needs API 24, so older devices get no
        // rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return 0;
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            return exifDegree(is);
        } catch (Exception e) { return 0; }
    }

    private int readExif(File f) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !f.exists()) return 0;
        try (InputStream is = new FileInputStream(f)) {
            return exifDegree(is);
        } catch (Exception e) { return 0; }
    }

    private int exifDegree(InputStream is) {
        try {
            ExifInterface ex = new ExifInterface(is);
            // Only pure rotations are mapped. Mirrored or transposed orientations fall through to
            // 0.
            int ori = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (ori == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (ori == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (ori == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Exception ignored) {}
        return 0;
    }

    static Bitmap applyExif(Bitmap bmp, int deg) {
        if (bmp == null || deg == 0) return bmp;
        try {
            Matrix m = new Matrix();
            m.postRotate(deg);
            Bitmap r = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            // createBitmap can return the source itself, so the source is recycled only when a new
            // bitmap was made. On any exception the unrotated original is returned.
            if (r != bmp) bmp.recycle();
            return r;
        } catch (Exception e) { return bmp; }
    }

    /** 居中裁正方形 → 按模式缩放 → 存盘 → 回传 file-URL（头像另把 data-URL 存到 MainActivity.lastAvatarData） */
    private void deliver(Bitmap bmp) {
        try {
            // Center crop to the shorter side. For example, a 600x800 image gives s = 600, x = 0,
            // y = 100, keeping rows 100 to 699.
            int s = Math.min(bmp.getWidth(), bmp.getHeight());
            int x = (bmp.getWidth() - s) / 2;
            int y = (bmp.getHeight() - s) / 2;
            Bitmap sq = Bitmap.createBitmap(bmp, x, y, s, s);
            if (sq != bmp) bmp.recycle();
            int outSize = "avatar".equals(mode) ? OUT_SIZE : ITEM_SIZE;
            Bitmap out = Bitmap.createScaledBitmap(sq, outSize, outSize, true);
            if (out != sq) sq.recycle();

            if ("avatar".equals(mode)) {
                // 头像：存本地 avatar.jpg，同时生成 data-URL
                File dst = AvatarFileProvider.avatarFile(this);
                try (FileOutputStream fos = new FileOutputStream(dst)) {
                    // The file and the data-URL come from two separate encodings, at quality 88
                    // and 86, so their bytes differ. out is recycled only after both.
                    out.compress(Bitmap.CompressFormat.JPEG, 88, fos);
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                out.compress(Bitmap.CompressFormat.JPEG, 86, baos);
                out.recycle();
                // A static field, so the data-URL lives only as long as the process and is not
                // part of the returned Intent.
                MainActivity.lastAvatarData = "data:image/jpeg;base64,"
                        + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                Intent r = new Intent();
                r.putExtra(EXTRA_FILE, Uri.fromFile(dst).toString());
                setResult(RESULT_OK, r);
                finish();
            } else {
                // 衣物单件：存到 items/
                String res = saveItem(out, 0);
                out.recycle();
                if (res == null) { cancel("保存照片失败"); return; }
                Intent r = new Intent();
                r.putExtra(EXTRA_FILE, res); // file://...|md5
                setResult(RESULT_OK, r);
                finish();
            }
        } catch (Exception e) {
            cancel("处理照片失败：" + e.getMessage());
        }
    }

    /** 存 items/item_*.jpg；返回 fileUri|md5，失败返回 null */
    private String saveItem(Bitmap bmp, int seq) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compressed into memory first so the MD5 is taken over exactly the bytes written to
            // disk.
            bmp.compress(Bitmap.CompressFormat.JPEG, 88, baos);
            byte[] data = baos.toByteArray();
            File dir = new File(getFilesDir(), "items");
            if (!dir.exists()) dir.mkdirs();
            // The seq suffix keeps names apart when several photos of one batch are saved in the
            // same millisecond.
            File dst = new File(dir, "item_" + System.currentTimeMillis() + "_" + seq + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(dst)) { fos.write(data); }
            return Uri.fromFile(dst).toString() + "|" + md5Hex(data);
        } catch (Exception e) { return null; }
    }

    private static String md5Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            // The "%02x" format gives each byte exactly two lowercase hex digits, so a 16-byte
            // digest becomes 32 characters.
            for (byte b : md.digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    private void cancel(String msg) {
        if (msg != null && !msg.isEmpty()) {
            try { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
        }
        Intent r = new Intent();
        // The extra is always present, with "" for a silent cancel, so callers can read it without
        // a null check.
        r.putExtra(EXTRA_MSG, msg == null ? "" : msg);
        setResult(RESULT_CANCELED, r);
        finish();
    }
}
