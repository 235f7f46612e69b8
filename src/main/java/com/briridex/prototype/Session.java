/*
 * Remembers the logged-in account id in app-private SharedPreferences under a single key, so get
 * still returns it after a restart until clear removes it. Writes use apply, so readers see the
 * new value at once while the disk write finishes in the background.
 */
package com.briridex.prototype;

import android.content.Context;
import android.content.SharedPreferences;

/** 登录会话：记住当前登录账号（手机号/账号串），存在 SharedPreferences，重启后仍保持登录。 */
public final class Session {
    private static final String PREFS = "briridex_session";
    private static final String KEY_UID = "uid";

    private Session() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 当前登录账号；未登录返回 null */
    public static String get(Context c) { return prefs(c).getString(KEY_UID, null); }

    public static void set(Context c, String uid) { prefs(c).edit().putString(KEY_UID, uid).apply(); }

    public static void clear(Context c) { prefs(c).edit().remove(KEY_UID).apply(); }
}
