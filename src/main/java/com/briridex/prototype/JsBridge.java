/*
 * Exposes methods to a WebView's JavaScript, each returning a JSON string with an ok flag built by
 * ok, err or JSONObject. Account calls check the phone and password, then delegate to UserStore
 * and translate its string statuses (ok, locked:ms:level, wrong_pwd:n, no_user, no_pwd, error…)
 * into codes and messages for the page. JavaScript interface calls arrive on a WebView background
 * thread, so UI actions such as permissions, avatar picking, photo import, shop and logout are
 * posted to the main looper and run only when the context is MainActivity, or any Activity for
 * logout. Backup export and import use Download/briridex_backup.json, through MediaStore from
 * Android 10 on and the public Downloads directory before that.
 */
package com.briridex.prototype;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * JS ↔ Java 桥接，各方法返回 JSON 字符串。
 */
public class JsBridge {
    /**
     * Created per bridge from the constructor's context; every account and key-value call goes
     * through it.
     */
    private final UserStore store;
    /**
     * Kept exactly as passed, not as the application context, because the instanceof checks below
     * depend on it being the hosting activity.
     */
    private final Context appContext;

    public JsBridge(Context ctx) {
        this.store = new UserStore(ctx);
        this.appContext = ctx;
    }

    /**
     * Built by concatenation, so the action name is inserted unescaped; every caller passes a
     * fixed literal.
     */
    private static String ok(String what) { return "{\"ok\":true,\"action\":\"" + what + "\"}"; }
    /**
     * JSONObject escapes the message and a null msg becomes an empty string; the fallback omits
     * msg entirely.
     */
    private static String err(String code, String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false); o.put("code", code); o.put("msg", msg == null ? "" : msg);
            return o.toString();
        } catch (Exception e) { return "{\"ok\":false,\"code\":\"" + code + "\"}"; }
    }

    /** 验证码登录：无则注册，返回 {ok:true,user,created} */
    @JavascriptInterface
    public String codeLogin(String phone) {
        // Only length is checked after trimming: "12345" is rejected, " 123456 " passes as
        // "123456"; characters are not validated.
        if (phone == null || phone.trim().length() < 6) return err("bad_phone", "手机号不正确");
        JSONObject user = store.codeLogin(phone.trim());
        if (user == null) return err("db", "写入失败");
        try {
            JSONObject r = new JSONObject();
            r.put("ok", true); r.put("user", user);
            // created is copied from the user object's own field, defaulting to false when
            // UserStore does not set it.
            r.put("created", user.optBoolean("created", false));
            return r.toString();
        } catch (Exception e) { return err("json", e.getMessage()); }
    }

    /** 设置/覆盖密码 */
    @JavascriptInterface
    public String setPassword(String phone, String password) {
        if (phone == null || phone.trim().length() < 6) return err("bad_phone", "手机号不正确");
        // Unlike the phone, the password is not trimmed, so spaces count toward the six characters
        // and are stored.
        if (password == null || password.length() < 6) return err("weak_pwd", "密码至少 6 位");
        String r = store.setPassword(phone.trim(), password);
        // Any status starting with "error" is a failure; any other value is embedded verbatim as
        // result.
        if (r.startsWith("error")) return err("db", r);
        return "{\"ok\":true,\"result\":\"" + r + "\"}";
    }

    /** 密码登录：返回 {ok,user} / locked(带剩余时间) / wrong_pwd(带剩余次数) / no_user / no_pwd */
    @JavascriptInterface
    public String pwdLogin(String phone, String password) {
        if (phone == null || phone.trim().length() < 6) return err("bad_phone", "手机号不正确");
        // Only emptiness is checked here; the six-character rule applies only when a password is
        // set.
        if (password == null || password.isEmpty()) return err("empty_pwd", "请输入密码");
        String r = store.pwdLogin(phone.trim(), password);
        if ("ok".equals(r)) {
            // The user is reloaded after success; a missing record yields an empty user object
            // rather than an error.
            JSONObject user = store.get(phone.trim());
            try { JSONObject o = new JSONObject(); o.put("ok", true); o.put("user", user == null ? new JSONObject() : user); return o.toString(); }
            catch (Exception e) { return ok("pwdLogin"); }
        }
        if (r.startsWith("locked:")) {
            // Status format is locked:remainMs:level, e.g. "locked:45000:2" gives remain 45000 and
            // level 2; missing parts default to 60000 and 1.
            String[] parts = r.split(":");
            long remain = parts.length > 1 ? Long.parseLong(parts[1]) : 60000L;
            int level = parts.length > 2 ? Integer.parseInt(parts[2]) : 1;
            try {
                JSONObject o = new JSONObject();
                o.put("ok", false); o.put("code", "locked"); o.put("remainMs", remain); o.put("level", level);
                // Integer division truncates, so 45999 ms is shown as 45 seconds.
                o.put("msg", "密码错误次数过多，请 " + (remain / 1000) + " 秒后重试");
                return o.toString();
            } catch (Exception e) { return err("locked", "账号已锁定"); }
        }
        if (r.startsWith("wrong_pwd")) {
            int left = 0;
            // "wrong_pwd:3" gives left 3; without a colon indexOf returns -1, the whole string
            // fails to parse, and left stays 0.
            try { left = Integer.parseInt(r.substring(r.indexOf(':') + 1)); } catch (Exception ignored) {}
            try { JSONObject o = new JSONObject(); o.put("ok", false); o.put("code", "wrong_pwd"); o.put("left", left); o.put("msg", "密码不对，还可尝试 " + left + " 次"); return o.toString(); }
            catch (Exception e) { return err("wrong_pwd", "密码不对"); }
        }
        if ("no_user".equals(r)) return err("no_user", "该手机号还没注册");
        if ("no_pwd".equals(r))  return err("no_pwd", "该账号还没设置密码，请用验证码登录");
        // Any unrecognised status is reported as db with the raw status as its message.
        return err("db", r);
    }

    /** 查询锁定剩余时间（毫秒） */
    @JavascriptInterface
    public String lockStatus(String phone) {
        // A null phone is looked up as an empty string instead of failing.
        long remain = store.lockedRemain(phone == null ? "" : phone.trim());
        try { JSONObject o = new JSONObject(); o.put("ok", true); o.put("remainMs", remain); return o.toString(); }
        catch (Exception e) { return "{\"ok\":true,\"remainMs\":0}"; }
    }

    @JavascriptInterface
    public String getUser(String phone) {
        JSONObject u = store.get(phone == null ? "" : phone.trim());
        // The stored user JSON is spliced into the reply as is.
        return u == null ? err("no_user", "用户不存在") : "{\"ok\":true,\"user\":" + u.toString() + "}";
    }
    @JavascriptInterface
    public String setFaceEnrolled(String phone, boolean v) {
        // The store's outcome is not inspected, so this always replies ok.
        store.setFaceEnrolled(phone == null ? "" : phone.trim(), v); return ok("setFaceEnrolled");
    }
    @JavascriptInterface
    public String saveProfile(String phone, String payloadJson) {
        // A null payload is saved as an empty object "{}".
        String r = store.saveProfile(phone == null ? "" : phone.trim(), payloadJson == null ? "{}" : payloadJson);
        return "ok".equals(r) ? ok("saveProfile") : err("save_profile", r);
    }
    /** 缓存用户数 */
    @JavascriptInterface
    public String countUsers() {
        return "{\"ok\":true,\"count\":" + store.count() + "}";
    }
    /** 持久化键值备份 */
    @JavascriptInterface
    public String kvBackup(String dataJson) {
        // Null or empty data is rejected before reaching the store.
        if (dataJson == null || dataJson.isEmpty()) return err("empty", "无数据");
        boolean ok = store.kvPut(dataJson);
        return ok ? ok("kvBackup") : err("db", "备份失败");
    }
    /** 取回备份 */
    @JavascriptInterface
    public String kvRestore() {
        String data = store.kvGet();
        // A missing backup comes back as ok with an empty val, the same reply as an empty stored
        // value.
        try { JSONObject o = new JSONObject(); o.put("ok", true); o.put("val", data == null ? "" : data); return o.toString(); }
        catch (Exception e) { return err("json", e.getMessage()); }
    }
    /** 持久化开关（key→value） */
    @JavascriptInterface
    public String flagPut(String key, String val) { return store.flagPut(key, val) ? ok("flagPut") : err("db", "写入失败"); }
    /**
     * Returns the store's string unchanged, without the ok envelope the other methods use.
     */
    @JavascriptInterface
    public String flagGet(String key) { return store.flagGet(key); }

    /** 触发原生申请权限 */
    @JavascriptInterface
    public String askAllPerms() {
        // Posted and answered immediately, so the ok reply only means the request was queued, not
        // that permissions were asked.
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (appContext instanceof MainActivity) ((MainActivity) appContext).askAllPerms();
        }});
        return ok("askAllPerms");
    }

    // ===== 头像/照片 =====
    /** 返回最近选择的头像数据；没有则返回空串 */
    @JavascriptInterface
    public String lastAvatarData() {
        // Read straight from a static field on MainActivity, shared across all instances.
        return MainActivity.lastAvatarData == null ? "" : MainActivity.lastAvatarData;
    }

    /** 计算文件的 MD5，入参为 file:// URI，返回十六进制字符串；失败返回空串 */
    @JavascriptInterface
    public String fileMd5(String fileUri) {
        try {
            if (fileUri == null || !fileUri.startsWith("file://")) return "";
            java.io.File f = new java.io.File(java.net.URI.create(fileUri));
            java.io.InputStream in = new java.io.FileInputStream(f);
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            in.close();
            StringBuilder sb = new StringBuilder();
            // %02x writes two lowercase hex digits per byte, giving 32 characters for MD5's
            // 16-byte digest.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public String pickAvatar(String mode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (appContext instanceof MainActivity) ((MainActivity) appContext).pickAvatar(mode);
        }});
        return ok("pickAvatar");
    }

    @JavascriptInterface
    public String importPhotos(String files) {
        // The files string is forwarded untouched; MainActivity decides its format.
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (appContext instanceof MainActivity) ((MainActivity) appContext).importPhotos(files);
        }});
        return ok("importPhotos");
    }

    @JavascriptInterface
    public String openShop(String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (appContext instanceof MainActivity) ((MainActivity) appContext).openShop(url);
        }});
        return ok("openShop");
    }

    @JavascriptInterface
    public String logout() {
        // The session is cleared at once on the calling thread, before the posted navigation runs.
        Session.clear(appContext);                      // 清掉记住的登录状态
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (appContext instanceof Activity) {       // 回登录页
                ((Activity) appContext).startActivity(new Intent(appContext, LoginActivity.class));
                ((Activity) appContext).finish();       // 关闭当前页
            }
        }});
        return ok("logout");
    }

    /* ========== 账号管理 ========== */
    /** 删除指定手机号账号 */
    @JavascriptInterface
    public String delUser(String phone) {
        // The phone is passed without trimming, unlike the other account calls.
        boolean deleted = store.delUser(phone);
        return deleted ? ok("delUser") : err("not_found", "账号不存在或删除失败");
    }

    // ========== 备份到/从 Download/briridex_backup.json ==========
    private static String readAll(java.io.InputStream in) throws Exception {
        // Reads to end of stream, closes it and decodes the bytes as UTF-8.
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close(); return new String(bos.toByteArray(), "UTF-8");
    }
    /** 导出一包备份 JSON 字符串到 Download/briridex_backup.json，同名覆盖，返回 ok|err */
    @JavascriptInterface
    public String backupExport(String json) {
        try {
            if (json == null) json = "";
            // VERSION_CODES.Q is API 29, from which shared Downloads are written through
            // MediaStore rather than file paths.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentResolver cr = appContext.getContentResolver();
                Uri existing = null;
                // Looks up an existing Downloads entry by display name; if several match, the
                // cursor's first one is reused.
                android.database.Cursor c = cr.query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{android.provider.MediaStore.Downloads._ID},
                        android.provider.MediaStore.Downloads.DISPLAY_NAME + "=?",
                        new String[]{"briridex_backup.json"}, null);
                if (c != null) { if (c.moveToFirst())
                    existing = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
                    c.close(); }
                Uri out = existing;
                if (out == null) {
                    android.content.ContentValues v = new android.content.ContentValues();
                    v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, "briridex_backup.json");
                    v.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/json");
                    v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                    // No match: a new entry is inserted under Downloads with a JSON MIME type.
                    out = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                }
                if (out == null) return err("io", "创建备份文件失败");
                // "wt"：覆盖时截断旧内容
                java.io.OutputStream os = cr.openOutputStream(out, "wt");
                // Without the truncating mode, a shorter backup written over a reused entry would
                // leave the old tail behind and corrupt the JSON.
                os.write(json.getBytes("UTF-8")); os.flush(); os.close();
            } else {
                java.io.File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
                java.io.File f = new java.io.File(dir, "briridex_backup.json");
                // The plain file stream truncates an existing file, so overwriting needs no extra
                // mode here.
                java.io.FileOutputStream fos = new java.io.FileOutputStream(f);
                fos.write(json.getBytes("UTF-8")); fos.flush(); fos.close();
            }
            return ok("backupExport");
        } catch (Exception e) { return err("io", e.getMessage()); }
    }
    /** 找到 Download/briridex_backup.json 并返回内容；没找到返回 err */
    @JavascriptInterface
    public String backupImport() {
        try {
            String content = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentResolver cr = appContext.getContentResolver();
                // Sorting by DATE_MODIFIED descending picks the newest file when several share the
                // name.
                android.database.Cursor c = cr.query(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{android.provider.MediaStore.Downloads._ID},
                        android.provider.MediaStore.Downloads.DISPLAY_NAME + "=?",
                        new String[]{"briridex_backup.json"},
                        android.provider.MediaStore.Downloads.DATE_MODIFIED + " DESC");
                if (c != null) { if (c.moveToFirst()) {
                    Uri uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0));
                    content = readAll(cr.openInputStream(uri));
                } c.close(); }
            } else {
                java.io.File f = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "briridex_backup.json");
                // A missing file leaves content null, which becomes the not_found error.
                if (f.exists()) content = readAll(new java.io.FileInputStream(f));
            }
            if (content == null) return err("not_found", "下载目录未找到备份文件");
            JSONObject o = new JSONObject();
            // The file content is returned as a string, not parsed; the page must parse it.
            o.put("ok", true); o.put("val", content);
            return o.toString();
        } catch (Exception e) { return err("io", e.getMessage()); }
    }

    /** 用外部浏览器打开某 URL */
    @JavascriptInterface
    public String openUrl(String url) {
        try {
            // The prefix test accepts both http and https schemes.
            if (url == null || !url.startsWith("http")) return err("bad_url", "链接不正确");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the view intent start even when the context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(i);
            return ok("openUrl");
        } catch (Exception e) { return err("no_browser", e.getMessage()); }
    }
}
