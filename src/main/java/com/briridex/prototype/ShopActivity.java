package com.briridex.prototype;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* ============ 内置购物页浏览 ============
   「导入此商品」读取当前网页的标题、主图与页面属性，确认后交给 MainActivity.pushShopUrl。 */
public class ShopActivity extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_RESULT_URL = "result_url";
    WebView web;
    private ProgressBar bar;
    private TextView title, done;
    private float dens;
    private boolean doneBusy;
    private boolean pddHintShown;   /* 拼多多网页版未登录会显示「已售罄」，只提示一次 */
    private boolean captchaHintShown;/* 淘宝风控验证只提示一次（url 含 punish/captcha//verify 即判） */

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        String start = null;
        if (getIntent() != null) { start = getIntent().getStringExtra(EXTRA_URL); }
        if (start == null || start.isEmpty()) start = "https://www.taobao.com/";

        dens = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xfff3efe9);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);

        /* 顶部条：返回(网页内能退就退) / 前进 / 标题(当前域名) / 刷新 / 进度条 */
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(0xff201c19);
        topBar.setPadding((int)(10*dens), 0, (int)(14*dens), 0);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, (int)(48*dens));
        col.addView(topBar, bp);
        final TextView back = new TextView(this);   /* 返回箭头：不能退时半透明 */
        back.setText("←"); back.setTextColor(0xffffffff); back.setTextSize(20); back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setPadding((int)(8*dens), 0, (int)(8*dens), 0);
        back.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (web != null && web.canGoBack()) web.goBack(); else ShopActivity.this.finish(); } });
        topBar.addView(back);
        final TextView fwd = new TextView(this);    /* 前进箭头：无前进记录时半透明 */
        fwd.setText("→"); fwd.setTextColor(0xffffffff); fwd.setTextSize(20); fwd.setTypeface(Typeface.DEFAULT_BOLD);
        fwd.setPadding((int)(4*dens), 0, (int)(6*dens), 0); fwd.setAlpha(0.4f);
        fwd.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (web != null && web.canGoForward()) web.goForward(); } });
        topBar.addView(fwd);
        title = new TextView(this); title.setTextColor(0xffffffff); title.setTextSize(14); title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setSingleLine(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        topBar.addView(title, tp);
        TextView refresh = new TextView(this);
        refresh.setText("刷新"); refresh.setTextColor(0xffede6dc); refresh.setTextSize(13);
        refresh.setPadding((int)(10*dens), (int)(6*dens), 0, (int)(6*dens));
        refresh.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (web != null) web.reload(); } });
        topBar.addView(refresh);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xffc8552f));
        bar.setMax(100);
        col.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, (int)(3*dens)));

        /* WebView：开 JS 与 DOM 存储，接受（含第三方）Cookie；UA 去掉 wv 标识和 Version/ 段 */
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        String ua = ws.getUserAgentString();
        if (ua != null) ws.setUserAgentString(ua.replace("; wv", "").replaceAll("Version/[0-9.]+\\s*", ""));
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
                /* 非 http(s) 的链接交给外部 App 打开；http(s) 照常在 web 内打开 */
                if (u != null && !u.startsWith("http://") && !u.startsWith("https://")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
                    catch (Exception e) { Toast.makeText(ShopActivity.this, "该链接需要打开对应的购物 App，网页内继续逛即可", Toast.LENGTH_SHORT).show(); }
                    return true;
                }
                return false;
            }
            @Override public void onPageFinished(WebView v, String u) {
                title.setText(domainOf(u));
                /* 能退/能进才点亮箭头 */
                back.setAlpha((web != null && web.canGoBack()) ? 1.0f : 0.4f);
                fwd.setAlpha((web != null && web.canGoForward()) ? 1.0f : 0.4f);
                /* Cookie 落盘 */
                CookieManager.getInstance().flush();
                /* 风控验证页（url 含 punish / captcha / /verify）：藏起导入按钮，并提示一次 */
                boolean captcha = u != null && (u.contains("punish") || u.contains("captcha") || u.contains("/verify"));
                if (done != null && captcha) done.setVisibility(View.GONE);
                if (captcha && !captchaHintShown) {
                    captchaHintShown = true;
                    Toast.makeText(ShopActivity.this, "淘宝风控验证：拖动滑块完成验证即可继续浏览；多次失败可稍等再试，登录淘宝后通过率更高", Toast.LENGTH_LONG).show();
                }
                if (done != null && !captcha && u != null) {
                    done.setVisibility(View.VISIBLE);
                    /* 淘宝/天猫页按钮底距 92dp，其它站 20dp；只在变化时才重设 */
                    boolean tb = u.contains("taobao.com") || u.contains("tmall.com");
                    FrameLayout.LayoutParams doneLp = (FrameLayout.LayoutParams) done.getLayoutParams();
                    int need = (int)((tb ? 92 : 20) * dens);
                    if (doneLp.bottomMargin != need) { doneLp.bottomMargin = need; done.setLayoutParams(doneLp); }
                }
                /* 拼多多页：延迟 1.5 秒检查页面是否显示「售空/已售罄」，是则提示一次登录 */
                if (!pddHintShown && u != null && u.contains("yangkeduo.com")) {
                    v.postDelayed(new Runnable() { public void run() {
                        if (pddHintShown || web == null) return;
                        web.evaluateJavascript("(function(){var b=document.body?document.body.innerText:'';" +
                            "return (b.indexOf('售空')>=0||b.indexOf('已售罄')>=0)?'1':'0';})()",
                            new ValueCallback<String>() { public void onReceiveValue(String val) {
                                if (pddHintShown || val == null || !val.contains("1")) return;
                                pddHintShown = true;
                                Toast.makeText(ShopActivity.this, "拼多多网页版未登录时商品会显示\"已售罄\"，点页面上的登录按钮登录后即可正常查看", Toast.LENGTH_LONG).show();
                            }});
                    }}, 1500);
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                bar.setProgress(p); bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        col.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        /* 底部「导入此商品」：读取当前网页的商品信息，确认后加入导入队列 */
        done = new TextView(this);
        done.setText("导入此商品"); done.setTextColor(0xffffffff); done.setTextSize(12); done.setTypeface(Typeface.DEFAULT_BOLD);
        done.setGravity(Gravity.CENTER); done.setPadding((int)(16*dens), (int)(8*dens), (int)(16*dens), (int)(8*dens));
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(0xff201c19); gd.setCornerRadius(18*dens); done.setBackground(gd);
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (!doneBusy) bringBack();
        }});
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        fp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; fp.setMargins(0, 0, 0, (int)(20*dens));
        root.addView(done, fp);

        setContentView(root);
        web.loadUrl(start);
    }

    /* 在当前网页里跑脚本取标题、主图与页面属性，弹窗预览确认后加进导入队列。 */
    private void bringBack() {
        final String pageUrl = web == null ? null : web.getUrl();
        if (pageUrl == null || !pageUrl.startsWith("http")) { Toast.makeText(this, "还没打开商品页", Toast.LENGTH_SHORT).show(); return; }
        doneBusy = true; done.setText("读取商品信息…");
        /* 脚本返回 JSON：t=标题，im=主图，site=1 表示还停在站点首页/列表页，at=属性（key:value 以 | 分隔） */
        String js = "(function(){function mg(a){var e=document.querySelector('meta['+a+']');return e?(e.content||''):'';}var bad=/logo|icon|banner|sprite|btn_|qrcode|avatar|huodong|\\.gif/i;var site=/^(\u552f\u54c1\u4f1a|\u54c1\u724c\u7279\u5356|\u4e07\u80fd\u7684\u6dd8\u5b9d|\u6dd8\u5b9d|\u5929\u732b|\u4eac\u4e1c|\u62fc\u591a\u591a|\u82cf\u5b81|\u8611\u83c7\u8857|\u6253\u5f00)/;var gen=/^(\u5546\u54c1\u8be6\u60c5|\u5b9d\u8d1d\u8be6\u60c5|\u5546\u54c1\u4ecb\u7ecd|\u56fe\u6587\u8be6\u60c5|\u5546\u54c1\u53c2\u6570|\u5546\u54c1\u5217\u8868|\u8be6\u60c5|\u9996\u9875|\u767b\u5f55|\u641c\u7d22|\u5b9d\u8d1d)/;var suf=/[\\s\\-_|\uff5c\u00b7]{1,3}(\u6dd8\u5b9d\u7f51|\u6dd8\u5b9d|\u5929\u732b|\u4eac\u4e1c|\u62fc\u591a\u591a|\u552f\u54c1\u4f1a|\u82cf\u5b81\u6613\u8d2d)\\s*$/;function okImg(u,w,h){if(!u||u.indexOf('http')!==0)return false;if(bad.test(u))return false; if(w&&h){if(w<200||h<200)return false;var r=w/h;if(r<0.3||r>2.6)return false;}return true;}function pk(s){return String(s||'').replace(suf,'').trim();}var t=pk(mg('property=\"og:title\"')||mg('name=\"title\"')||document.title||'');function pick(raw){var c=pk(raw);return (c.length>=6&&!site.test(c)&&!gen.test(c))?c:'';}if(!t||site.test(t)||gen.test(t)){ var h1=document.querySelector('h1'); if(h1){var c1=pick(h1.textContent);if(c1)t=c1;}}if(!t||site.test(t)||gen.test(t)){ var cands=document.querySelectorAll('[class*=\"title\"]'); for(var k=0;k<cands.length;k++){  var c2=pick(cands[k].textContent);  if(c2){t=c2;break;}}}var isSite=(!t||site.test(t)||gen.test(t))?'1':'0';var im='',og=mg('property=\"og:image\"')||'';if(og.indexOf('http')===0&&!bad.test(og)){ var ob=og.split('?')[0],ls=document.querySelectorAll('img'); for(var i=0;i<ls.length;i++){var s0=ls[i].currentSrc||ls[i].src||'';  if(!s0)continue;var sb=s0.split('?')[0];  if(ob===sb||ob.indexOf(sb)===0||sb.indexOf(ob)===0){   if(okImg(s0,ls[i].naturalWidth,ls[i].naturalHeight))im=s0;break;}} if(!im&&!document.querySelector('img'))im=og;}if(!im){var best=null,ba=0,list=document.querySelectorAll('img'); for(var j=0;j<list.length;j++){var x=list[j];  var s=x.currentSrc||x.src||'',w=x.naturalWidth||x.width||0,h=x.naturalHeight||x.height||0;  if(!okImg(s,w,h))continue;var a=w*h;if(a>ba){ba=a;best=s;}} im=best||'';}var at={},atp=[];try{ var LB={'\u98ce\u683c':'sty','\u54c1\u724c':'brd','\u9002\u7528\u4f53\u578b':'bod','\u6750\u8d28':'mat','\u9762\u6599':'mat','\u989c\u8272':'col','\u5b63\u8282':'sea'}; function isl(s){for(var k in LB)if(s===k)return true;return false;} function okv(v){return v&&!isl(v)&&!/\u8d2d\u7269|\u6536\u85cf|\u5ba2\u670d|\u8bc4\u4ef7|\u8be6\u60c5|\u5305\u90ae|\u5c3a\u7801|\u9886\u5238|\u641c\u7d22|\u9996\u9875|\u5206\u7c7b|\u63a8\u8350|\u7acb\u5373|\u67e5\u770b|\u66f4\u591a|\u767b\u5f55|\u6ce8\u518c|\u56fe\u6848|\u5370\u82b1|\u7ee3\u82b1/.test(v);} var ls=document.body?document.body.innerText.split(/\\n/):[]; for(var q=0;q<ls.length;q++){var ln=ls[q].trim();if(!ln||ln.length>24)continue;  var mm=ln.match(/^(\u98ce\u683c|\u54c1\u724c|\u9002\u7528\u4f53\u578b|\u6750\u8d28|\u9762\u6599|\u989c\u8272|\u5b63\u8282)\\s*[:\uff1a]\\s*(.{1,12})$/);  if(mm){var kk=LB[mm[1]],vv=mm[2].trim();if(kk&&okv(vv)&&!at[kk])at[kk]=vv;}} function gv(re){for(var q2=0;q2<ls.length;q2++){var l2=ls[q2].trim();  if(!l2||l2.length>24)continue;var g=l2.match(re);if(g&&okv(g[1]))return g[1];}return '';} if(!at.sty)at.sty=gv(/^\u98ce\u683c\\s*[:\uff1a\\s]\\s*([\\u4e00-\\u9fa5A-Za-z]{2,6})\\s*$/); if(!at.brd)at.brd=gv(/^\u54c1\u724c\\s*[:\uff1a\\s]\\s*([\\u4e00-\\u9fa5A-Za-z0-9\u00b7]{1,12})\\s*$/); if(!at.bod)at.bod=gv(/^\u9002\u7528\u4f53\u578b\\s*[:\uff1a\\s]\\s*([\\u4e00-\\u9fa5A-Za-z0-9]{1,8})\\s*$/); if(!at.mat)at.mat=gv(/^(?:\u6750\u8d28|\u9762\u6599)\\s*[:\uff1a\\s]\\s*([\\u4e00-\\u9fa5A-Za-z]{2,8})\\s*$/); if(!at.col)at.col=gv(/^\u989c\u8272\\s*[:\uff1a\\s]\\s*([\\u4e00-\\u9fa5A-Za-z]{1,8})\\s*$/);}catch(e){}for(var ak in at){var av=String(at[ak]).replace(/[\\u0001|:\uff1a]/g,' ').trim();if(av)atp.push(ak+':'+av);}var ats=atp.slice(0,8).join('|');return JSON.stringify({t:String(t).slice(0,120),im:String(im),site:isSite,at:ats});})()";
        web.evaluateJavascript(js, new ValueCallback<String>() {
            public void onReceiveValue(String jsonStr) {
                doneBusy = false; done.setText("导入此商品");
                String t, img, attrs;
                try {
                    Object o = new org.json.JSONTokener(jsonStr).nextValue();
                    org.json.JSONObject jo = new org.json.JSONObject(String.valueOf(o));
                    /* 还停在站点首页/列表页时，标题是站点名不是商品名，不用 */
                    t = "1".equals(jo.optString("site", "0")) ? "" : jo.optString("t", "");
                    img = jo.optString("im", "");
                    attrs = jo.optString("at", "");
                } catch (Exception e) {
                    Toast.makeText(ShopActivity.this, "读取商品信息失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (t.isEmpty() && img.isEmpty()) {
                    Toast.makeText(ShopActivity.this, "这里没有读到商品信息，请进入具体商品的详情页后再点导入", Toast.LENGTH_LONG).show();
                    return;
                }
                confirmImport(pageUrl, t, img, attrs);
            }
        });
    }

    /* 预览确认框：主图 + 商品名（双击可改）+ 页面属性 + [确认导入][取消]，确认后按改后名进导入队列。 */
    private void confirmImport(final String urlIn, final String tIn, final String imIn, final String attrsIn) {
        final LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding((int)(18*dens), (int)(16*dens), (int)(18*dens), (int)(2*dens));
        final TextView tvHead = new TextView(this);
        tvHead.setText("确认导入这件商品？"); tvHead.setTextColor(0xff201c19); tvHead.setTextSize(15); tvHead.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(tvHead);
        /* 主图预览：230dp 高，FIT_CENTER 完整显示不裁边 */
        final ImageView ivPrev = new ImageView(this);
        ivPrev.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ivPrev.setBackgroundColor(0xfff7f3ec);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, (int)(230*dens));
        lp.topMargin = (int)(12*dens); box.addView(ivPrev, lp);
        final String[] nameHold = {tIn};   /* 改后的名，确认导入用 */
        final long[] lastTap = {0};        /* 双击检测：两次点击间隔不超过 500ms 算双击，进改名弹窗 */
        final TextView tvTitle = new TextView(this);
        tvTitle.setText(tIn.isEmpty() ? "（没读到商品名，将用默认名入库）" : tIn);
        tvTitle.setTextColor(tIn.isEmpty() ? 0xff999389 : 0xff201c19); tvTitle.setTextSize(13);
        tvTitle.setPadding(0, lp.topMargin, 0, 0);
        box.addView(tvTitle);
        if (!tIn.isEmpty()) {
            tvTitle.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                long now = android.os.SystemClock.uptimeMillis();
                if (now - lastTap[0] > 500) { lastTap[0] = now; return; }   /* 第一击：记时间，不动作 */
                lastTap[0] = 0;
                final android.widget.EditText et = new android.widget.EditText(ShopActivity.this);
                et.setText(nameHold[0]); et.setSelection(Math.min(nameHold[0].length(), 60));
                new android.app.AlertDialog.Builder(ShopActivity.this)
                    .setTitle("修改商品名")
                    .setView(et)
                    .setPositiveButton("保存", new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                        String nt = et.getText().toString().trim(); if (nt.isEmpty()) return;
                        nameHold[0] = nt; tvTitle.setText(nt); tvTitle.setTextColor(0xff201c19);
                        Toast.makeText(ShopActivity.this, "已修改，确认导入后生效", Toast.LENGTH_SHORT).show();
                    }})
                    .setNegativeButton("取消", null).show();
            }});
            /* 双击提示：内联小字 */
            final TextView tvDblhint = new TextView(this);
            tvDblhint.setText("双击名字可修改"); tvDblhint.setTextColor(0xffb5aca0); tvDblhint.setTextSize(11);
            tvDblhint.setPadding(0, (int)(4*dens), 0, 0); box.addView(tvDblhint);
        }
        if (!attrsIn.isEmpty()) {
            /* 页面属性：把 key:value 转成中文标签，以 · 分隔 */
            final TextView tvAttrs = new TextView(this);
            StringBuilder sb = new StringBuilder("页面属性：");
            Matcher m = Pattern.compile("(sty|brd|bod|mat|col|sea):([^|]*)").matcher(attrsIn);
            Map<String, String> labels = new HashMap<>();
            labels.put("sty", "风格");
            labels.put("brd", "品牌");
            labels.put("bod", "体型");
            labels.put("mat", "材质");
            labels.put("col", "颜色");
            labels.put("sea", "季节");
            while (m.find()) {
                if (sb.length() > 5) sb.append(" · ");
                sb.append(labels.get(m.group(1))); sb.append(' '); sb.append(m.group(2));
            }
            tvAttrs.setText(sb.toString()); tvAttrs.setTextColor(0xff8a7f72); tvAttrs.setTextSize(12);
            tvAttrs.setPadding(0, (int)(6*dens), 0, 0); box.addView(tvAttrs);
        }
        if (!imIn.isEmpty()) {
            new Thread(new Runnable() { public void run() {
                try { java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL(imIn).openConnection();
                    try {
                        c.setConnectTimeout(6000); c.setReadTimeout(6000);
                        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Mobile Safari/537.36");
                        final android.graphics.Bitmap bm;
                        try (java.io.InputStream in = new java.io.BufferedInputStream(c.getInputStream())) { bm = android.graphics.BitmapFactory.decodeStream(in); }
                        if (bm != null) runOnUiThread(new Runnable() { public void run() { if (!isFinishing() && ivPrev != null) ivPrev.setImageBitmap(bm); } });
                    } finally { c.disconnect(); }
                } catch (Exception e) {}
            }}).start();
        }
        new android.app.AlertDialog.Builder(this)
            .setView(box)
            .setPositiveButton("确认导入", new android.content.DialogInterface.OnClickListener() { public void onClick(android.content.DialogInterface d, int w) {
                try {
                    org.json.JSONObject jo = new org.json.JSONObject().put("url", urlIn).put("title", nameHold[0]).put("img", imIn).put("attrs", attrsIn);
                    MainActivity.pushShopUrl(jo.toString());
                    Toast.makeText(ShopActivity.this, "已加入导入队列，可继续逛，按返回查看结果", Toast.LENGTH_LONG).show();
                } catch (Exception e) {}
            }})
            .setNegativeButton("取消", null).show();
    }

    private static String domainOf(String u) {
        if (u == null) return "网页";
        try {
            String h = u.replaceFirst("^https?://", "").split("/")[0].replaceFirst("^www\\.", "");
            return h.isEmpty() ? "网页" : h;
        } catch (Exception e) { return "网页"; }
    }

    /* 网页内能退就退，退无可退才关闭购物页 */
    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
