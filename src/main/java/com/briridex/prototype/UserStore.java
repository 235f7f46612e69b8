/*
 * Keeps local user accounts in an SQLite database. It handles login by third party, by code or by
 * password, stores passwords as salted PBKDF2 hashes, and holds a face-enrolled flag, a per-user
 * profile JSON, a key-value table and a single-row sync blob. Password failures are counted and
 * turned into time locks that grow with each lock. pwdLogin updates the users row itself.
 * recordFail updates the users row when one exists and otherwise a fail_track row keyed by the
 * same phone, and lockedRemain and clearLock read and reset both tables. Most public methods
 * report outcomes as strings such as "ok" or "locked:ms:level", or as a JSONObject built by
 * rowByPhone, which omits salt, hash and lock fields.
 */
package com.briridex.prototype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

/**
 * 用户本地存储 —— SQLite。
 * 保存账户、密码盐/哈希、人脸旗标、失败锁定状态、档案 JSON 及通用 KV。
 */
public class UserStore extends SQLiteOpenHelper {
    /**
     * The database file name passed to SQLiteOpenHelper; changing it opens a different, empty
     * database.
     */
    private static final String DB_NAME = "briridex_users.db";
    /**
     * Schema version; when an installed database has a lower number, onUpgrade runs with that
     * number as oldV, so raising this needs a matching oldV block there.
     */
    private static final int VER = 6;

    /**
     * The null factory selects the default cursor; SQLiteOpenHelper opens the database on the
     * first getWritableDatabase or getReadableDatabase call.
     */
    public UserStore(Context ctx) { super(ctx, DB_NAME, null, VER); }

    @Override public void onCreate(SQLiteDatabase db) {
        // Builds the whole current schema for a fresh install, so every column and table added in
        // onUpgrade must also appear here. lock_until holds epoch milliseconds compared against
        // System.currentTimeMillis, while created_at and last_login hold formatted text from
        // now().
        db.execSQL("CREATE TABLE IF NOT EXISTS users(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "phone TEXT UNIQUE NOT NULL," +
                "nickname TEXT," +                 // 第三方昵称 / 用户可改昵称
                "salt TEXT," +                     // PBKDF2 salt
                "pwd_hash TEXT," +                 // PBKDF2-HMAC-SHA1 派生哈希
                "face_enrolled INTEGER DEFAULT 0," + // 人脸已登记旗标
                "created_at TEXT," +
                "last_login TEXT," +
                "fail_count INTEGER DEFAULT 0," +  // 连续密码错误次数
                "lock_level INTEGER DEFAULT 0," +  // 锁定级别，每次锁定升级
                "lock_until INTEGER DEFAULT 0," +  // 锁定截止毫秒时间戳（0=未锁定）
                "profile_json TEXT)");             // 用户档案全量 JSON
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_users_phone ON users(phone)");
        // 指数退避失败追踪表（不在 users 表中的号码）
        db.execSQL("CREATE TABLE IF NOT EXISTS fail_track(" +
                "phone TEXT PRIMARY KEY," +
                "fail_count INTEGER DEFAULT 0," +
                "lock_level INTEGER DEFAULT 0," +    // 锁定级别，每次锁定升级
                "lock_until INTEGER DEFAULT 0)");   // 锁定截止毫秒时间戳（0=未锁定）
        // 通用单行同步 blob 存储
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_blob(" +
                "id INTEGER PRIMARY KEY CHECK(id=1)," +
                "val TEXT,ts INTEGER)");
        // 通用 KV 存储
        db.execSQL("CREATE TABLE IF NOT EXISTS app_flags(" +
                "k TEXT PRIMARY KEY,v TEXT)");
    }

