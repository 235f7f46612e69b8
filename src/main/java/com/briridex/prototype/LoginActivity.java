/*
 * Builds a login screen entirely in code and sends each sign-in through one method that stores the
 * session and opens the main activity. Two modes share one card. In SMS-code mode a slider check
 * must be passed before a six-digit code is generated, shown in a dialog and tied to the phone it
 * was issued for. In password mode the user store returns status strings that this screen parses.
 * Third-party, face and fingerprint entries create or reuse local accounts through the same store,
 * while the agreement checkbox gates login and the store's lock state disables input. The pending
 * code, its phone and the resend countdown are fields read by several handlers, all run on the
 * main thread.
 */
package com.briridex.prototype;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * 拾搭登录页
 *  - 分段：验证码登录 / 密码登录（含忘记密码）
 *  - 滑块人机验证（拖到最右侧放行）
 *  - 获取验证码倒计时 60s；连续失败锁定期间前端拦截
 *  - 手机号格式校验；第三方登录（wx_/qq_）
 *  - 协议勾选：默认未选中，未勾选拦截登录并提示
 */
public class LoginActivity extends Activity {

    /**
     * ARGB colour palette shared by the view builders and both custom views; the high byte 0xFF
     * makes each colour fully opaque.
     */
    private static final int BG = 0xFFFAF7F3, INK = 0xFF201C19, MUTED = 0xFF8C8378, DIM = 0xFFC6BEB3;
    private static final int FIELD_BG = 0xFFFFFDFB, FIELD_BORDER = 0xFFE7DDD1, ACT = 0xFFC08A63, ACT_BORDER = 0xFFEFE5D9, CARD_BORDER = 0xFFEDE4DA;
    private static final int SEG_BG = 0xFFF4ECE1, AGREE_EM = 0xFF3C342C, TILE_TEXT = 0xFF5C544B, CHECK_BORDER = 0xFFC9BDAC;

