/*
 * Serves one fixed file, avatar/shot.jpg under the app's files directory, through content URIs
 * under AUTH. Any URI maps to that same file. openFile hands out a read-write descriptor that
 * creates and truncates the file, so a writer starts from empty. query reports its display name
 * and size. AvatarActivity uses the static helpers to find the shot file after a capture and to
 * place avatar.jpg in the same folder.
 */
package com.briridex.prototype;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** 通过 content:// 暴露 avatar/shot.jpg，供拍照写入 */
public class AvatarFileProvider extends ContentProvider {
    public static final String AUTH = "com.briridex.prototype.avatarfiles";
    public static final String NAME = "shot.jpg";

    /**
     * Creates the avatar folder on demand, so callers get a usable path even on first run.
     */
    public static File shotFile(Context c) {
        File dir = new File(c.getFilesDir(), "avatar");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, NAME);
    }

    /** 头像本地存储文件 avatar/avatar.jpg */
    public static File avatarFile(Context c) {
        File dir = new File(c.getFilesDir(), "avatar");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, "avatar.jpg");
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode and the URI are ignored. Every open creates and truncates shot.jpg,
        // including one meant only for reading.
        return ParcelFileDescriptor.open(shotFile(getContext()), ParcelFileDescriptor.MODE_CREATE
                | ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        // 返回 shot.jpg 的文件名与大小
        File f = shotFile(getContext());
        // With no projection, the two OpenableColumns are returned. Requested columns other than
        // those two are filled with null in the single row.
        String[] cols = p != null ? p : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] vals = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) vals[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) vals[i] = f.length();
            else vals[i] = null;
        }
        MatrixCursor mc = new MatrixCursor(cols);
        mc.addRow(vals);
        return mc;
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
