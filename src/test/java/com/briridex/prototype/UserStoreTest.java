/*
 * Tests UserStore's failure counting and locking against its SQLite tables under Robolectric.
 * Password misses on an account and code failures for any phone both allow four misses and lock on
 * the fifth. The lock runs 60 s at level 1, doubles with each level and stops at 30 minutes. A
 * lock stops failures from counting, and success or resetFails starts over at level 1. Tests end
 * locks by writing lock_until directly. One test builds a version 1 database by hand and checks
 * the store upgrades it to version 6.
 */
package com.briridex.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserStore store = new UserStore(app);

    /** Lets the time of every running lock pass. */
    private void lockRunsOut() {
        // Zeroing lock_until in both tables ends every lock, for accounts and for phones without
        // one.
        store.getWritableDatabase().execSQL("UPDATE users SET lock_until=0");
        store.getWritableDatabase().execSQL("UPDATE fail_track SET lock_until=0");
    }

    /**
     * Returns the result of the last attempt only, or null when n is 0.
     */
    private String missTimes(String phone, int n) {
        String r = null;
        for (int i = 0; i < n; i++) r = store.pwdLogin(phone, "wrong!");
        return r;
    }

    @Test
    public void locksDoubleUpToThirtyMinutesAndResetOnSuccess() {
        store.setPassword("13800138000", "secret1");
        // After four misses one try is left, and the fifth miss locks at level 1 for 60000 ms.
        assertEquals("wrong_pwd:1", missTimes("13800138000", 4));
        assertEquals("locked:60000:1", missTimes("13800138000", 1));
        // While locked, even the right password gets a locked answer.
        assertTrue(store.pwdLogin("13800138000", "secret1").startsWith("locked:"));
        lockRunsOut();
        // Each new lock doubles: level 2 is 120000 ms and level 3 is 240000 ms.
        assertEquals("locked:120000:2", missTimes("13800138000", 5));
        lockRunsOut();
        assertEquals("locked:240000:3", missTimes("13800138000", 5));
        // Forcing level 5 makes the next lock level 6, where doubling would give 60000·32 =
        // 1920000 ms, but the cap of 1800000 ms applies.
        store.getWritableDatabase().execSQL("UPDATE users SET lock_until=0, lock_level=5");
        assertEquals("locked:1800000:6", missTimes("13800138000", 5));
        lockRunsOut();
        assertEquals("locked:1800000:7", missTimes("13800138000", 5));
        lockRunsOut();
        // After a lock ends the miss count starts over, so one miss leaves four tries.
        assertEquals("wrong_pwd:4", missTimes("13800138000", 1));
        assertEquals("ok", store.pwdLogin("13800138000", "secret1"));
        // The success above reset the level, so the next lock is level 1 again.
        assertEquals("locked:60000:1", missTimes("13800138000", 5));
    }

    @Test
    public void codeFailuresLockWithOrWithoutAnAccountAndDoNotCountDuringALock() {
        // Only 13700137000 gets an account; the loop checks that 13900139000, with none, is
        // counted and locked the same way, and count() later confirms one row.
        store.codeLogin("13700137000");
        for (String phone : new String[]{"13700137000", "13900139000"}) {
            for (int left = 4; left >= 1; left--) assertEquals("wrong:" + left, store.recordFail(phone));
            assertEquals("locked:60000:1", store.recordFail(phone));
            assertTrue(store.lockedRemain(phone) > 59000);
            // A failure during a lock reports the time left but keeps level 1, so it is not
            // counted.
            assertTrue(store.recordFail(phone).matches("locked:\\d+:1"));
            lockRunsOut();
            assertEquals(0, store.lockedRemain(phone));
            assertEquals("wrong:4", store.recordFail(phone));
            for (int i = 0; i < 3; i++) store.recordFail(phone);
            assertEquals("locked:120000:2", store.recordFail(phone));
            // resetFails clears the lock and level, so the next lock below is level 1 again.
            store.resetFails(phone);
            assertEquals(0, store.lockedRemain(phone));
            for (int i = 0; i < 4; i++) store.recordFail(phone);
            assertEquals("locked:60000:1", store.recordFail(phone));
        }
        assertEquals(1, store.count());
    }

    @Test
    public void accountsWithoutPasswordNeverCountAFailure() {
        // An account created this way has no password, so seven guesses, more than the five that
        // would lock, all return "no_pwd" without a lock.
        store.upsertThird("qq_1", "QQ用户");
        for (int i = 0; i < 7; i++) assertEquals("no_pwd", store.pwdLogin("qq_1", "guess"));
        assertEquals(0, store.lockedRemain("qq_1"));
        assertEquals("no_user", store.pwdLogin("qq_2", "guess"));
    }

    @Test
    public void anOldDatabaseIsUpgradedToTheFullSchema() {
        // Writes a version 1 users table at the store's database path, without lock columns,
        // before the store first opens it, so the store has to upgrade it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("briridex_users.db"), null);
        old.execSQL("CREATE TABLE users(id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT UNIQUE NOT NULL,"
                + " nickname TEXT, salt TEXT, pwd_hash TEXT, face_enrolled INTEGER DEFAULT 0,"
                + " created_at TEXT, last_login TEXT)");
        old.execSQL("INSERT INTO users(phone, nickname) VALUES('13800138000', '老用户')");
        old.setVersion(1);
        old.close();

        UserStore upgraded = new UserStore(app);
        // These calls would fail if the upgrade left out what they use: locks on users, counts for
        // phones without an account, profile, key-value and flag storage.
        assertEquals("wrong:4", upgraded.recordFail("13800138000"));
        assertEquals("wrong:4", upgraded.recordFail("13900139000"));
        assertEquals("ok", upgraded.saveProfile("13800138000", "{\"nickname\":\"新名\"}"));
        assertEquals("新名", upgraded.get("13800138000").optString("nickname"));
        assertTrue(upgraded.kvPut("{}") && upgraded.flagPut("k", "v"));
        assertEquals("v", upgraded.flagGet("k"));
        assertEquals(6, upgraded.getReadableDatabase().getVersion());
    }
}
