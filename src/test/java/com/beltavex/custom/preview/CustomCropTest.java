/*
 * Drives the CustomCrop component through UniAppHost, which creates it on a page, calls its
 * @UniJSMethod methods by name and records each JSCallback answer in order. init requests the two
 * storage permissions and answers only on failure. initCrop loads a file into the component's host
 * view, and confirmCrop and cancelCrop answer with the path. Answers are JSON objects with code,
 * data and message, so each test checks the last one after a call.
 */
package com.beltavex.custom.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import uniapp.host.UniAppHost;

@RunWith(RobolectricTestRunner.class)
public class CustomCropTest {
    private final UniAppHost host = new UniAppHost();

    /**
     * Granting both storage permissions in the shadow application before init lets init succeed
     * with no answer, which initCrop and confirmCrop rely on.
     */
    private void open() throws Exception {
        host.start(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        host.call("CustomCrop init");
    }

    private void assertAnswer(int code, Object data, String message) {
        assertEquals(code, host.lastAnswer().getIntValue("code"));
        assertEquals(data, host.lastAnswer().get("data"));
        assertEquals(message, host.lastAnswer().getString("message"));
    }

    /**
     * A 30x20 PNG is written, so the JPEG that confirmCrop writes to the same path can be told
     * apart by its decoded MIME type.
     */
    private String png() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void initAnswersOutsideAPageAndWithoutStoragePermission() throws Exception {
        // The host then answers the permission request as denied and passes that result to the
        // component.
        host.denyPermissions = true;
        host.start(true);
        host.call("CustomCrop init");
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        // Denial produces two answers: "文件权限不足" first, then a last answer with code 500.
        assertEquals("文件权限不足", host.answers.get(0).getString("message"));
        assertAnswer(500, null, "权限不足，请先授权");

        // This component is built with a UniSDKInstance on the application instead of the host's
        // activity. init then finds no page and answers 500 "非页面中调用，错误".
        CustomCrop outside = new CustomCrop(new UniSDKInstance(RuntimeEnvironment.getApplication()), null, new AbsComponentData());
        outside.init(host.callback("outside.init"));
        assertAnswer(500, null, "非页面中调用，错误");
    }

    @Test
    public void initCropShowsTheImageOrAnswersAMissingFile() throws Exception {
        open();
        assertTrue(host.answers.isEmpty());
        host.call("CustomCrop initCrop /no/such.jpg");
        assertAnswer(500, null, "文件不存在");
        host.call("CustomCrop initCrop " + png());
        assertNotNull(((CustomCrop) host.components.get("CustomCrop")).getHostView().getDrawable());
    }

    @Test
    public void confirmCropWritesTheCropAsJpegOverThePath() throws Exception {
        open();
        // Without an earlier initCrop there is nothing to save, so confirmCrop answers 500
        // "图片保存错误".
        host.call("CustomCrop confirmCrop");
        assertAnswer(500, null, "图片保存错误");
        String path = png();
        host.call("CustomCrop initCrop " + path);
        host.call("CustomCrop confirmCrop");
        assertAnswer(200, path, "success");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The width stays 30, so the untouched crop keeps the whole image, and the ".png" file now
        // holds JPEG data.
        assertEquals(30, BitmapFactory.decodeFile(path, options).getWidth());
        assertEquals("image/jpeg", options.outMimeType);
    }

    @Test
    public void cancelCropAnswersThePath() throws Exception {
        open();
        String path = png();
        host.call("CustomCrop initCrop " + path);
        host.call("CustomCrop cancelCrop");
        // Cancelling answers code 201 rather than confirm's 200, with the original path as data.
        assertAnswer(201, path, "success");
    }
}
