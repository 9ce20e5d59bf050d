package com.beltavex.custom.preview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    @Test
    public void scanMediaInsertsAndPublishesAMediaStoreImage() {
        Context context = RuntimeEnvironment.getApplication();
        MediaScanner.scanMedia(context, "/sdcard/DCIM/a.jpg");
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), resolver.getInsertStatements().get(0).getUri());
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/CustomPreview", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        ContentValues published = resolver.getUpdateStatements().get(resolver.getUpdateStatements().size() - 1).getContentValues();
        assertEquals(0, (int) published.getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }
}
