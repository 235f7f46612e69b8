/*
 * Drives the import of goods from the shop page into the main page. A main activity opens a
 * ShopActivity; page script results are simulated by answering its evaluateJavascript callback. A
 * loopback HTTP server serves a generated PNG for the preview. The test checks the toast for a
 * page without goods and the confirmation dialog's attributes, image and title edit. It then
 * parses the script sent to the main page to check every imported field.
 */
package com.briridex.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /** What the page script hands back through evaluateJavascript, as a JSON string value. */
    private static void pageSays(ShopActivity shop, JSONObject read) {
        // The result is passed as a JSON-quoted string, so {"t":"x"} arrives as "{\"t\":\"x\"}"
        // and the code under test must unquote it before parsing.
        shadowOf(shop.web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(read.toString()));
        Host.idle();
    }

    @Test
    public void importedGoodsReachTheMainPage() throws Exception {
        Bitmap pic = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 100, png);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port on the loopback address; the real port is read
        // back when the image URL is built.
        HttpServer images = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        images.createContext("/coat.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        images.start();
        try {
            MainActivity main = Host.openMain("13800138000");
            // With an empty argument, the assertion below expects the Taobao home page to be
            // loaded.
            Host.bridge(main).openShop("");
            Host.idle();
            ShopActivity shop = Host.startNext(main);
            assertEquals("https://www.taobao.com/", shadowOf(shop.web).getLastLoadedUrl());
            Host.tap(shop, "导入此商品");
            // With an empty "im" and "at" and a "site" of "1", the reply must be turned down with
            // a toast rather than a dialog.
            pageSays(shop, new JSONObject().put("t", "淘宝").put("im", "").put("site", "1").put("at", ""));
            assertEquals("这里没有读到商品信息，请进入具体商品的详情页后再点导入", ShadowToast.getTextOfLatestToast());

            String url = "https://item.example.com/coat.html";
            shop.web.loadUrl(url);
            // onPageFinished is called by hand so the shop shows the new page's host.
            shadowOf(shop.web).getWebViewClient().onPageFinished(shop.web, url);
            assertNotNull(Host.find(shop, "item.example.com"));
            Host.tap(shop, "导入此商品");
            String img = "http://" + loopback.getHostAddress() + ":" + images.getAddress().getPort() + "/coat.png";
            pageSays(shop, new JSONObject().put("t", "羊毛大衣 女 秋冬").put("im", img).put("site", "0")
                    .put("at", "sty:通勤|col:黑色"));
            AlertDialog confirm = Host.dialog();
            View box = confirm.getWindow().getDecorView();
            // The "at" value "sty:通勤|col:黑色" must be shown as "风格 通勤 · 颜色 黑色".
            assertNotNull(Host.find(box, "页面属性：风格 通勤 · 颜色 黑色"));
            ImageView preview = Host.find(box, "ImageView");
            // The image loads off the main thread, so this polls up to 200 times 25 ms, about five
            // seconds, before failing.
            for (int i = 0; i < 200 && preview.getDrawable() == null; i++) {
                Thread.sleep(25);
                Host.idle();
            }
            assertNotNull(preview.getDrawable());

            Host.idleFor(1000);
            TextView title = Host.find(box, "羊毛大衣 女 秋冬");
            // Two clicks in a row on the title are expected to open the rename dialog.
            title.performClick();
            title.performClick();
            Host.idle();
            assertEquals("修改商品名", shadowOf(Host.dialog()).getTitle());
            ((TextView) Host.dialogView("EditText")).setText("黑色羊毛大衣");
            Host.press(AlertDialog.BUTTON_POSITIVE);
            // Confirming the rename writes the new name back into the confirmation dialog's title.
            assertEquals("黑色羊毛大衣", title.getText().toString());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();

            String js = Host.lastJs(main);
            assertTrue(js, js.startsWith("try{ if(window.show) show('import'); }"));
            // The offset 19 is the length of "window.__onShopUrl(", and length()-1 drops the
            // closing parenthesis, leaving a JS string literal. JSONTokener reads it as a string,
            // which is then parsed as the goods object.
            String arg = js.substring(js.indexOf("window.__onShopUrl(") + 19, js.length() - 1);
            JSONObject goods = new JSONObject((String) new JSONTokener(arg).nextValue());
            assertEquals(url, goods.getString("url"));
            assertEquals("黑色羊毛大衣", goods.getString("title"));
            assertEquals(img, goods.getString("img"));
            assertEquals("sty:通勤|col:黑色", goods.getString("attrs"));
        } finally {
            // Runs in finally so the server stops even when an assertion fails.
            images.stop(0);
        }
    }
}