    /**
     * The blocks are cumulative: a database at version 3 runs the oldV < 4, < 5 and < 6 blocks in
     * order and ends up with the shape onCreate gives. ALTER TABLE fails when the column already
     * exists, and the ignored catch lets the remaining steps still run.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // 安全增量升级：所有新列用 try-catch 避免 "duplicate column" 崩溃
        if (oldV < 2) {
            try { db.execSQL("ALTER TABLE users ADD COLUMN fail_count INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE users ADD COLUMN lock_level INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE users ADD COLUMN lock_until INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        }
        if (oldV < 3) {
            // 指数退避失败追踪表（IF NOT EXISTS 幂等）
            db.execSQL("CREATE TABLE IF NOT EXISTS fail_track(phone TEXT PRIMARY KEY," +
                    "fail_count INTEGER DEFAULT 0,lock_level INTEGER DEFAULT 0,lock_until INTEGER DEFAULT 0)");
        }
        if (oldV < 4) {
            try { db.execSQL("ALTER TABLE users ADD COLUMN profile_json TEXT"); } catch (Exception ignored) {}
        }
        if (oldV < 5) {
            // sync_blob 通用单行同步存储
            db.execSQL("CREATE TABLE IF NOT EXISTS sync_blob(" +
                    "id INTEGER PRIMARY KEY CHECK(id=1)," +
                    "val TEXT,ts INTEGER)");
        }
        if (oldV < 6) {
            // app_flags KV 存储
            db.execSQL("CREATE TABLE IF NOT EXISTS app_flags(" +
                    "k TEXT PRIMARY KEY,v TEXT)");
        }
    }

    /**
     * Minute-resolution local time text used only for created_at and last_login; it cannot be
     * compared with the millisecond lock timestamps.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    /* ── 密码哈希（PBKDF2-HMAC-SHA1，纯 Android，无 JNI） ── */
    private static String newSalt() {
        // Sixteen random bytes give a 24-character Base64 salt, and a new salt is drawn on every
        // setPassword call, so the same password stores a different pwd_hash each time.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }
    /**
     * Derives 256 bits (32 bytes, 44 Base64 characters) with 10000 iterations of PBKDF2-HMAC-SHA1.
     * pwdLogin recomputes this with the stored salt and compares the Base64 strings, so changing
     * the iteration count, key length or algorithm would make every stored hash fail to match.
     */
    static String hash(String pwd, String saltB64) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pwd.toCharArray(),
                Base64.decode(saltB64, Base64.NO_WRAP), 10000, 256);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] enc = f.generateSecret(spec).getEncoded();
        // Clears the password copy held inside the spec once the key has been derived.
        spec.clearPassword();
        return Base64.encodeToString(enc, Base64.NO_WRAP);
    }

    /* ── 对外 API ── */

    /** 第三方登录 —— 账户+昵称 持久化。已存在则只更新 last_login；新用户无密码。 */
    public JSONObject upsertThird(String phone, String nickname) {
        // An existing user keeps the stored nickname; the passed nickname is written only when the
        // row is created. The row is read again after the write so the returned JSON shows the new
        // last_login plus a created flag; null comes back if the row cannot be read.
        SQLiteDatabase db = getWritableDatabase();
        JSONObject cur = rowByPhone(db, phone);
        boolean created = false;
        if (cur == null) {
            created = true;
            ContentValues cv = new ContentValues();
            cv.put("phone", phone);
            cv.put("nickname", nickname);
            cv.put("created_at", now());
            cv.put("last_login", now());
            // With CONFLICT_IGNORE, a row with the same phone that appeared in between is left
            // untouched and no exception is raised.
            db.insertWithOnConflict("users", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("last_login", now());
            db.update("users", cv, "phone=?", new String[]{phone});
        }
        JSONObject out = rowByPhone(db, phone);
        if (out != null) try { out.put("created", created); } catch (Exception ignored) {}
        return out;
    }

    /** 验证码登录（免密）—— 不存在则新建。 */
    public JSONObject codeLogin(String phone) {
        // Same flow as upsertThird, but a new account gets a fixed default nickname and
        // face_enrolled 0. Neither path writes a password, so hasPwd is false for a new row.
        SQLiteDatabase db = getWritableDatabase();
        JSONObject cur = rowByPhone(db, phone);
        boolean created = false;
        if (cur == null) {
            created = true;
            ContentValues cv = new ContentValues();
            cv.put("phone", phone);
            cv.put("nickname", "拾搭用户");
            cv.put("created_at", now());
            cv.put("last_login", now());
            cv.put("face_enrolled", 0);
            db.insertWithOnConflict("users", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("last_login", now());
            db.update("users", cv, "phone=?", new String[]{phone});
        }
        JSONObject out = rowByPhone(db, phone);
        if (out != null) try { out.put("created", created); } catch (Exception ignored) {}
        return out;
    }

    /** 设/改密码 —— 已有→update，新号→insert。写入 salt + pwd_hash。 */
    public String setPassword(String phone, String pwd) {
        try {
            // Returns "created" or "updated". Any exception, including one from hashing, becomes
            // "error:" plus its message.
            SQLiteDatabase db = getWritableDatabase();
            String salt = newSalt();
            String h = hash(pwd, salt);
            ContentValues cv = new ContentValues();
            cv.put("salt", salt);
            cv.put("pwd_hash", h);
            // Update first: n counts rows matched by phone, and because phone is UNIQUE it is 0 or
            // 1.
            int n = db.update("users", cv, "phone=?", new String[]{phone});
            if (n == 0) {
                // cv still carries salt and pwd_hash, so the inserted row gets its password in the
                // same write.
                cv.put("phone", phone);
                cv.put("nickname", "拾搭用户");
                cv.put("created_at", now());
                db.insert("users", null, cv);
                return "created";
            }
            // Setting a new password on an existing account also clears its failure count, lock
            // level, lock time and any fail_track row.
            clearLock(phone);
            return "updated";
        } catch (Exception e) { return "error:" + e.getMessage(); }
    }

    /** 密码登录 —— 哈希比对。返回 "ok" / "no_user" / "no_pwd" / "wrong_pwd:N" / "locked:ms:L" / "error:msg"。 */
    public String pwdLogin(String phone, String pwd) {
        // Only the users row is read here; fail_track is not consulted. The lock check runs before
        // the password check, so a locked account gets its remaining time without the password
        // being hashed or a failure being counted.
        long now = System.currentTimeMillis();
        try {
            SQLiteDatabase db = getWritableDatabase();
            // 查密码与锁定状态
            int failCount = 0;
            int lockLevel = 0;
            long lockUntil = 0L;
            String salt, stored;
            try (Cursor c1 = db.rawQuery(
                    "SELECT salt,pwd_hash,lock_until,fail_count,lock_level FROM users WHERE phone=?",
                    new String[]{phone})) {
                if (!c1.moveToFirst()) return "no_user";
                salt = c1.getString(0);
                stored = c1.getString(1);
                lockUntil = c1.getLong(2);
                failCount = c1.getInt(3);
                lockLevel = c1.getInt(4);
            }
            // 检查是否被锁定
            if (lockUntil > now) {
                // Reports the time still left, not the full duration; for example, lock_until
                // 30000 ms ahead at level 2 gives "locked:30000:2".
                return "locked:" + (lockUntil - now) + ":" + lockLevel;
            }
            // Accounts created by code or third-party login have no salt, so they return "no_pwd"
            // until setPassword runs.
            if (salt == null || salt.isEmpty() || stored == null || stored.isEmpty()) return "no_pwd";
            ContentValues cv = new ContentValues();
            if (!hash(pwd, salt).equals(stored)) {
                // 密码错误，累加失败计数
                failCount++;
                // The fifth consecutive wrong password locks the account; failures one to four
                // return "wrong_pwd:4" down to "wrong_pwd:1".
                if (failCount >= MAX_FAILS) {
                    // 达到最大失败次数，触发指数退避锁定
                    lockLevel++;
                    // The lock doubles per level: level 1 gives 60000 ms, 2 gives 120000, 3 gives
                    // 240000 and 5 gives 960000. Level 6 would give 1920000, so the 1800000 cap
                    // applies instead.
                    long lockMs = Math.min(BASE_LOCK_MS << (lockLevel - 1), MAX_LOCK_MS);
                    lockUntil = now + lockMs;
                    // The counter restarts at zero while the level is kept, so five more failures
                    // after a lock ends lock the account for twice as long.
                    failCount = 0;
                    cv.put("fail_count", failCount);
                    cv.put("lock_level", lockLevel);
                    cv.put("lock_until", lockUntil);
                    db.update("users", cv, "phone=?", new String[]{phone});
                    return "locked:" + lockMs + ":" + lockLevel;
                }
                cv.put("fail_count", failCount);
                db.update("users", cv, "phone=?", new String[]{phone});
                return "wrong_pwd:" + (MAX_FAILS - failCount);
            }
            // 密码正确，清除失败计数和锁定状态
            cv.put("fail_count", 0);
            cv.put("lock_level", 0);
            cv.put("lock_until", 0);
            cv.put("last_login", now());
            db.update("users", cv, "phone=?", new String[]{phone});
            return "ok";
        } catch (Exception e) { return "error:" + e.getMessage(); }
    }

    /** 最大连续失败次数，达到后触发锁定 */
    public static final int MAX_FAILS = 5;
    /** 基础锁定时长：1 分钟 */
    private static final long BASE_LOCK_MS = 60_000L;
    /** 最大锁定时长：30 分钟（防止无限退避） */
    private static final long MAX_LOCK_MS = 30 * 60_000L;

    /**
     * 记录一次密码验证失败。
     * 累加连续失败次数，达到 MAX_FAILS 时按指数退避公式锁定：
     *   锁定时长 = min(1分钟 × 2^(级别-1), 30分钟)
     * 锁定级别每次触发递增（1→1min, 2→2min, 3→4min, 4→8min ...）。
     * 返回 "wrong:N" / "locked:ms:L"。
     */
    public String recordFail(String phone) {
        // Counts a failure without checking any password, using the same MAX_FAILS and backoff
        // formula as pwdLogin but returning "wrong:N" instead of "wrong_pwd:N". Any exception
        // returns "wrong:5", the full count, with nothing recorded.
        try {
            SQLiteDatabase db = getWritableDatabase();
            long now = System.currentTimeMillis();
            // 先查 users 表
            try (Cursor c = db.rawQuery(
                    "SELECT lock_until,fail_count,lock_level FROM users WHERE phone=?",
                    new String[]{phone})) {
                // When the phone has a users row, only that row is updated and the method returns
                // inside this block; fail_track is used only for phones without an account.
                if (c.moveToFirst()) {
                    long lockUntil = c.getLong(0);
                    int failCount = c.getInt(1);
                    int lockLevel = c.getInt(2);
                    // While a lock is active, calls return the remaining time and do not add to
                    // the count.
                    if (lockUntil > now) {
                        long remain = lockUntil - now;
                        return "locked:" + remain + ":" + lockLevel;
                    }
                    failCount++;
                    if (failCount >= MAX_FAILS) {
                        lockLevel++;
                        long lockMs = Math.min(BASE_LOCK_MS << (lockLevel - 1), MAX_LOCK_MS);
                        lockUntil = now + lockMs;
                        failCount = 0;
                        ContentValues cv = new ContentValues();
                        cv.put("fail_count", failCount);
                        cv.put("lock_level", lockLevel);
                        cv.put("lock_until", lockUntil);
                        db.update("users", cv, "phone=?", new String[]{phone});
                        return "locked:" + lockMs + ":" + lockLevel;
                    } else {
                        ContentValues cv = new ContentValues();
                        cv.put("fail_count", failCount);
                        db.update("users", cv, "phone=?", new String[]{phone});
                        return "wrong:" + (MAX_FAILS - failCount);
                    }
                }
            }
            // 再查 fail_track 表（游客 / 未存在用户也能追踪）
            int failCount2 = 0;
            int lockLevel2 = 0;
            long lockUntil2 = 0L;
            try (Cursor c2 = db.rawQuery(
                    "SELECT lock_until,fail_count,lock_level FROM fail_track WHERE phone=?",
                    new String[]{phone})) {
                if (c2.moveToFirst()) {
                    lockUntil2 = c2.getLong(0);
                    failCount2 = c2.getInt(1);
                    lockLevel2 = c2.getInt(2);
                }
            }
            if (lockUntil2 > now) {
                return "locked:" + (lockUntil2 - now) + ":" + lockLevel2;
            }
            failCount2++;
            if (failCount2 >= MAX_FAILS) {
                lockLevel2++;
                long lockMs = Math.min(BASE_LOCK_MS << (lockLevel2 - 1), MAX_LOCK_MS);
                lockUntil2 = now + lockMs;
                failCount2 = 0;
                ContentValues cv = new ContentValues();
                cv.put("fail_count", failCount2);
                cv.put("lock_level", lockLevel2);
                cv.put("lock_until", lockUntil2);
                cv.put("phone", phone);
                // REPLACE inserts the row the first time and overwrites it afterwards, keyed by
                // the phone primary key.
                db.insertWithOnConflict("fail_track", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                return "locked:" + lockMs + ":" + lockLevel2;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("fail_count", failCount2);
                // REPLACE 会重建整行，需保留锁定级别
                cv.put("lock_level", lockLevel2);
                // lock_until is left out, so the rebuilt row takes its default 0. This branch is
                // reached only when lockUntil2 is not after now, so no active lock is dropped.
                cv.put("phone", phone);
                db.insertWithOnConflict("fail_track", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                return "wrong:" + (MAX_FAILS - failCount2);
            }
        } catch (Exception e) { return "wrong:" + MAX_FAILS; }
    }

    /** 重置失败计数与锁定状态 */
    public void resetFails(String phone) {
        // Delegates to clearLock, so both the users row and any fail_track row are reset.
        clearLock(phone);
    }

    /** 当前锁定剩余毫秒（0=未锁定） */
    public long lockedRemain(String phone) {
        // A users row that is not locked falls through to the fail_track check. Query errors are
        // swallowed, so a failed read counts as not locked and gives 0.
        long now = System.currentTimeMillis();
        // 先查 users 表
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT lock_until FROM users WHERE phone=?", new String[]{phone})) {
            if (c.moveToFirst()) {
                long lockUntil = c.getLong(0);
                if (lockUntil > now) return lockUntil - now;
            }
        } catch (Exception ignored) {}
        // 再查 fail_track 表
        try (Cursor c2 = getReadableDatabase().rawQuery(
                "SELECT lock_until FROM fail_track WHERE phone=?", new String[]{phone})) {
            if (c2.moveToFirst()) {
                long lockUntil = c2.getLong(0);
                if (lockUntil > now) return lockUntil - now;
            }
        } catch (Exception ignored) {}
        return 0;
    }

    /** 清除所有锁定相关字段 + 从 fail_track 删除追踪记录 */
    public void clearLock(String phone) {
        // Resets both stores, so it works whether the phone's failures were kept in users or in
        // fail_track; missing rows only make the update or delete affect nothing.
        ContentValues cv = new ContentValues();
        cv.put("fail_count", 0);
        cv.put("lock_level", 0);
        cv.put("lock_until", 0);
        getWritableDatabase().update("users", cv, "phone=?", new String[]{phone});
        getWritableDatabase().delete("fail_track", "phone=?", new String[]{phone});
    }

    /** 人脸已登记旗标 */
    public void setFaceEnrolled(String phone, boolean enrolled) {
        // Only changes an existing row; for an unknown phone nothing is written and no result is
        // reported.
        ContentValues cv = new ContentValues();
        cv.put("face_enrolled", enrolled ? 1 : 0);
        getWritableDatabase().update("users", cv, "phone=?", new String[]{phone});
    }

    /** 用户档案全量 JSON 写入本地。
     *  同时提取其中的 nickname 更新 nickname 列。 */
    public String saveProfile(String phone, String jsonStr) {
        // The phone is trimmed for the update, so surrounding spaces do not prevent a match; blank
        // or null phones are rejected before any database work.
        if (phone == null || phone.trim().isEmpty()) return "no_user";
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("profile_json", jsonStr);
            // 提取 nickname 到 nickname 列
            try {
                JSONObject pj = new JSONObject(jsonStr);
                String nk = pj.optString("nickname", "");
                if (!nk.isEmpty()) cv.put("nickname", nk);
            } catch (Exception ignored) {}
            int n = db.update("users", cv, "phone=?", new String[]{phone.trim()});
            // n is 0 when no users row has this phone; saveProfile never creates an account.
            return n > 0 ? "ok" : "no_user";
        } catch (Exception e) { return "error:" + e.getMessage(); }
    }

    /** 单用户档案 —— 不含哈希（默认安全）。 */
    public JSONObject get(String phone) {
        // Returns null both for an unknown phone and for a failed query.
        return rowByPhone(getReadableDatabase(), phone);
    }

    /** 用户总数。 */
    public int count() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM users", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** 通用 KV 存储。 */
    public boolean flagPut(String key, String value) {
        // Keys are trimmed on write and on read, so "a " and "a" name the same entry; a null value
        // is stored as "".
        if (key == null || key.trim().isEmpty()) return false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("k", key.trim());
            cv.put("v", value == null ? "" : value);
            // REPLACE overwrites any existing value for the same key.
            getWritableDatabase().insertWithOnConflict("app_flags", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (Exception e) { return false; }
    }

    public String flagGet(String key) {
        // A null key, a missing key, a null value and a query error all give "", so a stored ""
        // cannot be told apart from no entry.
        if (key == null) return "";
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT v FROM app_flags WHERE k=?", new String[]{key.trim()})) {
            return (c.moveToFirst() && c.getString(0) != null) ? c.getString(0) : "";
        } catch (Exception e) { return ""; }
    }

    /** 通用单行同步 blob。 */
    public boolean kvPut(String value) {
        try {
            ContentValues cv = new ContentValues();
            // The fixed id 1 satisfies the CHECK(id=1) constraint, so each put replaces the one
            // row; ts records the write time in milliseconds.
            cv.put("id", 1); cv.put("val", value);
            cv.put("ts", System.currentTimeMillis());
            getWritableDatabase().insertWithOnConflict("sync_blob", null, cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (Exception e) { return false; }
    }
    public String kvGet() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT val FROM sync_blob WHERE id=1", null)) {
            // Gives "" when nothing has been stored yet or the read fails.
            return (c.moveToFirst() && c.getString(0) != null) ? c.getString(0) : "";
        } catch (Exception e) { return ""; }
    }

    /** 删除用户及其失败追踪记录。返回是否删到行。 */
    public boolean delUser(String phone) {
        if (phone == null || phone.trim().isEmpty()) return false;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The result reflects only the users delete; for a phone tracked only in fail_track,
            // that row is removed but the method still returns false.
            int n = db.delete("users", "phone=?", new String[]{phone.trim()});
            db.delete("fail_track", "phone=?", new String[]{phone.trim()});
            return n > 0;
        } catch (Exception e) { return false; }
    }

    /** 行 → 档案 JSON，null-safe + 不含哈希。 */
    private JSONObject rowByPhone(SQLiteDatabase db, String phone) {
        // hasPwd is computed in SQL from salt, so the returned object holds neither salt nor
        // pwd_hash, and the lock fields are left out too. profile is the raw stored string, not
        // parsed JSON. Any error gives null, the same result as no row.
        try (Cursor c = db.rawQuery(
                "SELECT phone,nickname,face_enrolled,created_at,last_login,CASE WHEN salt IS NULL OR salt='' THEN 0 ELSE 1 END AS has_pwd,profile_json FROM users WHERE phone=?",
                new String[]{phone})) {
            if (!c.moveToFirst()) return null;
            JSONObject o = new JSONObject();
            o.put("phone", c.getString(0));
            o.put("nickname", c.getString(1) == null ? "" : c.getString(1));
            o.put("faceEnrolled", c.getInt(2) == 1);
            o.put("createdAt", c.getString(3) == null ? "" : c.getString(3));
            o.put("lastLogin", c.getString(4) == null ? "" : c.getString(4));
            o.put("hasPwd", c.getInt(5) == 1);
            o.put("profile", c.getString(6) == null ? "" : c.getString(6));
            return o;
        } catch (Exception e) { return null; }
    }
}
