/*
 * Runs a full-screen portrait camera screen that captures one photo of a garment, saves it as a
 * JPEG to the file from AvatarFileProvider.shotFile and returns RESULT_OK, or RESULT_CANCELED if
 * the user backs out. onCreate builds the views and registers this activity as the surface
 * callback, so the camera opens only in surfaceCreated and closes in surfaceDestroyed or
 * onDestroy. Tapping the shot button calls capture, whose JPEG callback hands the bytes to save,
 * which rotates, writes and finishes. The fields cam, camId and taking are shared across these
 * callbacks.
 */
package com.briridex.prototype;

import android.app.Activity;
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

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 拍摄衣物：内置相机（Camera API）。
 * 拍完图把 JPEG 写入 AvatarFileProvider.shotFile 指定的文件，并以 RESULT_OK 结束。
 */
@SuppressWarnings("deprecation")
public class ShotActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Null until surfaceCreated opens a camera and again after release, so capture must check it
     * before use.
     */
    private Camera cam;
    /**
     * Set as a side effect of defaultCam and read by save to look up the opened camera's mounting
     * angle.
     */
    private int camId;
    private SurfaceHolder holder;
    /**
     * Set before takePicture and cleared only on failure, because success ends the activity.
     */
    private boolean taking = false;   // 去重，防止连点多次 takePicture

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF201C19);

        // Checked once here, and again below to decide whether the shot and cancel controls are
        // added.
        boolean hasCam = Camera.getNumberOfCameras() > 0;
        if (hasCam) {
            SurfaceView sv = new SurfaceView(this);
            holder = sv.getHolder();
            // Camera open and release are driven by this callback, not by activity lifecycle
            // methods.
            holder.addCallback(this);
            root.addView(sv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else {
            // 模拟器常无摄像头：给一段引导，不白屏
            TextView tip = new TextView(this);
            tip.setText("本设备没有可用摄像头\n（模拟器常见）\n\n可以改用「从相册选择」导入衣物");
            tip.setTextColor(0xFFEDE4DA);
            tip.setTextSize(15);
            tip.setGravity(Gravity.CENTER);
            root.addView(tip, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }

        // 顶部提示
        TextView title = new TextView(this);
        title.setText("拍摄衣物 · 平铺或挂拍更易识别");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(14);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(0x66000000);
        root.addView(title, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // 左上角「返回」按钮
        TextView back = new TextView(this);
        back.setText("←  返回");
        back.setTextColor(0xFFFFFFFF);
        back.setTextSize(14);
        back.setGravity(Gravity.CENTER);
        back.setPadding(dp(16), dp(10), dp(16), dp(10));
        // A corner radius far larger than the view's height gives a pill shape.
        back.setBackground(round(0x66000000, 0x66000000, 999));
        back.setOnClickListener(new View.OnClickListener() {
            // Sets RESULT_CANCELED so the caller does not read a shot file that was never written.
            public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
        });
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.START);
        blp.setMargins(dp(12), dp(30), 0, 0);
        root.addView(back, blp);

        if (hasCam) {
            // 拍摄按钮
            Button shot = new Button(this);
            shot.setText("拍  摄");
            shot.setTextSize(15);
            shot.setTextColor(0xFF201C19);
            shot.setBackground(round(0xFFFFFFFF, 0xFFFFFFFF, 999));
            FrameLayout.LayoutParams shotLp = new FrameLayout.LayoutParams(MATCH_PARENT, 132, Gravity.BOTTOM);
            shotLp.setMargins(64, 0, 64, 96);
            shot.setLayoutParams(shotLp);
            shot.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { capture(); }
            });
            root.addView(shot);

            // 取消
            TextView cancel = new TextView(this);
            cancel.setText("取消");
            cancel.setTextColor(0xFFBDB0A2);
            cancel.setTextSize(13);
            cancel.setGravity(Gravity.CENTER);
            cancel.setPadding(0, 24, 0, 24);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { setResult(RESULT_CANCELED); finish(); }
            });
            root.addView(cancel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        }

        setContentView(root);
    }

    private GradientDrawable round(int fill, int stroke, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        // The radius is given in dp and converted to pixels by screen density.
        g.setCornerRadius(radiusDp * getResources().getDisplayMetrics().density);
        return g;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel, e.g. at density 2.75, dp(10) = 27.5 + 0.5 = 28.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void capture() {
        if (taking) return;
        if (cam == null) {
            Toast.makeText(this, "摄像头未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        taking = true;
        try {
            // Only the JPEG callback is supplied; the shutter, raw and postview callbacks are
            // null.
            cam.takePicture(null, null, null, new Camera.PictureCallback() {
                public void onPictureTaken(byte[] data, Camera c) {
                    save(data);
                }
            });
        } catch (Exception e) {
            // Clears the flag so the user can tap again after a failed start.
            taking = false;
            Toast.makeText(this, "拍摄失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private synchronized void save(byte[] data) {
        try {
            Bitmap bm = decodeBitmap(data);
            // Turns an undecodable photo into an exception so it takes the same toast and retry
            // path as a write failure.
            if (bm == null) throw new java.io.IOException("照片无法解码");
            // 传感器画面按摄像头安装角转正（竖屏拍摄）
            Camera.CameraInfo ci = new Camera.CameraInfo();
            Camera.getCameraInfo(camId, ci);
            // CameraInfo.orientation is the sensor's mounting angle in degrees.
            bm = AvatarActivity.applyExif(bm, ci.orientation);
            File out = AvatarFileProvider.shotFile(this);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
            bm.recycle();
            // The result is set only after the JPEG has been fully written and the stream closed.
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            // Leaves the activity open and re-enables capture so the user can retry.
            taking = false;
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private Bitmap decodeBitmap(byte[] data) {
        // Null data means no picture was delivered; callers treat null as a decode failure.
        if (data == null) return null;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- SurfaceHolder.Callback ----
    public void surfaceCreated(SurfaceHolder h) {
        try {
            cam = defaultCam();
            if (cam == null) return;
            Camera.Parameters p = cam.getParameters();
            // 取一个接近 720 宽的预览尺寸
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            if (sizes != null && !sizes.isEmpty()) {
                // Picks the width closest to 720. For widths 640, 1280 and 720 it picks 720; on a
                // tie such as 640 versus 800 the earlier size stays, because the comparison is
                // strict.
                Camera.Size best = sizes.get(0);
                for (Camera.Size s : sizes) {
                    if (Math.abs(s.width - 720) < Math.abs(best.width - 720)) best = s;
                }
                p.setPreviewSize(best.width, best.height);
            }
            cam.setParameters(p);
            // Rotates the preview; save() turns the picture upright by the camera's mounting angle.
            cam.setDisplayOrientation(90); // 预览竖向
            // Uses the holder saved in onCreate, which is the same surface reported to this
            // callback.
            cam.setPreviewDisplay(holder);
            cam.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, "摄像头启动失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Size changes are ignored; the preview size is chosen once in surfaceCreated.
     */
    public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { }

    private Camera defaultCam() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            // Records the id in camId as it opens, so save later reads the matching CameraInfo.
            if (isBack(i)) return Camera.open(camId = i);
        }
        // With no back-facing camera, falls back to camera 0, which is typically front-facing.
        return Camera.getNumberOfCameras() > 0 ? Camera.open(camId = 0) : null;
    }

    private boolean isBack(int id) {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(id, ci);
        return ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public void surfaceDestroyed(SurfaceHolder h) {
        release();
    }

    private void release() {
        if (cam != null) {
            // Separate try blocks make sure release still runs if stopPreview throws.
            try { cam.stopPreview(); } catch (Exception ignored) { }
            try { cam.release(); } catch (Exception ignored) { }
            // Clearing the field makes a second call a no-op and makes capture report that the
            // camera is not ready.
            cam = null;
        }
    }

    @Override protected void onDestroy() {
        // Covers the case where the activity is destroyed without surfaceDestroyed having released
        // the camera first.
        release();
        super.onDestroy();
    }
}
