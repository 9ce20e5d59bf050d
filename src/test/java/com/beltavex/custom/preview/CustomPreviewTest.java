/*
 * Exercises the CustomPreview component end to end under Robolectric. UniAppHost creates it on a
 * page, CameraDevices registers a back camera and optionally a front one, and the real CameraX
 * binds to them. Each test calls init through open, then invokes @UniJSMethod methods by name and
 * checks the codes and data of the JSCallback answers. CameraX state (camera info, image capture,
 * camera control) is read by reflection from the component's private cameraXUtils object, which
 * exists only after init has been granted its permissions. The registered camera delivers no
 * frames, so photo and video calls are checked by the files they create, the counts they send and
 * the failures they answer.
 */
package com.beltavex.custom.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.TorchState;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.Config;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.video.Quality;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import uniapp.host.UniAppHost;

@RunWith(RobolectricTestRunner.class)
public class CustomPreviewTest {
    private final UniAppHost host = new UniAppHost();
    /**
     * Set by open and null until then.
     */
    private CustomPreview preview;

    /**
     * "5 0" are init's two int arguments, and with them preview.quality becomes Quality.HD.
     * host.call answers the permission request and settles before it returns, so the camera is
     * already bound when open returns.
     */
    private void open(boolean withFrontCamera) throws Exception {
        host.start(withFrontCamera);
        host.call("CustomPreview init 5 0");
        preview = (CustomPreview) host.components.get("CustomPreview");
    }

    private void assertAnswer(int code, Object data) {
        assertEquals(code, host.lastAnswer().getIntValue("code"));
        assertEquals(data, host.lastAnswer().get("data"));
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass would not be found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The lookup takes two hops: first the component's cameraXUtils, then the named field inside
     * it.
     */
    private Object utils(String name) throws Exception {
        return field(field(preview, "cameraXUtils"), name);
    }

    private int lensFacing() throws Exception {
        return ((CameraInfo) utils("mCameraInfo")).getLensFacing();
    }

    @Test
    public void initAsksForPermissionsThenBindsTheBackCamera() throws Exception {
        open(true);
        assertEquals(Quality.HD, preview.quality);
        // All four permissions go in one request: storage first, then RECORD_AUDIO and CAMERA.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        // The back camera is the lens bound after init.
        assertEquals(CameraSelector.LENS_FACING_BACK, lensFacing());
        // A successful init answers nothing.
        assertTrue(host.answers.isEmpty());
    }

    @Test
    public void initAnswersErrorsWhenDeniedOrOutsideAPage() throws Exception {
        host.denyPermissions = true;
        open(true);
        assertAnswer(500, null);
        assertEquals("权限不足，请先授权", host.lastAnswer().getString("message"));
        // When permission is denied, cameraXUtils is never created.
        assertNull(field(preview, "cameraXUtils"));

        // A UniSDKInstance on the application rather than an activity gives no page, so init
        // answers "非页面中调用，错误".
        CustomPreview outside = new CustomPreview(new UniSDKInstance(RuntimeEnvironment.getApplication()), null, new AbsComponentData());
        outside.init(4, 0, host.callback("outside.init"));
        assertEquals("非页面中调用，错误", host.lastAnswer().getString("message"));
    }

    @Test
    public void hasCamerasAnswerWhatTheDeviceHas() throws Exception {
        open(true);
        host.call("CustomPreview hasBackCamera");
        // Each query has its own code, 204 for the back camera and 203 for the front, with the
        // boolean as data.
        assertAnswer(204, true);
        host.call("CustomPreview hasFrontCamera");
        assertAnswer(203, true);
    }

    @Test
    public void switchCameraTogglesBetweenBackAndFront() throws Exception {
        open(true);
        host.call("CustomPreview switchCamera");
        assertEquals(CameraSelector.LENS_FACING_FRONT, lensFacing());
        host.call("CustomPreview switchCamera");
        assertEquals(CameraSelector.LENS_FACING_BACK, lensFacing());
    }

    @Test
    public void withoutAFrontCameraItIsReportedAndNotSwitchedTo() throws Exception {
        open(false);
        host.call("CustomPreview hasFrontCamera");
        // With only camera "0" registered, hasFrontCamera answers false and switchCamera leaves
        // the back lens bound.
        assertAnswer(203, false);
        host.call("CustomPreview switchCamera");
        assertEquals(CameraSelector.LENS_FACING_BACK, lensFacing());
    }

    @Test
    public void takePhotoCreatesItsFileAndAnswersAFailure() throws Exception {
        open(true);
        // The arguments are directory, prefix and suffix. The output file is created under the
        // storage root before any frame arrives, so exactly one shot_*.png exists even though the
        // capture never completes.
        host.call("CustomPreview takePhoto /DCIM/test shot_ .png");
        String[] names = new File(CameraXUtils.getAbsoluteDir(host.activity) + "/DCIM/test").list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("shot_\\d{17}\\.png"));
        // the stand-in device delivers no frame: unbinding ends the capture with an error
        host.call("CustomPreview switchCamera");
        assertAnswer(500, null);
        assertEquals("Camera is closed.", host.lastAnswer().getString("message"));
    }

