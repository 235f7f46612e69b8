/*
 * Hosts a single WebView that loads a bundled HTML page and connects it to native screens and
 * permissions. Public methods start AvatarActivity or ShopActivity under a request code, and
 * onActivityResult turns each result into a JavaScript call that postJs runs in the page. The
 * Session login check in onCreate and onResume sends the user to LoginActivity when there is no
 * session; otherwise the uid and nickname are written into the page's localStorage. The static
 * inst field lets pushShopUrl reach the live instance. Geolocation prompts from the page are held
 * in geoCb and geoOrigin until the runtime permission result arrives.
 */
package com.briridex.prototype;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity {

    /**
     * These request codes tell results apart in onActivityResult and onRequestPermissionsResult.
     */
    private static final int REQ_AVATAR = 1001;
    private static final int REQ_LOCATION = 1002;   // 定位权限
    private static final int REQ_IMPORT = 1003;     // 图片导入（单张/多张）
    private static final int REQ_SHOP = 1004;       // 购物搜索（回传商品 URL）
    private static final int REQ_ALL_PERMS = 1005;  // 一次性申请全部权限
    /**
     * Holds the most recently created instance so that the static pushShopUrl can reach a WebView.
     */
    private static MainActivity inst;
    public static volatile String lastAvatarData;
    private WebView web;
    /**
     * Holds the pending geolocation callback and origin while a location permission request is
     * open; onRequestPermissionsResult uses them once and then clears the callback.
     */
    private android.webkit.GeolocationPermissions.Callback geoCb;
    private String geoOrigin;
    /**
     * Stays false until the first onPageFinished, so the page is force-reloaded once at most.
     */
    private boolean seeded; // 是否已做过一次强制刷新

    /** 拉起相机/相册选图（src: camera | gallery） */
    public void pickAvatar(String src) {
        Intent it = new Intent(this, AvatarActivity.class);
        // Any value other than exactly "camera", null included, falls back to the gallery.
        it.putExtra("src", "camera".equals(src) ? "camera" : "gallery");
        startActivityForResult(it, REQ_AVATAR);
    }

    /** 导入图片。scope 为 multi 时多选，否则按 camera/gallery 单张导入 */
    public void importPhotos(String scope) {
        // "multi" picks several gallery images with mode itemMulti; any other scope imports one
        // image in mode item.
        if ("multi".equals(scope)) {
            startActivityForResult(new Intent(this, AvatarActivity.class)
                    .putExtra("src", "gallery").putExtra("mode", "itemMulti"), REQ_IMPORT);
        } else {
            Intent it = new Intent(this, AvatarActivity.class);
            it.putExtra("src", "camera".equals(scope) ? "camera" : "gallery");
            it.putExtra("mode", "item");
            startActivityForResult(it, REQ_IMPORT);
        }
    }

    /** 打开购物搜索页，可带初始 url */
    public void openShop(String kw) {
        Intent it = new Intent(this, ShopActivity.class);
        // A null or empty kw leaves the url extra unset.
        if (kw != null && !kw.isEmpty()) it.putExtra("url", kw);
        startActivityForResult(it, REQ_SHOP);
    }

    /** 把商品 JSON 直接推回 web 页面（不经 MainActivity 结果回调） */
    public static void pushShopUrl(final String json) {
        // Copies the static field into a local so the runnable uses the same instance even if inst
        // changes before it runs.
        final MainActivity a = inst;
        if (a == null || json == null || json.isEmpty()) return;
        a.runOnUiThread(new Runnable() {
            public void run() {
                if (a.web == null) return;
                // The JSON reaches the page as a quoted string literal, not as an object, so
                // {"a":1} arrives as "{\"a\":1}". The page first switches to its import view if
                // show exists, then calls __onShopUrl if it is defined.
                a.postJs("try{ if(window.show) show('import'); }catch(e){ }"
                        + "window.__onShopUrl && window.__onShopUrl("
                        + org.json.JSONObject.quote(json) + ")");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points here, so a newer instance that is already
        // registered is not lost.
        if (inst == this) inst = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int req, int resultCode, Intent data) {
        super.onActivityResult(req, resultCode, data);
        // web is null when onCreate sent the user to login, so such results are dropped.
        if (web == null) return;
        if (req == REQ_IMPORT) {
            // A result counts as a cancel unless it is RESULT_OK with a non-empty fileUrl extra.
            String urls = (resultCode == Activity.RESULT_OK && data != null)
                    ? data.getStringExtra("fileUrl") : null;
            String code;
            if (urls == null || urls.isEmpty()) {
                String msg = (data != null) ? data.getStringExtra("msg") : null;
                // The cancel callback receives the msg extra, or an empty string if there is none.
                code = "window.onAvatarCancel(" + org.json.JSONObject.quote(
                        msg != null ? msg : "") + ")";
            } else {
                StringBuilder sb = new StringBuilder("[");
                // fileUrl holds one URL per line; each line is trimmed and blank lines are
                // skipped, so "a\n\n b " becomes ["a","b"].
                for (String u : urls.split("\n")) {
                    if (u.trim().isEmpty()) continue;
                    // A comma is written only when something follows the opening bracket.
                    if (sb.length() > 1) sb.append(',');
                    sb.append(org.json.JSONObject.quote(u.trim()));
                }
                code = "window.onItemsPicked(" + sb.append(']') + ")";
            }
            postJs(code);
            return;
        }
        if (req == REQ_SHOP) {
            // ShopActivity 回传所选商品 URL（result_url），转交页面
            String shopUrl = (resultCode == Activity.RESULT_OK && data != null)
                    ? data.getStringExtra("result_url") : null;
            // A cancelled or empty shop result sends nothing to the page, unlike the import and
            // avatar paths, which call onAvatarCancel.
            if (shopUrl != null && !shopUrl.isEmpty()) {
                postJs("window.__onShopUrl && window.__onShopUrl("
                        + org.json.JSONObject.quote(shopUrl) + ")");
            }
            return;
        }
        // Any other request code is ignored.
        if (req != REQ_AVATAR) return;
        String url = (resultCode == Activity.RESULT_OK && data != null)
                ? data.getStringExtra("fileUrl") : null;
        String code;
        if (url == null || url.isEmpty()) {
            String msg = (data != null) ? data.getStringExtra("msg") : null;
            code = "window.onAvatarCancel(" + org.json.JSONObject.quote(
                    msg != null ? msg : "") + ")";
        } else {
            code = "window.onAvatarPicked(" + org.json.JSONObject.quote(url) + ")";
        }
        postJs(code);
    }

    /**
     * Posting to the WebView's queue makes evaluateJavascript run on the UI thread; callers must
     * have checked that web is not null.
     */
    private void postJs(final String code) {
        web.post(new Runnable() {
            public void run() {
                web.evaluateJavascript(code, null);
            }
        });
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the login check, so an instance that redirects to login is still registered
        // until onDestroy.
        inst = this;

        // 入口校验：未登录直接跳转登录页
        if (Session.get(this) == null) {
            goLogin();
            return;
        }

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // 页面依赖 localStorage，需开启 DOM 存储
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // 首次页面加载完并注入登录态后强制 reload 一次，让页面按已登录状态重新初始化
        web.setWebViewClient(new android.webkit.WebViewClient() {
            // Each finished load seeds the login state. The first one also reloads, so the page
            // starts up with the seeded values already in localStorage; the finish after that
            // reload only seeds again.
            @Override public void onPageFinished(WebView v, String url) {
                seedLoginState();
                if (!seeded) {
                    seeded = true;
                    v.reload();
                }
            }
        });

        // ── 开启地理定位并转发 WebView 的权限请求 ──
        s.setGeolocationEnabled(true);
        web.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    android.webkit.GeolocationPermissions.Callback cb) {
                // If either location permission is already held, the origin is granted at once and
                // not remembered, because the third argument is false.
                if (hasLocationPermission()) {
                    cb.invoke(origin, true, false);
                } else {
                    // Keeps the callback so it can be answered after the user responds to the
                    // permission dialog.
                    geoOrigin = origin; geoCb = cb;
                    requestPermissions(new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
                }
            }
        });

        web.setBackgroundColor(0xFFFAF7F3);
        // JS 桥接对象，页面以 BriridexDb 访问
        web.addJavascriptInterface(new JsBridge(this), "BriridexDb");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
    }

    /** 把当前登录用户及昵称写入 WebView localStorage，让页面直接走登录态 */
    private void seedLoginState() {
        String uid = Session.get(this);
        // Nothing is written when there is no session or no WebView yet.
        if (uid == null || web == null) return;
        String nickname = "";
        try {
            org.json.JSONObject u = new UserStore(this).get(uid);
            if (u != null) nickname = u.optString("nickname", "");
        } catch (Exception ignore) {}
        // The values go inside single-quoted JS literals, so a nickname such as it's is written as
        // it\'s.
        String js = "try{localStorage.setItem('briridex_me','" + esc(uid) + "');"
                + "localStorage.setItem('briridex_nick','" + esc(nickname) + "');}catch(e){}";
        web.evaluateJavascript(js, null);
    }
    /**
     * Backslashes are escaped before quotes; doing it the other way round would double the
     * backslash added in front of each quote.
     */
    private static String esc(String s) { return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'"); }

    private boolean hasLocationPermission() {
        // Before Android M, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // Holding either fine or coarse location is enough.
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** 一次性申请全部权限：相机/相册(读媒体)、定位。已授予的跳过，没的才弹一次。 */
    public void askAllPerms() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        java.util.ArrayList<String> need = new java.util.ArrayList<String>();
        if (checkSelfPermission(android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            need.add(android.Manifest.permission.CAMERA);
        // Both media permissions are requested together, and only when neither one is held.
        if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(android.Manifest.permission.READ_MEDIA_IMAGES);      // Android 13+ 相册读取
            need.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);  // 旧版本
        }
        if (!hasLocationPermission()) {
            need.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // No dialog is shown when everything is already granted.
        if (!need.isEmpty())
            requestPermissions(need.toArray(new String[0]), REQ_ALL_PERMS);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        if (code == REQ_ALL_PERMS) return; // 一次性申请结果，无需额外处理
        // The location is granted if any entry in grants is granted, so [DENIED, GRANTED] (coarse
        // only) still counts. The callback is cleared before it is invoked, so it answers at most
        // once.
        if (code == REQ_LOCATION && geoCb != null) {
            boolean ok = false;
            for (int g : grants) if (g == PackageManager.PERMISSION_GRANTED) { ok = true; break; }
            android.webkit.GeolocationPermissions.Callback cb = geoCb;
            geoCb = null;
            cb.invoke(geoOrigin, ok, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 未登录则跳转登录页
        if (Session.get(this) == null) { goLogin(); return; }
        // 每次回到前台都重新注入，保证 WebView localStorage 持有最新 uid/昵称
        seedLoginState();
    }

    private void goLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back moves through the WebView's history first and leaves the activity only when there
        // is no history left.
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