    /**
     * All view fields are assigned in buildUi, so every handler assumes buildUi has already run.
     */
    private EditText etPhone, etCode, etPwd, etAcct;
    private TextView actSend, btnLogin, segCode, segPwd;
    private View rowCode, rowPwd, tipCode;
    private CheckView cbAgree;
    /**
     * Decides which input phone() reads and which branch tryLogin takes; it starts true to match
     * the password row being created as GONE.
     */
    private boolean codeMode = true;
    /**
     * Stays null until a slider check passes; it is cleared only after a successful password
     * reset, so one code can serve several logins.
     */
    private String pendingCode;           // 当前待校验的短信验证码（演示）
    /**
     * Compared with the normalized phone at login and reset, so a code issued to one number is
     * rejected for any other number.
     */
    private String codePhone;             // 验证码发给的手机号
    /**
     * A value above zero means the resend countdown is running: onSendCode returns early, and
     * setLocked keeps the send action disabled.
     */
    private int remainSec;
    /**
     * Bound to the main looper so countdown ticks and fingerprint callbacks touch views on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    UserStore store;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        store = new UserStore(this);
        // With an existing session the UI is never built and the activity finishes at once in
        // goMain; the return keeps buildUi from running.
        if (Session.get(this) != null) { goMain(); return; }
        buildUi();
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        sv.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.setPadding(dp(18), dp(10), dp(18), dp(10));
        sv.addView(wrap, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 品牌区
        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If the asset cannot be opened or decoded, the exception is swallowed and the logo stays
        // empty rather than failing the screen.
        try (java.io.InputStream in = getAssets().open("icon.png")) { logo.setImageBitmap(BitmapFactory.decodeStream(in)); } catch (Exception ignored) {}
        // Rounded outline with a 22dp radius; clipping to it makes the bitmap follow the corners,
        // and the elevation shadow follows the same shape.
        final float r = dp(22);
        logo.setClipToOutline(true);
        logo.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) { o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r); }
        });
        logo.setElevation(dp(8));
        wrap.addView(logo, new LinearLayout.LayoutParams(dp(84), dp(84)));
        wrap.addView(text("拾搭", 21, Typeface.BOLD, INK, 0.14f), logoLp(dp(13)));
        wrap.addView(text("你的专属衣橱管家", 12.5f, Typeface.NORMAL, MUTED, 0), logoLp(dp(5)));

        // 卡片
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(round(0xFFFFFFFF, CARD_BORDER, dp(18)));
        card.setPadding(dp(14), dp(15), dp(14), dp(16));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        clp.topMargin = dp(20);
        wrap.addView(card, clp);

        // 分段器（验证码登录 / 密码登录；忘记密码合并进密码模式）
        LinearLayout seg = new LinearLayout(this);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setBackground(round(SEG_BG, SEG_BG, dp(12)));
        seg.setPadding(dp(4), dp(4), dp(4), dp(4));
        // The code tab starts active to match codeMode = true; switchMode repaints both tabs
        // later.
        segCode = segItem("验证码登录", true);
        segPwd = segItem("密码登录", false);
        segCode.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchMode(true); } });
        segPwd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { switchMode(false); } });
        // Zero width with weight 1 on each tab splits the segment bar into two equal halves.
        seg.addView(segCode, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        seg.addView(segPwd, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        card.addView(seg);

        // 验证码行（手机号 + 验证码 + 获取验证码）
        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.VERTICAL);
        // field returns {input, wrapper row, action}; the action slot is null here because no
        // action label is passed.
        View[] f1 = field("手机号", InputType.TYPE_CLASS_PHONE, null, null);
        etPhone = (EditText) f1[0]; codeRow.addView(f1[1], fieldLp());
        // Only this field gets an action, which starts the slider-then-code flow; actSend is kept
        // so the countdown can relabel and disable it.
        View[] f2 = field("短信验证码", InputType.TYPE_CLASS_NUMBER, "获取验证码", new View.OnClickListener() { public void onClick(View v) { onSendCode(); } });
        etCode = (EditText) f2[0]; actSend = (TextView) f2[2];
        codeRow.addView(f2[1], fieldLp());
        tipCode = text("首次登录将自动生成账号", 11.5f, Typeface.NORMAL, MUTED, 0);
        tipCode.setPadding(0, dp(12), 0, 0);
        codeRow.addView(tipCode);
        rowCode = codeRow; card.addView(codeRow);

        // 密码行（隐藏）
        LinearLayout pwdRow = new LinearLayout(this);
        pwdRow.setOrientation(LinearLayout.VERTICAL); pwdRow.setVisibility(View.GONE);
        View[] f3 = field("账号（手机号）", InputType.TYPE_CLASS_PHONE, null, null);
        etAcct = (EditText) f3[0]; pwdRow.addView(f3[1], fieldLp());
        // The forgot-password action reads the raw account text; resetPwd does its own
        // normalization and rejects the input if it is invalid.
        View[] f4 = field("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "忘记密码", new View.OnClickListener() { public void onClick(View v) { resetPwd(etAcct.getText().toString().trim()); } });
        etPwd = (EditText) f4[0]; pwdRow.addView(f4[1], fieldLp());
        rowPwd = pwdRow; card.addView(pwdRow);

        // 登录按钮
        btnLogin = text("登 录", 16, Typeface.BOLD, 0xFFFFFFFF, 0.25f);
        btnLogin.setGravity(Gravity.CENTER);
        // Starts grey because the checkbox starts unchecked; syncBtn switches the colour. The
        // button stays clickable, and tryLogin enforces the agreement.
        btnLogin.setBackground(round(DIM, DIM, dp(14)));
        btnLogin.setPadding(0, dp(14), 0, dp(14));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        blp.topMargin = dp(16); btnLogin.setLayoutParams(blp);
        btnLogin.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tryLogin(); } });
        card.addView(btnLogin);

        // 第三方三栏
        LinearLayout three = new LinearLayout(this);
        three.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tlp.topMargin = dp(18);
        three.setLayoutParams(tlp);
        // The first two tiles get a 10dp right margin and the last gets none, so three equal
        // weights give three equal columns with gaps.
        LinearLayout.LayoutParams wxLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); wxLp.rightMargin = dp(10); three.addView(tile("💬", "微信", new Runnable() { public void run() { thirdParty("微信", "wx_"); } }), wxLp);
        LinearLayout.LayoutParams qqLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); qqLp.rightMargin = dp(10); three.addView(tile("🐧", "QQ", new Runnable() { public void run() { thirdParty("QQ", "qq_"); } }), qqLp);
        three.addView(tile("☺", "面容或指纹", new Runnable() { public void run() { biometricChooser(); } }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        wrap.addView(three);

        // 协议勾选（默认未选中）
        LinearLayout agree = new LinearLayout(this);
        agree.setOrientation(LinearLayout.HORIZONTAL);
        agree.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        alp.topMargin = dp(18); alp.leftMargin = dp(4); alp.rightMargin = dp(4); agree.setLayoutParams(alp);
        cbAgree = new CheckView(this);
        // A double-brace subclass sets a 2dp top margin inline so the 16dp box lines up with the
        // first line of the agreement text.
        agree.addView(cbAgree, new LinearLayout.LayoutParams(dp(16), dp(16)) {{ topMargin = dp(2); }});
        SpannableString ss = new SpannableString("已阅读并同意 《用户协议》 与 《隐私政策》");
        // Offsets are character indices into the sentence: 7 to 13 covers the first bracketed
        // title and 16 to 22 the second (end exclusive). Editing the sentence means recounting
        // both ranges.
        addLink(ss, 7, 13, new Runnable() { public void run() { showDoc("用户协议"); } });
        addLink(ss, 16, 22, new Runnable() { public void run() { showDoc("隐私政策"); } });
        TextView agreeTv = new TextView(this);
        agreeTv.setText(ss); agreeTv.setTextSize(11.5f); agreeTv.setTextColor(MUTED);
        agreeTv.setLineSpacing(dp(3), 1f);
        // ClickableSpan gets taps only when LinkMovementMethod is installed; the transparent
        // highlight removes the press tint over the link.
        agreeTv.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTv.setHighlightColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams atp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); atp.leftMargin = dp(8);
        agree.addView(agreeTv, atp);
        wrap.addView(agree);

        setContentView(sv);
    }

    /**
     * Changes only the button colour, never its enabled state: dark when agreed, grey otherwise.
     */
    private void syncBtn() {
        boolean on = cbAgree.isOn();
        btnLogin.setBackground(round(on ? INK : DIM, on ? INK : DIM, dp(14)));
    }