    /**
     * Code 201 answers carry the recording's second count; this collects their data in the order
     * they arrived.
     */
    private List<Object> counts() {
        return host.answers.stream().filter(a -> a.getIntValue("code") == 201).map(a -> a.get("data")).collect(Collectors.toList());
    }

    @Test
    public void videoCountsSecondsWhileRecording() throws Exception {
        open(true);
        host.call("CustomPreview startVideo /DCIM/test vid_ .mp4");
        // After two seconds the first counts are 1 and 2, one per second.
        host.call("wait 2");
        assertEquals(List.of(1, 2), counts().subList(0, 2));
        host.call("CustomPreview pauseVideo");
        int paused = counts().size();
        // The last count equals the number of counts sent, so counting ran from 1 to n without
        // gaps up to the pause.
        assertEquals(paused, counts().get(paused - 1));
        host.call("wait 1.5");
        // No count arrives during 1.5 paused seconds.
        assertEquals(paused, counts().size());
        host.call("CustomPreview resumeVideo");
        host.call("wait 1");
        // After resuming, the count continues at paused + 1 rather than restarting.
        assertEquals(paused + 1, counts().get(paused));
        host.call("CustomPreview stopVideo");
        int ended = counts().size();
        host.call("wait 1.5");
        // Once stopped, no further count arrives.
        assertEquals(ended, counts().size());
        // the stand-in device records nothing: the failed recording's file is deleted and the failure answered
        assertEquals(0, new File(CameraXUtils.getAbsoluteDir(host.activity) + "/DCIM/test").list().length);
        assertTrue(host.answers.stream().anyMatch(a -> a.getIntValue("code") == 500 && a.getString("message").startsWith("视频拍摄失败:")));
        host.call("CustomPreview startVideo /DCIM/test vid_ .mp4");
        // A new recording starts counting from 1 again.
        assertEquals(1, counts().get(ended));
    }

