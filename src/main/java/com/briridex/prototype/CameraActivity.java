/*
 * Captures one face photo and returns RESULT_OK once it is written to face/face_local.jpg under
 * the app's files directory. onCreate builds the whole UI in code. When a camera exists, the
 * SurfaceView's holder callbacks open a camera in surfaceCreated and release it in
 * surfaceDestroyed. Without a camera, a tip text takes the preview's place and the shutter writes
 * a one-byte placeholder file instead. capture blocks double taps with the taking flag and hands
 * takePicture's JPEG bytes to save, which rotates, scales, compresses and finishes; failures clear
 * taking so the user can retry.
 */
package com.briridex.prototype;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 系统相机拍脸。
 * 设备没有摄像头时允许“模拟拍摄”（写入占位文件，不阻塞流程）。
 * 预览选宽度接近 720 的尺寸，拍摄后按摄像头安装角转正，再缩放压缩。
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * Opened only in surfaceCreated through defaultCam and set back to null by release; capture
     * refuses to shoot while it is null.
     */
    private Camera cam;
    /**
     * Index of the camera defaultCam actually opened, read by save to look up that camera's
     * mounting orientation.
     */
    private int camId;
    /**
     * Only assigned when a camera exists; surfaceCreated passes it to setPreviewDisplay.
     */
    private SurfaceHolder holder;
    /**
     * True from the moment takePicture is issued; only a failure resets it, because a successful
     * save finishes the activity.
     */
    private boolean taking = false;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF201C19);

        // Decided once here and captured by the shutter listener, so the button label and the path
        // capture takes always agree.
        boolean hasCam = Camera.getNumberOfCameras() > 0;
        if (hasCam) {
            SurfaceView sv = new SurfaceView(this);
            // Registering the callback ties opening and releasing the camera to the surface's
            // lifetime rather than to onResume/onPause.
            holder = sv.getHolder(); holder.addCallback(this);
            root.addView(sv, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            TextView tip = new TextView(this);
            tip.setText("本设备没有可用摄像头\n（模拟器常见）\n\n可点击下方按钮模拟拍摄");
            tip.setTextColor(0xFFEDE4DA); tip.setTextSize(15); tip.setGravity(Gravity.CENTER);
            root.addView(tip, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        // 顶部标题
        TextView title = new TextView(this);
        title.setText("人脸录入 · 请正对摄像头");
        title.setTextColor(0xFFFFFFFF); title.setTextSize(14); title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(0x66000000);
        root.addView(title, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // 返回按钮（左上角）
        TextView back = new TextView(this);
        back.setText("←  返回");
        back.setTextColor(0xFFFFFFFF);
        back.setTextSize(14);
        back.setGravity(Gravity.CENTER);
        back.setPadding(dp(16), dp(10), dp(16), dp(10));
        // A 999 dp radius exceeds half of any button height, so the corners merge into a full pill
        // shape.
        back.setBackground(round(0x66000000, 0x66000000, 999)); // 半透明胶囊
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Matches the result of the plain Cancel link, since an activity that never calls
            // setResult reports RESULT_CANCELED.
            setResult(RESULT_CANCELED); finish();
        }});
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START);
        blp.setMargins(dp(12), dp(30), 0, 0);
        root.addView(back, blp);

        // 底部拍摄按钮
        Button btn = new Button(this);
        btn.setText(hasCam ? "拍  摄" : "模拟拍摄");
        btn.setTextSize(15); btn.setTextColor(0xFF201C19); btn.setBackground(round(0xFFFFFFFF, 0xFFFFFFFF, 999));
        // Height 132 and the margins below are raw pixels, not passed through dp(), so their
        // physical size changes with screen density.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 132, Gravity.BOTTOM);
        lp.setMargins(64, 0, 64, 96); btn.setLayoutParams(lp);
        btn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { capture(hasCam); } });
        root.addView(btn);

        TextView cancel = new TextView(this);
        cancel.setText("取消"); cancel.setTextColor(0xFFBDB0A2); cancel.setTextSize(13);
        cancel.setGravity(Gravity.CENTER); cancel.setPadding(0, 24, 0, 24);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        root.addView(cancel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        setContentView(root);
    }

    private GradientDrawable round(int bg, int stroke, int r) {
        GradientDrawable g = new GradientDrawable();
        // The radius is given in dp and converted to pixels here; 999 at density 2.0 becomes 1998
        // px.
        g.setColor(bg); g.setCornerRadius(r * getResources().getDisplayMetrics().density);
        return g;
    }
    private int dp(int v) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 30 dp at density 2.625 is
        // 78.75, plus 0.5 gives 79.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void capture(boolean hasCam) {
        if (taking) return;
        // The simulated path calls save synchronously with null and does not set taking, since
        // nothing is pending.
        if (!hasCam) { save(null); return; } // 模拟拍摄：不存真照片，仅占位
        if (cam == null) { Toast.makeText(this, "摄像头未就绪", Toast.LENGTH_SHORT).show(); return; }
        taking = true;
        try {
            // Only the JPEG callback is supplied; save receives compressed bytes that still need
            // decoding.
            cam.takePicture(null, null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera c) { save(data); }
            });
        } catch (Exception e) { taking = false; Toast.makeText(this, "拍摄失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /** 保存人脸照片，成功后才返回 */
    private synchronized void save(byte[] data) {
        // Both the real and the simulated path end in the same file write, so callers only ever
        // find one file at a fixed location.
        try {
            Bitmap bmp = null;
            if (data != null) {
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Turning a failed decode into an exception routes it to the shared catch, which
                // shows the error and clears taking.
                if (bmp == null) throw new java.io.IOException("照片无法解码");
                Camera.CameraInfo ci = new Camera.CameraInfo(); Camera.getCameraInfo(camId, ci);
                // The preview's display rotation does not affect the captured JPEG, so the bitmap
                // is rotated here by the opened camera's orientation.
                bmp = AvatarActivity.applyExif(bmp, ci.orientation);
                if (bmp.getWidth() > 480) {
                    // Height is scaled in proportion with multiplication first: 1080×1440 becomes
                    // 480 × (1440·480/1080) = 480×640.
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp, 480, bmp.getHeight() * 480 / bmp.getWidth(), true);
                    bmp.recycle();
                    bmp = scaled;
                }
            }
            File dir = new File(getFilesDir(), "face"); if (!dir.exists()) dir.mkdirs();
            // A fixed name means each capture overwrites the previous face photo.
            File f = new File(dir, "face_local.jpg");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                if (bmp != null) bmp.compress(Bitmap.CompressFormat.JPEG, 88, fos);
                else fos.write(0); // 模拟拍摄：占位
            }
            if (bmp != null) bmp.recycle();
            // The result Intent carries no data; the caller must read the file at the fixed path.
            setResult(RESULT_OK, new Intent()); finish();
        } catch (Exception e) { taking = false; Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /** 是否为前置摄像头 */
    private boolean isFront(int id) {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(id, ci);
        return ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
    private Camera defaultCam() {
        // 优先前置
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            // camId is assigned inside the call so it always names the camera returned; the first
            // front-facing index wins.
            if (isFront(i)) return Camera.open(camId = i);
        }
        // 退而求其次：任意可用摄像头
        if (Camera.getNumberOfCameras() > 0) return Camera.open(camId = 0);
        return null;
    }

    /* ===== SurfaceHolder 回调 ===== */
    @Override public void surfaceCreated(SurfaceHolder h) {
        try {
            cam = defaultCam(); if (cam == null) return;
            // 选宽度最接近 720 的预览尺寸
            Camera.Parameters p = cam.getParameters();
            List<Camera.Size> sz = p.getSupportedPreviewSizes();
            if (sz != null && !sz.isEmpty()) {
                Camera.Size best = sz.get(0);
                // Only width is compared and strict less-than keeps the earlier size on ties; with
                // widths 640 then 800 (both 80 away), 640 stays.
                for (Camera.Size s : sz) if (Math.abs(s.width - 720) < Math.abs(best.width - 720)) best = s;
                p.setPreviewSize(best.width, best.height);
            }
            cam.setParameters(p);
            // Fixed 90 degree preview rotation suited to portrait, independent of the camera's
            // reported orientation.
            cam.setDisplayOrientation(90);
            cam.setPreviewDisplay(holder); cam.startPreview();
        } catch (Exception e) { Toast.makeText(this, "摄像头启动失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) { release(); }
    /**
     * Safe to call twice: the null check and reset to null make surfaceDestroyed followed by
     * onDestroy a no-op, and each step's exception is swallowed so release still runs.
     */
    private void release() { if (cam != null) { try { cam.stopPreview(); } catch (Exception e) {} try { cam.release(); } catch (Exception e) {} cam = null; } }
    @Override protected void onDestroy() { release(); super.onDestroy(); }
}
