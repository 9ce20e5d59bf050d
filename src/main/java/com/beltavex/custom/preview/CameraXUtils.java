/*
 * Wraps CameraX so that one activity and one PreviewView can show a live preview, take still
 * photos, record video with audio, switch lenses, control the torch and flash, and handle
 * pinch-zoom and tap-to-focus. initCamera binds the preview, still-capture and video use cases to
 * the activity lifecycle asynchronously, and the camera, control and capture fields stay null
 * until that main-thread listener has run. A photo is written to a file and then rewritten in
 * place: rotated by its EXIF orientation on the back lens, or mirrored and then rotated 90 degrees
 * on the front lens. During recording, a Timer ticks once a second and reports the elapsed count
 * to TakeCallBack through a Handler. The static helpers build timestamped output files in a
 * directory found by walking up from the app's external files folder.
 */
package com.beltavex.custom.preview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileDescriptorOutputOptions;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.OutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

public class CameraXUtils {

    /**
     * View whose surface provider feeds the preview and whose touch events drive zoom and focus.
     */
    private final PreviewView mPreviewView;
    private final TakeCallBack mTakeCallBack;
    private final FragmentActivity mAppCompatActivity;
    /**
     * This and the camera fields below are filled in only inside the initCamera listener, so they
     * are null between construction and the first bind.
     */
    private CameraInfo mCameraInfo;
    private ProcessCameraProvider mProcessCameraProvider;
    private Preview mPreview;
    private ImageCapture mImageCapture;
    private VideoCapture<Recorder> mVideoCapture;
    private Recording mRecording;
    private CameraSelector mCameraSelector;
    private Camera mCamera;
    private CameraControl mCameraControl;
    /**
     * Picks the post-processing in takePhoto: EXIF rotation when true, a mirror followed by a
     * fixed 90-degree turn when false.
     */
    private boolean isCameraBack = true;
    /**
     * Gates the timer ticks: while false, ticks still fire but neither count nor notify.
     */
    private boolean isVideoing = false;
    private Timer timer;
    /**
     * Seconds of active recording, reset by stopVideo and switchCamera.
     */
    private int timeCnt = 0;
    /**
     * Used only when the constructor is given a null quality.
     */
    private Quality mQuality = Quality.SD;
    /**
     * Always overwritten by the constructor and applied only to still capture, not to preview or
     * video.
     */
    private int mAspectRatio = AspectRatio.RATIO_4_3;


    /**
     * Binds the back lens first and installs the touch handling at once, but the camera fields are
     * set later, once the provider future completes on the main thread.
     */
    public CameraXUtils(FragmentActivity activity, PreviewView previewView, Quality quality, int ratio, TakeCallBack callBack) {
        mAppCompatActivity = activity;
        mPreviewView = previewView;
        mTakeCallBack = callBack;
        if (quality != null) mQuality = quality;
        mAspectRatio = ratio;
        initCamera(CameraSelector.LENS_FACING_BACK);
        initFocusZoom();
    }

