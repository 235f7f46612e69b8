/*
 * Writes the capture file through AvatarFileProvider's content URI and checks that a query reports
 * its display name and current size. Two writes, five bytes and then two, show that each open for
 * writing replaces the old content. The file on disk ends 2 bytes long, not 5.
 */
package com.briridex.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvatarFileProviderTest {

    @Test
    public void shotIsWrittenThroughTheProviderAndDescribedByQuery() throws Exception {
        // Registers the provider under its authority so the resolver routes this URI to it.
        Robolectric.setupContentProvider(AvatarFileProvider.class, AvatarFileProvider.AUTH);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri shot = Uri.parse("content://" + AvatarFileProvider.AUTH + "/shot.jpg");
        for (byte[] data : new byte[][]{new byte[]{1, 2, 3, 4, 5}, new byte[]{9, 9}}) {
            try (OutputStream out = cr.openOutputStream(shot)) { out.write(data); }
            // The query runs after each write, so a size taken from stale content would fail on
            // the second round.
            try (Cursor c = cr.query(shot, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("shot.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(data.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
        assertEquals(2, AvatarFileProvider.shotFile(RuntimeEnvironment.getApplication()).length());
    }
}
