/*
 * Checks CameraXUtils under Robolectric: the storage root it names, the 17-digit names it builds,
 * the files it creates for images and videos, and its EXIF-driven rotation. The naming test calls
 * the static helpers directly with the application context. The rotation test needs a CameraXUtils
 * instance. It takes that instance from a CustomPreview component that UniAppHost created and
 * initialised, so the host must be started and init called before the private field is read.
 */
package com.beltavex.custom.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import uniapp.host.UniAppHost;

@RunWith(RobolectricTestRunner.class)
public class CameraXUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filesAreNamedUnderTheStorageRoot() {
        String root = CameraXUtils.getAbsoluteDir(context);
        // The root must lie above the app-specific folder: it has no "/Android" segment, yet it
        // prefixes getExternalFilesDir, so the files land in shared storage.
        assertFalse(root, root.contains("/Android"));
        assertTrue(context.getExternalFilesDir(null).getPath().startsWith(root));
        // Every generated file name below embeds this 17-digit string, which is why each name
        // pattern matches \d{17}.
        assertTrue(CameraXUtils.getHaoName().matches("\\d{17}"));

        // A null prefix and an empty suffix fall back to "ori_图片_" and ".jpg". The directory
        // argument is appended to the root, and the file is created, not only named.
        File image = CameraXUtils.getImageFile(context, "/DCIM", null, "");
        assertEquals(root + "/DCIM", image.getParent());
        assertTrue(image.getName(), image.exists() && image.getName().matches("ori_图片_\\d{17}\\.jpg"));
        File video = CameraXUtils.getVideoFile(context, "/Movies/day", "clip_", ".mov");
        assertEquals(root + "/Movies/day", video.getParent());
        assertTrue(video.getName(), video.exists() && video.getName().matches("clip_\\d{17}\\.mov"));
        // With a null prefix and suffix, a video gets "ori_视频_" and ".mp4".
        assertTrue(CameraXUtils.getVideoFile(context, "", null, null).getName().matches("ori_视频_\\d{17}\\.mp4"));
    }

    @Test
    public void rotateImageFollowsTheExifOrientation() throws Exception {
        // "4 0" are the two int arguments of CustomPreview.init. The host grants the permission
        // request it raises, so cameraXUtils is set when the field is read.
        UniAppHost host = new UniAppHost().start(true);
        host.call("CustomPreview init 4 0");
        Field field = CustomPreview.class.getDeclaredField("cameraXUtils");
        field.setAccessible(true);
        CameraXUtils utils = (CameraXUtils) field.get(host.components.get("CustomPreview"));

        File file = new File(context.getCacheDir(), "exif.jpg");
        // A path with no file yet reads as 0 degrees rather than failing.
        assertEquals(0, utils.getImageRotateDegree(file.getPath()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Writing ORIENTATION_ROTATE_90 makes getImageRotateDegree report 90. rotateImage then
        // overwrites the same file, so the 40x20 bitmap decodes as 20x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, utils.getImageRotateDegree(file.getPath()));
        assertEquals(file.getPath(), utils.rotateImage(file.getPath()));
        Bitmap rotated = BitmapFactory.decodeFile(file.getPath());
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }
}