    /**
     * Each call rebuilds every use case and rebinds them, so it is also the lens-switch path; the
     * work runs later on the main executor, not inside this call.
     */
    @SuppressLint({"UnsafeOptInUsageError", "RestrictedApi"})
    private void initCamera(int lensFacing) {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mAppCompatActivity);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    mProcessCameraProvider = cameraProviderFuture.get();
                    // Drops whatever was bound before, so a lens switch replaces the old preview
                    // and captures instead of adding to them.
                    mProcessCameraProvider.unbindAll();
                    mPreview = new Preview.Builder().build();
                    mImageCapture = new ImageCapture.Builder()
                            .setJpegQuality(100)
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                            .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                            .setTargetAspectRatio(mAspectRatio)
                            .build();
                    // If mQuality is not supported, the selector falls back to a quality above it,
                    // or else below it.
                    mVideoCapture = VideoCapture.withOutput(
                            new Recorder.Builder()
                                    .setQualitySelector(QualitySelector.from(mQuality, FallbackStrategy.higherQualityOrLowerThan(mQuality)))
                                    .build()
                    );
                    mCameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
                    mPreview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
                    // Binding all three use cases to the activity starts and stops the camera with
                    // the activity's lifecycle.
                    mCamera = mProcessCameraProvider.bindToLifecycle(mAppCompatActivity, mCameraSelector, mPreview, mImageCapture, mVideoCapture);
                    mCameraInfo = mCamera.getCameraInfo();
                    mCameraControl = mCamera.getCameraControl();
                    //缩放比例
                    mCameraControl.setZoomRatio(1f);
                } catch (InterruptedException | ExecutionException e) {
                    // On failure the fields keep their earlier values, or stay null on the first
                    // bind.
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(mAppCompatActivity));
    }

    /**
     * Flips the lens flag before checking that the lens exists, so when the lens is missing the
     * flag changes but the old binding stays. Needs mProcessCameraProvider, which is set only
     * after the first bind has finished.
     */
    public void switchCamera() {
        isCameraBack = !isCameraBack;
        timeCnt = 0;
        if (isCameraBack) {
            if (hasBackCamera()) {
                initCamera(CameraSelector.LENS_FACING_BACK);
            }
        } else {
            if (hasFrontCamera()) {
                initCamera(CameraSelector.LENS_FACING_FRONT);
            }
        }
    }

    /**
     * Needs a finished bind, because mImageCapture is created in the initCamera listener. An empty
     * or null prefix or suffix falls back to getImageFile's defaults.
     */
    public void takePhoto(String subDir, String prefix, String suffix) {
        File f = getImageFile(mAppCompatActivity, subDir, prefix, suffix);
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(f).build();
        mImageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(mAppCompatActivity), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                Log.e("CameraXUtils", "照片捕获成功:" + f.getAbsolutePath());
                // Front lens: flip left-right into the same file first, then turn 90 degrees; both
                // steps return the same path they were given.
                String tmp;
                if (isCameraBack) tmp = f.getPath();
                else tmp = mirrorImageByPath(f.getPath(), true, false);
                String path;
                if (isCameraBack) path = rotateImage(tmp);
                else path = rotateImageByDegree(tmp, 90);
                // Results reach TakeCallBack with type 1 for a photo.
                MediaScanner.scanMedia(mAppCompatActivity, path);
                if (mTakeCallBack != null)
                    mTakeCallBack.onSuccess(1, new File(path));
            }

            @Override
            public void onError(ImageCaptureException e) {
                Log.e("CameraXUtils", "照片捕获失败:" + e.getMessage());
                if (mTakeCallBack != null)
                    mTakeCallBack.onError(e.getMessage());
            }
        });
    }

    @SuppressLint("MissingPermission")
    public void startVideo(String subDir, String prefix, String suffix) {
        // The file is created before the permission check, so it exists even when recording is
        // skipped below.
        File f = getVideoFile(mAppCompatActivity, subDir, prefix, suffix);
        FileOutputOptions options = new FileOutputOptions.Builder(f).build();
        // Without RECORD_AUDIO the method returns with no callback, because the recording asks for
        // audio.
        if (ActivityCompat.checkSelfPermission(mAppCompatActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mRecording = mVideoCapture.getOutput().prepareRecording(mAppCompatActivity, options)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(mAppCompatActivity), new Consumer<VideoRecordEvent>() {
                    @Override
                    public void accept(VideoRecordEvent videoRecordEvent) {
                        // Only the finalize event is handled; start, pause, resume and status
                        // events are ignored.
                        if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
                            VideoRecordEvent.Finalize finalizeEvent =
                                    (VideoRecordEvent.Finalize) videoRecordEvent;
                            OutputOptions outputOptions = finalizeEvent.getOutputOptions();

                            switch (finalizeEvent.getError()) {
                                case VideoRecordEvent.Finalize.ERROR_NONE:
                                    // Handle successful recording
                                    Log.e("CameraXUtils", "视频拍摄成功:" + f.getAbsolutePath());
                                    // Type 2 marks a video result.
                                    if (mTakeCallBack != null) mTakeCallBack.onSuccess(2, f);
                                    break;

                                // Only these four codes delete the output and report an error; any
                                // other code matches no case and triggers no callback.
                                case VideoRecordEvent.Finalize.ERROR_UNKNOWN:
                                case VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED:
                                case VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR:
                                case VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA:
                                    // Remove the unusable output
                                    if (outputOptions instanceof FileOutputOptions) {
                                        FileOutputOptions fileOutputOptions =
                                                (FileOutputOptions) outputOptions;
                                        File file = fileOutputOptions.getFile();
                                        file.delete();
                                    } else if (outputOptions instanceof MediaStoreOutputOptions) {
                                        Uri uri =
                                                finalizeEvent.getOutputResults().getOutputUri();
                                        // Compares by reference with Uri.EMPTY, so only that
                                        // shared instance is skipped.
                                        if (uri != Uri.EMPTY) {
                                            mAppCompatActivity.getContentResolver().delete(uri, null, null);
                                        }
                                    } else if (outputOptions instanceof FileDescriptorOutputOptions) {
                                    }
                                    if (mTakeCallBack != null) mTakeCallBack.onError("视频拍摄失败:" + finalizeEvent.getError());
                                    break;
                            }
                        }
                    }
                });
        isVideoing = true;
        // The extra thread only builds and schedules the Timer, which runs its tasks on its own
        // thread.
        new Thread() {
            @Override
            public void run() {
                timer = new Timer();
                // No initial delay and a period of 1000 ms: ticks at 0, 1000 and 2000 ms give
                // counts 1, 2 and 3, so the count is roughly the elapsed seconds rounded up.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!isVideoing) return;
                        timeCnt++;
                        // A new Message has what 0, which is the value myHandler checks, so every
                        // tick reaches onTimeCnt.
                        myHandler.sendMessage(new Message());
                    }
                }, 0L, 1000);
            }
        }.start();
        Log.e("CameraXUtils", "开始录像");
    }

    /**
     * The Timer keeps running; clearing isVideoing only makes its ticks skip counting, so paused
     * time is not added.
     */
    public void pauseVideo() {
        if(mRecording != null) mRecording.pause();
        isVideoing = false;
        Log.e("CameraXUtils", "暂停录像");
    }

    public void resumeVideo() {
        if(mRecording != null) mRecording.resume();
        isVideoing = true;
        Log.e("CameraXUtils", "继续录像");
    }

    /**
     * Closing the recording and cancelling the timer both null their fields, so repeated calls do
     * nothing beyond resetting the flag and count.
     */
    public void stopVideo(){
        if(mRecording != null){
            mRecording.stop();
            mRecording.close();
            mRecording = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        isVideoing = false;
        timeCnt = 0;
        Log.e("CameraXUtils", "停止录像");
    }

    /**
     * Reads the torch LiveData's current value; anything other than ON, including no value yet,
     * turns the torch on.
     */
    public void switchTorch() {
        if (mCameraInfo == null) return;
        if (mCameraInfo.getTorchState().getValue() == TorchState.ON) {
            mCameraControl.enableTorch(false);
        } else {
            mCameraControl.enableTorch(true);
        }
    }

    /**
     * Toggles only between ON and OFF, so the AUTO mode set at build time becomes ON on the first
     * call.
     */
    public void switchFlashMode(){
        if(mImageCapture == null)return;
        if(mImageCapture.getFlashMode() == ImageCapture.FLASH_MODE_ON ){
            mImageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
        }else{
            mImageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
        }
    }

    /**
     * Needs the camera fields from initCamera; a gesture that arrives before the first bind
     * finishes would find them null.
     */
    private void initFocusZoom() {
        if (mPreviewView == null) return;
        ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(mAppCompatActivity, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                float tmpScale = scaleGestureDetector.getScaleFactor();
                // Zoom is relative: current ratio 2.0 with a factor of 1.1 gives 2.2, which is
                // then held within the camera's min and max; for example, 2.2 becomes 2.0 when the
                // max is 2.0.
                float tmpZoom = mCameraInfo.getZoomState().getValue().getZoomRatio() * tmpScale;
                tmpZoom = MathUtils.clamp(tmpZoom,
                        mCameraInfo.getZoomState().getValue().getMinZoomRatio(),
                        mCameraInfo.getZoomState().getValue().getMaxZoomRatio());
                mCameraControl.setZoomRatio(tmpZoom);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

            }
        });

        GestureDetector mGestureDetector = new GestureDetector(mAppCompatActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                //实现自动聚焦
                FocusMeteringAction action = new FocusMeteringAction.Builder(
                        mPreviewView.getMeteringPointFactory().createPoint(x, y)
                ).build();
                mCameraControl.startFocusAndMetering(action);
                return true;
            }
        });
        mPreviewView.setOnTouchListener((view, event) -> {
            // Both detectors are run into separate variables before the OR, so a short-circuit
            // never keeps an event from the tap detector.
            final boolean scaleHandled = mScaleGestureDetector.onTouchEvent(event);
            final boolean gestureHandled = mGestureDetector.onTouchEvent(event);
            return scaleHandled || gestureHandled;
        });
    }

    /**
     * 是否后置存在摄像头
     */
    public boolean hasBackCamera() {
        // Needs mProcessCameraProvider, which is null until the first bind completes. An
        // unavailable camera info is logged and treated as no camera.
        try {
            return mProcessCameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (CameraInfoUnavailableException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否前置存在摄像头
     */
    public boolean hasFrontCamera() {
        try {
            return mProcessCameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
        } catch (CameraInfoUnavailableException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the EXIF orientation and bakes that rotation into the pixels of the same file.
     */
    public String rotateImage(String ori) {
        return rotateImageByDegree(ori, getImageRotateDegree(ori));
    }

    /**
     * Decodes the whole file, rotates it with filtering, and writes it back as JPEG at quality 100
     * over the original path. The file must decode to a bitmap. A write failure is only logged,
     * and the original path is still returned.
     */
    public String rotateImageByDegree(String ori, int degree) {
        Bitmap bitmap = BitmapFactory.decodeFile(ori);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(ori));
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ori;
    }

    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270; a missing file, an unreadable file, or any
     * other orientation value (normal, undefined or the flipped ones) gives 0.
     */
    public int getImageRotateDegree(String path) {
        int degree = 0;
        File file = new File(path);
        if (!file.exists()) return degree;
        ExifInterface exifInterface = null;
        try {
            // The File-based ExifInterface constructor exists from Android Q on; older versions
            // take the path string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                exifInterface = new ExifInterface(file);
            } else {
                exifInterface = new ExifInterface(path);
            }
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.e("CameraXUtils", "degree=" + degree);
        return degree;
    }

    /**
     * hor flips left-right and ver flips top-bottom by scaling by -1 about the centre. The result
     * overwrites the source file as quality-100 JPEG and the same path comes back.
     */
    public String mirrorImageByPath(String ori, boolean hor, boolean ver) {
        Bitmap bitmap = BitmapFactory.decodeFile(ori);
        Matrix matrix = new Matrix();
        matrix.postScale(
                hor ? -1 : 1,
                ver ? -1 : 1,
                (float) bitmap.getWidth() / 2,
                (float) bitmap.getHeight() / 2
        );
        Bitmap mirroredBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(ori));
            mirroredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ori;
    }

    /*********************************************************
     **********************  文件操作  ************************
     ********************************************************/

    public static File getImageFile(Context ct, String sub, String prefix, String suffix) {
        if (prefix == null || prefix.isEmpty()) prefix = "ori_图片_";
        if (suffix == null || suffix.isEmpty()) suffix = ".jpg";
        String fn = prefix + getHaoName() + suffix;
        return getAbsoluteFile(ct, sub, fn);
    }

    public static File getVideoFile(Context ct, String sub, String prefix, String suffix) {
        if (prefix == null || prefix.isEmpty()) prefix = "ori_视频_";
        if (suffix == null || suffix.isEmpty()) suffix = ".mp4";
        String fn = prefix + getHaoName() + suffix;
        return getAbsoluteFile(ct, sub, fn);
    }

    /**
     * sub is appended to the base directory with no separator, so it must begin with its own "/",
     * e.g. "/DCIM" under /storage/emulated/0 gives /storage/emulated/0/DCIM. A file that already
     * exists is returned as is; a failed create is logged, and an exception from it becomes a
     * RuntimeException.
     */
    public static File getAbsoluteFile(Context ct, String sub, String fName) {
        String dir = getAbsoluteDir(ct);
        File d = new File(dir + sub);
        if (!d.exists()) if (!d.mkdirs()) Log.e("getAbsoluteFile", "文件存储路径创建失败");
        String path = d.getPath() + "/" + fName;
        File file = new File(path);
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) Log.e("getAbsoluteFile", "文件创建失败");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return file;
    }

    /**
     * Seventeen digits down to milliseconds; two calls in the same millisecond give the same name,
     * and getAbsoluteFile then returns the existing file.
     */
    public static String getHaoName() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
        Date curDate = new Date();
        return formatter.format(curDate);
    }

    /**
     * Walks up from the app's external files directory until the path no longer contains
     * "/Android": /storage/emulated/0/Android/data/pkg/files goes to pkg, data, Android and stops
     * at /storage/emulated/0. Throws if there is no external files directory or the walk runs out
     * of parents.
     */
    public static String getAbsoluteDir(Context ct) {
        File file = Objects.requireNonNull(ct.getExternalFilesDir(null));
        do {
            file = Objects.requireNonNull(file.getParentFile());
        } while (file.getAbsolutePath().contains("/Android"));
        return Objects.requireNonNull(file).getAbsolutePath();
    }

    /**
     * The no-argument Handler posts to the looper of the thread that builds this object, so
     * onTimeCnt runs there and not on the Timer thread.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x000) {
                Log.e("myHandler", "count == " + timeCnt);
                if (mTakeCallBack != null) mTakeCallBack.onTimeCnt(timeCnt);
            }
        }
    };


    /**
     * Receives results on the main executor or the handler's thread: onSuccess with type 1 for a
     * photo or 2 for a video, onError with a message, and onTimeCnt with the recording seconds.
     */
    public interface TakeCallBack {

        void onSuccess(int type, File file);

        void onError(String msg);

        void onTimeCnt(int timeCnt);
    }
}