    @Test
    public void startVideoWithoutRecordAudioSendsNoCount() throws Exception {
        open(true);
        shadowOf(host.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With no words after the method name, the host passes null for each String argument. With
        // RECORD_AUDIO denied after init, no count is sent within 1.5 seconds.
        host.call("CustomPreview startVideo");
        host.call("wait 1.5");
        assertTrue(counts().isEmpty());
    }

    @Test
    public void switchTorchTogglesTheTorch() throws Exception {
        open(true);
        CameraInfo info = (CameraInfo) utils("mCameraInfo");
        host.call("CustomPreview switchTorch");
        // getTorchState is a LiveData of Integer, and the cast unboxes it. The first switchTorch
        // turns the torch on and the second turns it off.
        assertEquals(TorchState.ON, (int) info.getTorchState().getValue());
        host.call("CustomPreview switchTorch");
        assertEquals(TorchState.OFF, (int) info.getTorchState().getValue());
    }

    @Test
    public void switchFlashModeTogglesOnAndOff() throws Exception {
        open(true);
        ImageCapture capture = (ImageCapture) utils("mImageCapture");
        host.call("CustomPreview switchFlashMode");
        // The first switchFlashMode sets FLASH_MODE_ON and the second sets FLASH_MODE_OFF.
        assertEquals(ImageCapture.FLASH_MODE_ON, capture.getFlashMode());
        host.call("CustomPreview switchFlashMode");
        assertEquals(ImageCapture.FLASH_MODE_OFF, capture.getFlashMode());
    }

    /**
     * Builds a 40x20 JPEG that is red on the left half and blue on the right. A rotation then
     * shows in the swapped size, and a left-right flip shows in the colour at the left edge.
     */
    private String jpeg() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(20, 0, 40, 20, blue);
        File file = new File(host.activity.getCacheDir(), "image.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void imageRotateTurnsTheFileInPlace() throws Exception {
        open(true);
        String path = jpeg();
        // imageRotate overwrites the file and answers 205 with its path; turning by 90 degrees
        // makes the 40x20 image 20x40.
        host.call("CustomPreview imageRotate " + path + " 90");
        assertAnswer(205, path);
        Bitmap rotated = BitmapFactory.decodeFile(path);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }

    @Test
    public void imageMirrorFlipsTheFileInPlace() throws Exception {
        open(true);
        String path = jpeg();
        // With "true false", the file is flipped left to right and answered with 206. The pixel at
        // (5, 10) turns blue, and the loose thresholds allow for JPEG colour loss.
        host.call("CustomPreview imageMirror " + path + " true false");
        assertAnswer(206, path);
        Bitmap mirrored = BitmapFactory.decodeFile(path);
        int left = mirrored.getPixel(5, 10);
        assertTrue(Color.blue(left) > 200 && Color.red(left) < 60);
    }

    /**
     * xy holds one x,y pair per pointer, so 4 floats give two pointers with ids 0 and 1. The
     * remaining obtain arguments set meta state, buttons, device, edge flags, source and flags to
     * zero, with an x and y precision of 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsAndTapFocusesThePreview() throws Exception {
        open(true);
        CameraInfo info = (CameraInfo) utils("mCameraInfo");
        // Pointer index 1 goes into the action's pointer-index bits, marking the second finger
        // going down and coming up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int secondUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        preview.getHostView().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 240));
        preview.getHostView().dispatchTouchEvent(touch(secondDown, 200, 240, 300, 240));
        // The fingers sit at 250 ± spread, so their distance grows from 100 at the second down to
        // 300, 600, 900 and 1200: a pinch outward.
        for (int spread = 150; spread <= 600; spread += 150) {
            preview.getHostView().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 250 - spread, 240, 250 + spread, 240));
        }
        preview.getHostView().dispatchTouchEvent(touch(secondUp, 0, 240, 900, 240));
        preview.getHostView().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 240));
        // CameraX applies the zoom in the background, and settling for 500 ms lets it land before
        // the ratio is read.
        host.settle(null, 500);
        float zoom = info.getZoomState().getValue().getZoomRatio();
        // The ratio must rise above 1 and stay within the maximum, which CameraDevices sets to 8.
        assertTrue("zoom " + zoom, zoom > 1f && zoom <= info.getZoomState().getValue().getMaxZoomRatio());

        // The control is unwrapped to its Camera2 implementation so the session's capture request
        // options can be inspected.
        Camera2CameraControlImpl control = (Camera2CameraControlImpl) ((CameraControlInternal) utils("mCameraControl")).getImplementation();
        Config.Option<?> afRegions = Camera2ImplConfig.createCaptureRequestOption(CaptureRequest.CONTROL_AF_REGIONS);
        // No autofocus region is set before the tap; a single tap at (100, 100) then adds
        // CONTROL_AF_REGIONS to the session config.
        assertFalse(control.getSessionConfig().getImplementationOptions().containsOption(afRegions));
        preview.getHostView().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        preview.getHostView().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
        host.settle(null, 500);
        assertTrue(control.getSessionConfig().getImplementationOptions().containsOption(afRegions));
    }
}
