/*
 * Keeps a list of display names whose positions serve as row ids, with files on disk under the app
 * cache's Download folder. insert appends a name and returns the row's URI, query turns the first
 * selection argument back into that id, and openFile maps the id in a URI to a file named after
 * the entry. A name must be inserted before it can be found or opened.
 */
package com.briridex.prototype;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the system's media provider, which Robolectric lacks: it keeps the files of
 * MediaStore.Downloads by display name in a folder, finds them by name and opens them by id.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Position in this list is the row id; a repeated name gets a new id, but query only ever
     * finds its first one.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * An id that was never returned by insert throws IndexOutOfBoundsException from names.get.
     */
    private File file(long id) {
        File dir = new File(getContext().getCacheDir(), "Download");
        // Created on every call so that opening a new file for writing has its folder.
        dir.mkdirs();
        return new File(dir, names.get((int) id));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Downloads._ID});
        // Ignores the selection text and matches args[0] as a whole display name; null args throws
        // NullPointerException.
        int id = names.indexOf(args[0]);
        if (id >= 0) c.addRow(new Object[]{id});
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) {
        names.add(v.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The id is the new list index, so the first insert returns the given URI with /0
        // appended.
        return ContentUris.withAppendedId(uri, names.size() - 1);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns a mode such as "w" or "rw" into open flags.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
}