    // ---------- 控件建造 ----------
    private TextView segItem(String label, boolean active) {
        TextView t = new TextView(this);
        t.setText(label); t.setTextSize(13);
        t.setTextColor(active ? INK : MUTED);
        t.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(9), 0, dp(9));
        // Inactive tabs use a transparent fill equal to the stroke, so round() draws no border for
        // them.
        t.setBackground(round(active ? 0xFFFFFFFF : 0x00000000, active ? 0xFFFFFFFF : 0x00000000, dp(9)));
        return t;
    }

    /** 返回 [EditText, 包裹行, 可选动作TextView(可null)] */
    private View[] field(String hint, int inputType, String action, View.OnClickListener onAction) {
        // Builds one bordered input row; the EditText's own background is removed so the rounded
        // box provides the frame.
        final EditText et = new EditText(this);
        et.setHint(hint); et.setHintTextColor(0xFFB4AA9D); et.setTextColor(INK); et.setTextSize(14);
        et.setInputType(inputType); et.setBackground(null); et.setPadding(0, dp(14), 0, dp(14));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL); box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackground(round(FIELD_BG, FIELD_BORDER, dp(12)));
        box.setPadding(dp(14), 0, dp(14), 0);
        // Zero width with weight 1 lets the input take whatever width the optional divider and
        // action label leave.
        box.addView(et, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView act = null;
        if (action != null) {
            // The divider and action are added only when a label is given, so the returned array's
            // third slot is null otherwise.
            View div = new View(this); div.setBackgroundColor(ACT_BORDER);
            box.addView(div, new LinearLayout.LayoutParams(dp(1), dp(18)));
            act = new TextView(this);
            act.setText(action); act.setTextSize(12); act.setTextColor(ACT);
            act.setTypeface(Typeface.DEFAULT, Typeface.BOLD); act.setLetterSpacing(0.04f);
            act.setPadding(dp(12), 0, 0, 0); act.setOnClickListener(onAction);
            box.addView(act, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }
        return new View[]{et, box, act};
    }

    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(12); return lp;
    }

    private LinearLayout tile(String emoji, String label, final Runnable act) {
        TextView e = new TextView(this); e.setText(emoji); e.setTextSize(16); e.setGravity(Gravity.CENTER);
        TextView l = new TextView(this); l.setText(label); l.setTextSize(11.5f); l.setTextColor(TILE_TEXT); l.setGravity(Gravity.CENTER); l.setPadding(0, dp(4), 0, 0);
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
        c.setBackground(round(0xFFFFFFFF, FIELD_BORDER, dp(14)));
        c.setPadding(dp(4), dp(9), dp(4), dp(10));
        c.addView(e); c.addView(l);
        // The whole tile, emoji and label together, is the click target that runs the supplied
        // action.
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { act.run(); } });
        return c;
    }

    private TextView text(String s, float sp, int style, int color, float spacing) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTypeface(Typeface.DEFAULT, style); t.setTextColor(color);
        // A spacing of 0 or less leaves the default letter spacing untouched.
        if (spacing > 0) t.setLetterSpacing(spacing); return t;
    }
    private LinearLayout.LayoutParams logoLp(int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.topMargin = top; return lp;
    }
    private GradientDrawable round(int fill, int stroke, int rad) {
        GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(rad);
        // A stroke is drawn only when its colour differs from the fill; for example round(SEG_BG,
        // SEG_BG, ...) gives a borderless pill.
        if (stroke != fill) g.setStroke(dp(1), stroke); return g;
    }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) = 49.5, which rounds to 50 px.
     */
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void addLink(SpannableString ss, int s, int e, final Runnable act) {
        ss.setSpan(new ClickableSpan() {
            @Override public void onClick(View w) { act.run(); }
            // Links are drawn in the emphasis colour, bold and without underline, instead of the
            // default link style.
            @Override public void updateDrawState(TextPaint ds) { ds.setColor(AGREE_EM); ds.setUnderlineText(false); ds.setFakeBoldText(true); }
        }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // ---------- 模式切换 ----------
    private void switchMode(boolean code) {
        // Switching modes repaints tabs and swaps row visibility only; typed text, the pending
        // code and any countdown are left as they are.
        codeMode = code;
        // Colour 0 is fully transparent, so the inactive tab blends into the segment background.
        segCode.setBackground(round(code ? 0xFFFFFFFF : 0, code ? 0xFFFFFFFF : 0, dp(9)));
        segCode.setTextColor(code ? INK : MUTED); segCode.setTypeface(Typeface.DEFAULT, code ? Typeface.BOLD : Typeface.NORMAL);
        segPwd.setBackground(round(code ? 0 : 0xFFFFFFFF, code ? 0 : 0xFFFFFFFF, dp(9)));
        segPwd.setTextColor(code ? MUTED : INK); segPwd.setTypeface(Typeface.DEFAULT, code ? Typeface.NORMAL : Typeface.BOLD);
        rowCode.setVisibility(code ? View.VISIBLE : View.GONE);
        rowPwd.setVisibility(code ? View.GONE : View.VISIBLE);
    }

    private boolean agreeOk() {
        // Shared gate for password/code login, third-party and biometric entries; it shows a toast
        // and returns false when unchecked.
        if (cbAgree.isOn()) return true;
        toast("请先勾选同意《用户协议》与《隐私政策》"); return false;
    }
    private void showDoc(String which) {
        String content = "《" + which + "》\n\n" +
                "1. 本演示版所有数据仅保存在你的手机本机，不上传任何服务器。\n" +
                "2. 身高体重等身体数据属敏感信息，将加密存储、验证后查看。\n" +
                "3. 人脸识别仅在获得你明确同意后调用摄像头，照片仅保存在本机。\n" +
                "4. 我们不会向任何第三方提供你的个人信息。\n" +
                "5. 你可以随时在「我的」页退出登录并清除数据。\n\n" +
                "（演示文本，正式版以法务审核稿为准）";
        // Passing a null listener to the positive button just closes the dialog.
        new AlertDialog.Builder(this).setTitle(which).setMessage(content).setPositiveButton("我知道了", null).show();
    }

    // ---------- 验证码 + 滑块人机验证 ----------
    private void onSendCode() {
        // Checks run in order: phone format, then store lock, then running countdown. Only after
        // all three pass does the slider appear.
        String phone = phone();
        if (!validPhone(phone)) return;
        long lock = store.lockedRemain(phone);
        if (lock > 0) { showLocked(lock); return; }
        if (remainSec > 0) return;
        showSliderCaptcha(new Runnable() { public void run() {
            // nextInt(900000) gives 0 to 899999; adding 100000 yields 100000 to 999999, so the
            // code is always six digits.
            pendingCode = String.valueOf(new SecureRandom().nextInt(900000) + 100000);
            // Stores the phone captured when the send was requested, not whatever the field holds
            // once the slider passes.
            codePhone = phone;
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle("人机验证通过")
                    .setMessage("短信服务未接入，演示验证码：\n\n" + pendingCode)
                    .setPositiveButton("好的", null).show();
            // The 60-second resend block starts only after a code has been issued, so cancelling
            // the slider leaves sending available.
            startCountdown(60);
        }});
    }

    private void showSliderCaptcha(final Runnable onPass) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(16), dp(20), dp(8));
        box.addView(text("拖动滑块到最右侧，完成人机验证", 12.5f, Typeface.NORMAL, MUTED, 0));
        // A one-slot array lets the slider callback, created before the dialog exists, dismiss the
        // dialog assigned afterward.
        final AlertDialog[] holder = new AlertDialog[1];
        SliderView sv = new SliderView(new Runnable() { public void run() {
            // Dismisses the captcha dialog first, then continues with the caller's success action.
            if (holder[0] != null) holder[0].dismiss(); onPass.run();
        }});
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)); lp.topMargin = dp(12);
        box.addView(sv, lp);
        holder[0] = new AlertDialog.Builder(this).setTitle("安全验证").setView(box)
                .setNegativeButton("取消", null).show();
    }

    /**
     * Slider control whose knob position is frac in 0..1; it fires onPass at most once, because
     * passed blocks all later touches.
     */
    private class SliderView extends View {
        private final Runnable onPass;
        private float frac = 0f; private boolean dragging = false, passed = false;
        private final Paint track = new Paint(), fillP = new Paint(), knob = new Paint(), txt = new Paint();
        SliderView(Runnable onPass) { super(LoginActivity.this); this.onPass = onPass;
            track.setColor(0xFFF1E8DC); track.setAntiAlias(true);
            fillP.setColor(0xFFFBF1E7); fillP.setAntiAlias(true);
            knob.setColor(INK); knob.setAntiAlias(true);
            txt.setColor(MUTED); txt.setAntiAlias(true); txt.setTextSize(dp(12)); }
        @Override protected void onDraw(Canvas c) {
            float h = getHeight(), rad = h / 2f, mid = h / 2f;
            // The knob centre moves from rad to width - rad; for example at width 300 and height
            // 56, rad is 28, so kx runs from 28 to 272.
            float kx = rad + frac * (getWidth() - rad * 2);
            c.drawRoundRect(0, 0, getWidth(), h, rad, rad, track);
            // The progress fill appears only past 2% and reaches 0.6 rad beyond the knob centre,
            // so it sits under the knob.
            if (frac > 0.02f) c.drawRoundRect(0, 0, kx + rad * 0.6f, h, rad, rad, fillP);
            c.drawCircle(kx, mid, rad * 0.78f, knob);
            txt.setTextAlign(Paint.Align.CENTER);
            // Offsetting by the mean of ascent and descent centres the label vertically on the
            // track's midline.
            c.drawText(passed ? "验证通过 ✓" : "按住滑块拖到最右侧 →", getWidth() / 2f, mid - (txt.ascent() + txt.descent()) / 2f, txt);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            // After passing, touches are consumed and ignored, so the knob stays at the right end.
            if (passed) return true;
            float h = getHeight(), rad = h / 2f;
            switch (e.getActionMasked()) {
                // Returning true on DOWN is what makes the view receive the following MOVE and UP
                // events.
                case MotionEvent.ACTION_DOWN: dragging = true; return true;
                case MotionEvent.ACTION_MOVE:
                    // Inverse of the draw mapping, clamped to 0..1; for example x = 150 at width
                    // 300 and rad 28 gives (150 - 28) / 244 = 0.5.
                    if (dragging) { frac = Math.max(0, Math.min(1, (e.getX() - rad) / (getWidth() - rad * 2))); invalidate(); }
                    return true;
                case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Releasing at 92% or more passes, and the pass label is drawn for 260 ms
                    // before onPass runs; any shorter drag snaps back to the start.
                    if (frac >= 0.92f) { passed = true; invalidate(); postDelayed(onPass, 260); }
                    else { frac = 0f; invalidate(); }
                    return true;
            }
            return super.onTouchEvent(e);
        }
    }

    private void startCountdown(int s) {
        // Sets the counter and disables the send action, then calls tick at once so the label
        // shows the count right away.
        remainSec = s; actSend.setEnabled(false); actSend.setTextColor(DIM); tick();
    }
    private void tick() {
        // At zero the send action is re-enabled in its accent colour with a retry label, and no
        // further tick is scheduled.
        if (remainSec <= 0) { actSend.setEnabled(true); actSend.setTextColor(ACT); actSend.setText("重新获取"); return; }
        // Shows the value, then decrements it; starting at 60 the label runs 60s down to 1s and
        // re-enables on the 61st call, about 60 seconds later.
        actSend.setText(remainSec + "s"); remainSec--; ui.postDelayed(new Runnable() { public void run() { tick(); } }, 1000);
    }

    // ---------- 登录逻辑 ----------
    // 验证码模式读上方手机号，密码模式读账号输入框
    private String phone() { return normalizePhone((codeMode ? etPhone : etAcct).getText().toString()); }

    /** 规范化手机号：支持 +86 / 86 前缀（带空格/短横）；合法大陆号码规范为纯 11 位，否则返回 null。 */
    private static String normalizePhone(String raw) {
        // Whitespace and dashes are stripped first; for example "+86 138-0000-0000" becomes
        // "13800000000" once the +86 prefix is also removed.
        if (raw == null) return null;
        String p = raw.replaceAll("[\\s\\-]", "");
        // A bare 86 prefix is stripped only at total length 13, so "8613800000000" becomes 11
        // digits while shorter strings keep their digits.
        if (p.startsWith("+86")) p = p.substring(3);
        else if (p.length() == 13 && p.startsWith("86")) p = p.substring(2);
        // 合法大陆号码则规范为纯 11 位；未知国际号为无效，统一返回 null
        return p.matches("1\\d{10}") ? p : null;
    }

    /**
     * Only reports the null from normalizePhone; format checking itself happens in normalizePhone.
     */
    private boolean validPhone(String p) {
        if (p == null) { toast("手机号格式不对，请填 1 开头的 11 位号码（支持 +86）"); return false; }
        return true;
    }

    private void tryLogin() {
        if (!agreeOk()) return;
        String phone = phone();
        if (!validPhone(phone)) return;
        // The lock is checked before either mode, so a locked phone never reaches code comparison
        // or the store's password check.
        long lock = store.lockedRemain(phone);
        if (lock > 0) { showLocked(lock); return; }

        if (codeMode) {
            String code = etCode.getText().toString().trim();
            if (code.isEmpty()) { toast("请输入验证码"); return; }
            if (pendingCode == null) { toast("请先点击「获取验证码」"); return; }
            // Both the digits and the phone they were issued for must match; either mismatch is
            // counted as a failure toward the lock.
            if (!code.equals(pendingCode) || !phone.equals(codePhone)) { onFail(phone, "验证码不对"); return; }
            // The failure count is cleared before the store login; codeLogin's result goes
            // straight into loginSuccess, which handles null.
            store.resetFails(phone);
            loginSuccess(store.codeLogin(phone));
        } else {
            String pwd = etPwd.getText().toString();
            if (pwd.isEmpty()) { toast("请输入密码"); return; }
            // The store answers with status strings: "ok", "wrong_pwd:<attempts>", "locked:<ms>",
            // "no_user" or "no_pwd".
            String r = store.pwdLogin(phone, pwd);
            if ("ok".equals(r)) { loginSuccess(store.get(phone)); return; }
            // substring(10) skips the ten-character "wrong_pwd:" prefix, leaving the count of
            // remaining attempts.
            if (r.startsWith("wrong_pwd:")) { toast("密码不对，还可尝试 " + Integer.parseInt(r.substring(10)) + " 次"); return; }
            if (r.startsWith("locked:"))   { showLocked(Long.parseLong(r.split(":")[1])); return; }
            if ("no_user".equals(r))       { toast("该手机号还没注册，请先用验证码登录（会自动创建账号）"); return; }
            if ("no_pwd".equals(r))        { toast("该账号还没设置过密码，请用验证码登录"); return; }
            // Any status not matched above falls through to a generic failure toast.
            toast("登录失败，请重试");
        }
    }

    private void onFail(String phone, String msg) {
        // A "locked:" reply carries the milliseconds left; any other reply has its
        // remaining-attempts count parsed from index 6.
        String r = store.recordFail(phone);
        if (r.startsWith("locked:")) showLocked(Long.parseLong(r.split(":")[1]));
        else toast(msg + "，还可尝试 " + Integer.parseInt(r.substring(6)) + " 次");
    }

    /** 账号锁定：前端拦截登录按钮并倒计时 */
    private void showLocked(long ms) {
        setLocked(true);
        // Milliseconds are rounded up to whole seconds, so 29001 ms becomes 30 s and a lock never
        // shows as zero.
        final int total = (int) Math.ceil(ms / 1000.0);
        toast("连续错误 5 次，账号已锁定 " + total + " 秒，期间不能登录");
        // A runnable with its own counter ticks every second; with total 3 it shows 2s, then 1s,
        // and unlocks on the third tick.
        ui.postDelayed(new Runnable() {
            int left = total;
            public void run() {
                if (--left <= 0) { setLocked(false); toast("锁定已解除，可以重新登录"); }
                else { btnLogin.setText("账号锁定中 " + left + "s"); ui.postDelayed(this, 1000); }
            }
        }, 1000);
    }
    /**
     * The send action stays disabled after unlocking while the resend countdown is still running.
     */
    private void setLocked(boolean locked) {
        etPhone.setEnabled(!locked); etCode.setEnabled(!locked); etPwd.setEnabled(!locked);
        actSend.setEnabled(!locked && remainSec <= 0); btnLogin.setEnabled(!locked);
        // On unlock, syncBtn restores the colour to match the checkbox, and the label is reset
        // from the countdown text.
        if (locked) btnLogin.setBackground(round(DIM, DIM, dp(14)));
        else { syncBtn(); btnLogin.setText("登 录"); }
    }

    /** 登录成功统一出口：写会话 -> 进主页 */
    final void loginSuccess(JSONObject u) {
        // A null user object from the store is reported as a failure, and the session is not
        // written.
        if (u == null) { toast("登录失败，请重试"); return; }
        String name = u.optString("nickname", "拾搭用户");
        boolean created = u.optBoolean("created", false);
        // The session key is the "phone" field of the returned object, whatever the store put
        // there for that account type.
        Session.set(this, u.optString("phone"));
        toast(created ? "新用户，已为你创建个人信息" : "欢迎回来，" + name);
        goMain();
    }
    /**
     * Finishing removes the login screen, so Back from the main screen does not return here.
     */
    private void goMain() { startActivity(new Intent(this, MainActivity.class)); finish(); }
    final void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** 重置密码：手机号 + 短信验证码 + 新密码（演示：与登录页共用单条验证码） */
    private void resetPwd(String phoneInput) {
        // A null input is treated as empty, and normalizing an empty string yields null, which is
        // rejected below.
        final String p = normalizePhone(phoneInput == null ? "" : phoneInput);
        if (p == null) { toast("请先在上方输入注册手机号（支持 +86）"); return; }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(8), dp(20), 0);
        final EditText c = new EditText(this); c.setHint("短信验证码"); c.setInputType(InputType.TYPE_CLASS_NUMBER); box.addView(c);
        final EditText n = new EditText(this); n.setHint("新密码（至少 6 位）"); n.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(n);
        box.addView(text("验证码与登录页共用：先在验证码模式点「获取验证码」", 11, Typeface.NORMAL, MUTED, 0));
        new AlertDialog.Builder(this).setTitle("重置密码").setView(box)
                .setPositiveButton("确认重置", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // The reset requires an issued code, issued to this same phone, and matching
                    // the typed digits after trimming.
                    if (pendingCode == null || !p.equals(codePhone) || !c.getText().toString().trim().equals(pendingCode)) { toast("验证码不对，请先获取验证码"); return; }
                    String np = n.getText().toString(); if (np.length() < 6) { toast("密码至少 6 位"); return; }
                    // Clearing pendingCode after the reset means the same code cannot be used for
                    // a second reset or a login.
                    store.setPassword(p, np); toast("密码已重置，请用新密码登录"); pendingCode = null;
                }}).setNegativeButton("取消", null).show();
    }

    /** 第三方登录（演示）：检测微信/QQ 是否安装；继续后在本机建号并登录。 */
    private void thirdParty(String name, final String prefix) {
        if (!agreeOk()) return;
        // The package to probe is picked by display name; any name other than the first maps to
        // the second package.
        final String pkg = "微信".equals(name) ? "com.tencent.mm" : "com.tencent.mobileqq";
        boolean installed = false;
        // getPackageInfo throws when the package is absent, so reaching the next statement means
        // the app is installed.
        try { getPackageManager().getPackageInfo(pkg, 0); installed = true; } catch (Exception ignored) {}
        String tip = installed
                ? "已检测到" + name + "。正式版将跳转授权，本演示版直接在本机创建/登录 " + name + " 账号。"
                : "未检测到" + name + "。本演示版将在本机创建/登录一个 " + name + " 账号（正式版需安装并接入开放平台）。";
        new AlertDialog.Builder(this).setTitle(name + "登录（演示）").setMessage(tip)
                .setPositiveButton("继续", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                    // 每次按当前时间生成新 uid
                    String uid = prefix + Long.toString(System.currentTimeMillis() % 10000000000L);
                    // The uid is the prefix plus the current milliseconds modulo 10^10, at most
                    // ten digits; for example 5000000012345 gives suffix 12345.
                    loginSuccess(store.upsertThird(uid, prefix.startsWith("wx") ? "微信用户" : "QQ用户"));
                }}).setNegativeButton("取消", null).show();
    }

    /**
     * A fixed id, so every successful face capture logs into the same local account.
     */
    private static final String FACE_ACCOUNT = "face_local";   // 人脸登录的本地账户

    /** 登录页「面容或指纹」入口：让用户选择人脸识别或指纹登录 */
    private void biometricChooser() {
        if (!agreeOk()) return;
        String[] items = {"☺ 人脸识别", "指 指纹登录"};
        new AlertDialog.Builder(this).setTitle("面容或指纹")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // Index 0 is the face entry; any other index goes to fingerprint.
                        if (which == 0) faceLogin();
                        else fingerprintLogin();
                    }
                }).show();
    }

    // ---------- 人脸识别 ----------

    private static final int REQ_CAMERA = 901;

    /** 人脸识别：先申请相机权限，再打开相机页 */
    private void faceLogin() {
        // 已授权：直接开相机
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Below API 23 permissions are granted at install time, so the camera opens without a
            // runtime request.
            openCamera();
            return;
        }
        // 先弹说明，告知用途
        new AlertDialog.Builder(this).setTitle("人脸识别")
                .setMessage("是否允许「拾搭」使用摄像头进行人脸识别？\n\n· 仅用于本机人脸录入与登录验证\n· 照片仅保存在本机，不会上传")
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The system permission prompt answers in onRequestPermissionsResult
                            // with the same request code.
                            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAMERA);
                        } else openCamera();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        toast("未获得摄像头权限，无法使用人脸登录");
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        if (code == REQ_CAMERA) {
            // The grants array can be empty when the request is interrupted, so its length is
            // checked before reading the first grant.
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) openCamera();
            else toast("未获得摄像头权限，无法使用人脸登录");
        }
    }

    private void openCamera() {
        // The same request code is reused here; permission results and activity results arrive
        // through separate callbacks.
        startActivityForResult(new Intent(this, CameraActivity.class), REQ_CAMERA);
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Only RESULT_OK from the camera screen logs in; cancelling or any other result does
        // nothing.
        if (req == REQ_CAMERA && result == RESULT_OK) {
            JSONObject u = store.upsertThird(FACE_ACCOUNT, "人脸用户");
            // The face account is created or reused first, then marked enrolled before the session
            // is written.
            store.setFaceEnrolled(FACE_ACCOUNT, true);
            loginSuccess(u);
        }
    }

    // ---------- 指纹登录（FingerprintManager） ----------

    private CancellationSignal fpSignal;
    AlertDialog fpDialog;

    /** 指纹登录：需要 API 23+ 与已录入的指纹；走系统指纹验证。 */
    private void fingerprintLogin() {
        // FingerprintManager exists only from API 23, so older systems stop here with a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { toast("该系统版本不支持指纹登录"); return; }
        final FingerprintManager fm;
        try {
            fm = getSystemService(FingerprintManager.class);
        } catch (Exception e) { toast("该设备不支持指纹登录"); return; }
        // Hardware and enrolled fingerprints are both required before the prompt dialog is shown.
        if (fm == null || !fm.isHardwareDetected()) { toast("该设备没有指纹传感器"); return; }
        if (!fm.hasEnrolledFingerprints()) { toast("请先在系统设置里录入指纹"); return; }

        TextView tv = text("请触摸指纹传感器", 15, Typeface.NORMAL, INK, 0);
        tv.setGravity(Gravity.CENTER); tv.setPadding(dp(20), dp(24), dp(20), dp(24));
        // Both the cancel button and the back key or outside tap cancel the signal, which stops
        // the sensor listening.
        fpDialog = new AlertDialog.Builder(this).setTitle("指纹登录").setView(tv)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { if (fpSignal != null) fpSignal.cancel(); }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) { if (fpSignal != null) fpSignal.cancel(); }
                }).show();

        // A fresh signal is made for each attempt, because a cancelled CancellationSignal stays
        // cancelled.
        fpSignal = new CancellationSignal();
        try {
            // No crypto object, flags 0 and a null handler; every callback posts to ui before
            // touching views.
            fm.authenticate(null, fpSignal, 0, new FingerprintManager.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) {
                    ui.post(new Runnable() { public void run() {
                        if (fpDialog != null) fpDialog.dismiss();
                        // Every fingerprint match logs into one fixed local account id.
                        loginSuccess(store.upsertThird("bio_local", "指纹用户"));
                    }});
                }
                @Override public void onAuthenticationError(int code, CharSequence err) {
                    // Errors, including the cancellation this screen triggers itself, only close
                    // the dialog if it is still showing.
                    ui.post(new Runnable() { public void run() { if (fpDialog != null && fpDialog.isShowing()) fpDialog.dismiss(); }});
                }
                @Override public void onAuthenticationFailed() {
                    // A non-matching finger leaves authentication running, so the user can try
                    // again in the same dialog.
                    ui.post(new Runnable() { public void run() { toast("指纹不匹配，再试一次"); }});
                }
            }, null);
        } catch (Exception e) {
            // If starting authentication throws, the already-shown dialog is closed and the
            // exception message is shown.
            if (fpDialog != null) fpDialog.dismiss();
            toast("指纹启动失败：" + e.getMessage());
        }
    }
    /** 自绘复选框：未选=空框，选中=深色圆角底+白色勾 */
    private class CheckView extends View {
        /**
         * Starts unchecked, and each tap toggles it, redraws it and recolours the login button
         * through syncBtn.
         */
        private boolean on = false;
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillP = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
        CheckView(Context ctx) {
            super(ctx);
            border.setStyle(Paint.Style.STROKE); border.setStrokeWidth(dp(1.5f));
            fillP.setStyle(Paint.Style.FILL);
            check.setStyle(Paint.Style.STROKE); check.setStrokeWidth(dp(1.8f)); check.setColor(0xFFFFFFFF);
            setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                on = !on; invalidate(); syncBtn();
            }});
        }
        boolean isOn() { return on; }
        @Override protected void onDraw(Canvas c) {
            // The corner radius is fixed at 4dp while the width and height come from the 16dp
            // layout size.
            float w = getWidth(), h = getHeight(), r = dp(4);
            if (on) {
                fillP.setColor(INK); c.drawRoundRect(0, 0, w, h, r, r, fillP);
                check.setStyle(Paint.Style.STROKE);
                // The tick runs from (0.28w, 0.52h) down to (0.44w, 0.70h) and up to (0.74w,
                // 0.32h); at 48 px square that is (13.4, 25) to (21.1, 33.6) to (35.5, 15.4).
                float mx = w * 0.44f, my = h * 0.70f;
                c.drawLine(w * 0.28f, h * 0.52f, mx, my, check);
                c.drawLine(mx, my, w * 0.74f, h * 0.32f, check);
            } else {
                // The unchecked state paints a white fill first, then the outline stroke over it.
                fillP.setColor(0xFFFFFFFF); c.drawRoundRect(0, 0, w, h, r, r, fillP);
                border.setColor(CHECK_BORDER); c.drawRoundRect(0, 0, w, h, r, r, border);
            }
        }
    }
}
