/*
 * Exercises LoginActivity as a user would under Robolectric: typing into fields found by hint,
 * tapping views by label, dragging the slider check and reading toasts and dialogs. Each test
 * covers one login path: SMS code, password with lockout, password reset, two third-party buttons,
 * face capture or fingerprint. Outcomes are checked in Session, in a UserStore over the same
 * application, and by whether MainActivity starts next. The agreement checkbox gates the login
 * buttons, and the code shown after the slider is the one accepted for that number.
 */
package com.briridex.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads and writes the same accounts as the activity, so tests can seed accounts and check
     * them afterwards.
     */
    private final UserStore store = new UserStore(app);

    private LoginActivity open(boolean agree) {
        LoginActivity a = Host.start(new Intent(app, LoginActivity.class));
        // CheckView is matched by its class name, and tapping it ticks the agreement box.
        if (agree) Host.tap(a, "CheckView");
        return a;
    }

    /** 获取验证码 → drag the slider to the right → the code the dialog shows. */
    private String getCode(LoginActivity a) {
        Host.tap(a, "获取验证码");
        View slider = Host.dialogView("SliderView");
        // An x of 100000 lies past any slider width, so the drag ends at the far right.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100000, 10, 0));
        // The check completes after a delay; 300 ms of looper time lets it run.
        Host.idleFor(300);
        String msg = shadowOf(Host.dialog()).getMessage().toString();
        // The dialog message ends with the six-digit code.
        return msg.substring(msg.length() - 6);
    }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test
    public void codeLoginCreatesTheAccountAndOpensMain() {
        LoginActivity a = open(true);
        // A number with country code, spaces and dashes is accepted as the plain 11 digits.
        Host.type(a, "手机号", "+86 138-0013-8000");
        String code = getCode(a);
        // The button now shows a 60-second countdown.
        assertEquals("60s", Host.<TextView>find(a, "60s").getText().toString());
        Host.type(a, "短信验证码", code);
        // The code is bound to the number it was sent to. Another number with the same code counts
        // as a wrong attempt and leaves no session.
        Host.type(a, "手机号", "13800138009");
        Host.tap(a, "登 录");
        assertEquals("验证码不对，还可尝试 4 次", toast());
        assertNull(Session.get(app));
        Host.type(a, "手机号", "13800138000");
        Host.tap(a, "登 录");
        assertEquals("13800138000", Session.get(app));
        // The first code login creates the account with the default nickname.
        assertEquals("拾搭用户", store.get("13800138000").optString("nickname"));
        assertTrue(Host.startNext(a) instanceof MainActivity);
        assertEquals("新用户，已为你创建个人信息", toast());
    }

    @Test
    public void fiveWrongCodesLockTheNumber() {
        LoginActivity a = open(true);
        Host.type(a, "手机号", "13800138001");
        String code = getCode(a);
        // Picks a value that cannot be the real code.
        Host.type(a, "短信验证码", code.equals("123456") ? "654321" : "123456");
        Host.tap(a, "登 录");
        assertEquals("验证码不对，还可尝试 4 次", toast());
        // Four more wrong attempts make five, which locks the number for 60 seconds and disables
        // the login button.
        for (int i = 0; i < 4; i++) Host.tap(a, "登 录");
        assertEquals("连续错误 5 次，账号已锁定 60 秒，期间不能登录", toast());
        assertFalse(Host.find(a, "登 录").isEnabled());
        assertTrue(store.lockedRemain("13800138001") > 0);
        assertNull(Session.get(app));
    }

    @Test
    public void phoneNumbersAreNormalisedOrRefused() {
        LoginActivity a = open(true);
        for (String ok : new String[]{"+86 13800138000", "8613800138000", "138 0013-8000"}) {
            Host.type(a, "手机号", ok);
            // Clearing toasts makes the null check below mean that this number raised none.
            ShadowToast.reset();
            Host.tap(a, "获取验证码");
            // An accepted number opens the slider dialog rather than a toast.
            assertEquals("安全验证", shadowOf(Host.dialog()).getTitle());
            Host.dialog().dismiss();
            assertNull(ok, toast());
        }
        // Refused numbers: a leading 2, ten digits, a non-86 country code, and 11 digits that
        // start with 86 but leave only nine after it.
        for (String bad : new String[]{"23800138000", "1380013800", "+1 2025550100", "86138001380"}) {
            Host.type(a, "手机号", bad);
            Host.tap(a, "获取验证码");
            assertEquals(bad, "手机号格式不对，请填 1 开头的 11 位号码（支持 +86）", toast());
        }
    }

    @Test
    public void passwordLoginAnswersEachOutcome() {
        // Two accounts get passwords; one is made by code login and has none.
        store.setPassword("13900139000", "secret1");
        store.setPassword("13900139001", "secret1");
        store.codeLogin("13700137000");
        LoginActivity a = open(true);
        Host.tap(a, "密码登录");
        String[][] cases = {
                {"13600136000", "x", "该手机号还没注册，请先用验证码登录（会自动创建账号）"},
                {"13700137000", "x", "该账号还没设置过密码，请用验证码登录"},
                {"13900139001", "wrong", "密码不对，还可尝试 4 次"}};
        // An unknown number, an account with no password set and a wrong password each get their
        // own message; the last leaves 4 tries.
        for (String[] c : cases) {
            Host.type(a, "账号（手机号）", c[0]);
            Host.type(a, "密码", c[1]);
            Host.tap(a, "登 录");
            assertEquals(c[2], toast());
        }
        // The fields still hold the last wrong case, so four more taps lock that account.
        for (int i = 0; i < 4; i++) Host.tap(a, "登 录");
        assertEquals("连续错误 5 次，账号已锁定 60 秒，期间不能登录", toast());
        assertFalse(Host.find(a, "登 录").isEnabled());
        // Moving the looper clock past the 60-second lock lifts it and shows a toast saying so.
        Host.idleFor(60_000);
        assertEquals("锁定已解除，可以重新登录", toast());

        // A different account then logs in normally.
        Host.type(a, "账号（手机号）", "13900139000");
        Host.type(a, "密码", "secret1");
        Host.tap(a, "登 录");
        assertEquals("13900139000", Session.get(app));
        assertTrue(Host.startNext(a) instanceof MainActivity);
    }

    @Test
    public void forgotPasswordSetsANewOneWithTheCode() {
        store.setPassword("13900139002", "oldpass1");
        store.setPassword("13900139003", "oldpass1");
        // The agreement stays unticked, because fetching a code and resetting the password do not
        // need it.
        LoginActivity a = open(false);
        Host.type(a, "手机号", "13900139002");
        String code = getCode(a);
        Host.tap(a, "密码登录");
        // Three tries in order: a number the code was not sent to, a five-character password, then
        // a valid one.
        for (String[] c : new String[][]{{"13900139003", "newpass1"}, {"13900139002", "short"}, {"13900139002", "newpass1"}}) {
            Host.type(a, "账号（手机号）", c[0]);
            Host.tap(a, "忘记密码");
            assertEquals("重置密码", shadowOf(Host.dialog()).getTitle());
            ((TextView) Host.dialogView("短信验证码")).setText(code);
            ((TextView) Host.dialogView("新密码（至少 6 位）")).setText(c[1]);
            Host.press(AlertDialog.BUTTON_POSITIVE);
            // Only the wrong-number case is checked here; no message is asserted for the short
            // password.
            if (c[0].endsWith("3")) assertEquals("验证码不对，请先获取验证码", toast());
        }
        // The refused reset left the other account's old password working.
        assertEquals("ok", store.pwdLogin("13900139003", "oldpass1"));
        assertEquals("密码已重置，请用新密码登录", toast());
        assertEquals("ok", store.pwdLogin("13900139002", "newpass1"));
        // The old password now fails, counting as the first wrong try.
        assertEquals("wrong_pwd:4", store.pwdLogin("13900139002", "oldpass1"));
    }

    @Test
    public void weChatAndQqLoginMakeLocalAccounts() throws Exception {
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        // Installing this package makes the first button's dialog report the app as found.
        shadowOf(app.getPackageManager()).installPackage(wx);
        LoginActivity a = open(true);
        Host.tap(a, "微信");
        assertEquals("微信登录（演示）", shadowOf(Host.dialog()).getTitle());
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().startsWith("已检测到微信"));
        // Confirming creates a local account with a wx_ prefix and the default nickname, and logs
        // it in.
        Host.press(AlertDialog.BUTTON_POSITIVE);
        String uid = Session.get(app);
        assertTrue(uid.startsWith("wx_"));
        assertEquals("微信用户", store.get(uid).getString("nickname"));

        Host.tap(a, "QQ");
        // The second button's app is not installed, yet confirming still makes a qq_ account.
        assertTrue(shadowOf(Host.dialog()).getMessage().toString().startsWith("未检测到QQ"));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Session.get(app).startsWith("qq_"));
        assertTrue(Host.startNext(a) instanceof MainActivity);
    }

    @Test
    public void faceLoginAsksForTheCameraAndEnrolsTheFace() throws Exception {
        LoginActivity a = open(true);
        Host.tap(a, "面容或指纹");
        // The first chooser item is face login.
        shadowOf(Host.dialog()).clickOnItem(0);
        Host.idle();
        assertEquals("人脸识别", shadowOf(Host.dialog()).getTitle());
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Answers the permission request with the request code the activity used.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        CameraActivity cam = Host.startNext(a);
        // Tapping the capture screen's simulate button ends it with a result that enrols and logs
        // in the face_local account.
        Host.tap(cam, "模拟拍摄");
        Host.answer(a, cam);
        JSONObject face = store.get("face_local");
        assertTrue(face.getBoolean("faceEnrolled"));
        assertEquals("face_local", Session.get(app));
        assertTrue(Host.startNext(a) instanceof MainActivity);
    }

    @Test
    public void faceShotFromTheFrontCameraIsStoredUpright() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // A front camera mounted at 270 degrees.
        ShadowCamera.addCameraInfo(0, front);
        CameraActivity shot = Host.start(new Intent(app, CameraActivity.class));
        Host.shoot(shot, Host.jpeg(800, 600, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(shot).getResultCode());

        Bitmap face = BitmapFactory.decodeFile(new File(app.getFilesDir(), "face/face_local.jpg").getPath());
        // The 800×600 frame is stored upright and smaller: turned it is 600×800, and 480×640 is
        // that scaled by 0.8.
        assertEquals(480, face.getWidth());
        assertEquals(640, face.getHeight());
    }

    @Test
    public void fingerprintLoginNeedsASensorAndATouch() {
        LoginActivity a = open(true);
        Host.tap(a, "面容或指纹");
        shadowOf(Host.dialog()).clickOnItem(1);
        Host.idle();
        // With no sensor reported, fingerprint login stops at a toast.
        assertEquals("该设备没有指纹传感器", toast());

        ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // The shadow now reports hardware with an enrolled finger, so the fingerprint dialog
        // opens.
        fm.setIsHardwareDetected(true);
        fm.setHasEnrolledFingerprints(true);
        Host.tap(a, "面容或指纹");
        shadowOf(Host.dialog()).clickOnItem(1);
        Host.idle();
        assertEquals("指纹登录", shadowOf(Host.dialog()).getTitle());
        fm.authenticationFails();
        Host.idle();
        // A failed touch only prompts a retry; a later success logs in as bio_local.
        assertEquals("指纹不匹配，再试一次", toast());
        fm.authenticationSucceeds();
        Host.idle();
        assertEquals("bio_local", Session.get(app));
        assertTrue(Host.startNext(a) instanceof MainActivity);
    }

    @Test
    public void loginWaitsForTheAgreementWhoseDocumentsOpen() {
        LoginActivity a = open(false);
        Host.type(a, "手机号", "13800138002");
        Host.tap(a, "登 录");
        // Both code login and a third-party button are refused until the box is ticked.
        assertEquals("请先勾选同意《用户协议》与《隐私政策》", toast());
        Host.tap(a, "微信");
        assertEquals("请先勾选同意《用户协议》与《隐私政策》", toast());

        TextView agree = Host.find(a, "已阅读并同意 《用户协议》 与 《隐私政策》");
        // The two clickable spans in the agreement text open the user agreement and the privacy
        // policy dialogs, in that order.
        ClickableSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class);
        links[0].onClick(agree);
        assertEquals("用户协议", shadowOf(Host.dialog()).getTitle());
        links[1].onClick(agree);
        assertEquals("隐私政策", shadowOf(Host.dialog()).getTitle());

        Host.tap(a, "CheckView");
        Host.tap(a, "登 录");
        // Once the box is ticked, login gets past the agreement to the next check, a missing code.
        assertEquals("请输入验证码", toast());
    }
}
