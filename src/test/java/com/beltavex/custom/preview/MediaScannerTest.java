/*
 * Checks that MediaScanner.scanMedia publishes an image through MediaStore. It inserts a pending
 * entry in the primary external images collection, copies the file's bytes into the new item and
 * then clears IS_PENDING. Robolectric's ShadowContentResolver records the insert and update
 * statements and serves a registered output stream for the item, so the test can read back what
 * was written.
 */
package com.beltavex.custom.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    @Test
    public void scanMediaInsertsWritesAndPublishesTheImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(context.getCacheDir(), "a.jpg");
        // Three known bytes let the copy be compared byte for byte.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        resolver.setNextDatabaseIdForInserts(0); // the next insert is item 1
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The insert yields item 1, so registering a stream for that URI captures what scanMedia
        // writes into it.
        resolver.registerOutputStream(ContentUris.withAppendedId(collection, 1), written);
        MediaScanner.scanMedia(context, image.getPath());
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(collection, resolver.getInsertStatements().get(0).getUri());
        assertArrayEquals(new byte[]{1, 2, 3}, written.toByteArray());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        // The entry is filed under "Pictures/CustomPreview" and inserted as pending; the last
        // update sets IS_PENDING to 0, which publishes it.
        assertEquals("Pictures/CustomPreview", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        ContentValues published = resolver.getUpdateStatements().get(resolver.getUpdateStatements().size() - 1).getContentValues();
        assertEquals(0, (int) published.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }
}
