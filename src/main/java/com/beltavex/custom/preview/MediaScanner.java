/*
 * Makes an image file visible in the device gallery. On Android 10 and later it inserts a new
 * entry under Pictures/CustomPreview in the shared MediaStore image collection and copies the
 * file's bytes into it. On older versions it broadcasts a media scan request for the file where it
 * already is. Nothing is returned, and failures are only printed.
 */
package com.beltavex.custom.preview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public class MediaScanner {
    /**
     * 通知媒体库更新
     * @param context 上下文
     * @param imagePath 要扫描的图片路径
     */
    public static void scanMedia(Context context, String imagePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10及以上版本使用ContentResolver
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CustomPreview");
            contentValues.put(MediaStore.Images.Media.TITLE, "CustomPreview");
            contentValues.put(MediaStore.Images.Media.DESCRIPTION, "CustomPreviewDescription");
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // IS_PENDING set to 1 hides the entry from other apps while its bytes are written; it
            // is set back to 0 after the copy.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
            
            Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // insert returns null when the provider refuses the row, and then nothing is copied.
            Uri item = context.getContentResolver().insert(collection, contentValues);
            
            if (item != null) {
                try {
                    context.getContentResolver().update(item, contentValues, null, null);
                    // try-with-resources closes the stream before IS_PENDING is cleared, so the
                    // bytes are complete when the entry becomes visible.
                    try (OutputStream out = context.getContentResolver().openOutputStream(item)) {
                        Files.copy(new File(imagePath).toPath(), out);
                    }
                    
                    // The values are cleared so that the second update changes only IS_PENDING.
                    contentValues.clear();
                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
                    context.getContentResolver().update(item, contentValues, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Android 10以下版本发送媒体扫描广播
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // On these versions the file is scanned in place and nothing is copied.
            File file = new File(imagePath);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }
}
