/*
 * Exposes a CameraX PreviewView to JavaScript as a camera component for photos, video and simple
 * image edits. init records the quality and aspect ratio, stores one reply callback and checks
 * camera, audio and storage permissions. Once those permissions are held, either at once or after
 * the user grants them in onRequestPermissionsResult, initCameraXUtils builds the CameraXUtils
 * helper over the host view. Each forwarding method calls that helper and has no effect while it
 * is still null. Results from the helper's callbacks and from the query methods all return through
 * the same callback as JSON objects with code, data and message.
 */
package com.beltavex.custom.preview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.camera.video.Quality;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;

/**
 * JSPreviewView {
 * init: Function{
 * quality:0 //视频质量 LOWEST = 0; HIGHEST = 1; SD = 4; HD = 5; FHD = 6; UHD = 8;
 * aspectRatio:0 // 预览宽高比
 * jsCallback:{} // 结果回调
 * }
 * }
 */

public class CustomPreview extends UniComponent<PreviewView> implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "MyPreviewView";
    private PreviewView previewView;

    /**
     * Reply codes: 200 photo saved, 201 recording time tick, 202 video saved, 203 and 204 answers
     * to the front and back camera queries, 205 rotate result, 206 mirror result, 500 any error.
     */
    private static final int SuccessCodeImageOK = 200;
    private static final int SuccessCodeVideoIng = 201;
    private static final int SuccessCodeVideoOk = 202;
    private static final int SuccessCodeCameraFront = 203;
    private static final int SuccessCodeCameraBack = 204;
    private static final int SuccessCodeRotateOk = 205;
    private static final int SuccessCodeMirrorOk = 206;
    private static final int ErrorCodeCommon = 500;

    /**
     * Stored by init and used by every reply, including those fired later from the helper's
     * callbacks.
     */
    public JSCallback jsCallback;
    /**
     * Set only when the context is a FragmentActivity; it is passed to CameraXUtils.
     */
    private FragmentActivity fragmentActivity;
    /**
     * Null until permissions are held; every forwarding method checks it before calling.
     */
    private CameraXUtils cameraXUtils;
    /**
     * Stays SD when init receives a quality number outside the mapped set.
     */
    public Quality quality = Quality.SD;
    /**
     * Passed unchanged to CameraXUtils; this class does not interpret it.
     */
    public int mAspectRatio = 0;

    public CustomPreview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        try {
            Log.e(TAG, "CustomPreview: init=" + basicComponentData.getAttrs());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "CustomPreview: init=" + basicComponentData.getAttrs());
        }
    }


    @Override
    protected PreviewView initComponentHostView(@NonNull Context context) {
        return new PreviewView(context, null);
    }

    private JSONObject buildResult(int code, Object data, String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("data", data);
        jsonObject.put("message", msg);
        return jsonObject;
    }

    @UniJSMethod
    public void init(int quality, int aspectRatio, JSCallback jsCallback) {
        Log.e(TAG, "init quality:" + quality + ",aspectRatio:" + aspectRatio + ",jsCallback:" + jsCallback);
        this.previewView = getHostView();
        this.mAspectRatio = aspectRatio;
        this.jsCallback = jsCallback;
        // Any number not listed, such as 2 or 7, leaves the previous quality in place, which is SD
        // on the first call.
        switch (quality) {
            case 0:
                this.quality = Quality.LOWEST;
                break;
            case 1:
                this.quality = Quality.HIGHEST;
                break;
            case 4:
                this.quality = Quality.SD;
                break;
            case 5:
                this.quality = Quality.HD;
                break;
            case 6:
                this.quality = Quality.FHD;
                break;
            case 8:
                this.quality = Quality.UHD;
                break;
        }
        Context uniContext = mUniSDKInstance.getContext();
        if (uniContext instanceof FragmentActivity) {
            this.fragmentActivity = (FragmentActivity) mUniSDKInstance.getContext();
            // When a permission is missing, getPermissions has already shown the prompt, and the
            // helper is created later in onRequestPermissionsResult instead of here.
            boolean permissions = getPermissions();
            if (permissions) {
                initCameraXUtils();
            }
        } else {
            this.jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, "非页面中调用，错误"));
        }
    }

    /**
     * Captures the current previewView, quality and aspect ratio, so init's assignments must come
     * first; a second call replaces the helper with a new one.
     */
    private void initCameraXUtils() {
        cameraXUtils = new CameraXUtils(this.fragmentActivity, this.previewView, this.quality, this.mAspectRatio, new CameraXUtils.TakeCallBack() {
            @Override
            public void onTimeCnt(int time) {
                Log.e(TAG, "onTimeCnt: " + time);
                jsCallback.invokeAndKeepAlive(buildResult(SuccessCodeVideoIng, time, "success"));
            }

            @Override
            public void onSuccess(int type, File file) {
                Log.e(TAG, "onSuccess type:" + type + ";file:" + file);
                jsCallback.invokeAndKeepAlive(buildResult(type == 1 ? SuccessCodeImageOK : SuccessCodeVideoOk, file.getAbsolutePath(), "success"));
            }

            @Override
            public void onError(String msg) {
                Log.e(TAG, "onError message:" + msg);
                jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, msg));
            }
        });
    }

    @UniJSMethod
    public void switchCamera() {
        if (cameraXUtils != null) {
            cameraXUtils.switchCamera();
        }
    }

    @UniJSMethod
    public void takePhoto(String path, String dir, String fileName) {
        if (cameraXUtils != null) {
            cameraXUtils.takePhoto(path, dir, fileName);
        }
    }

    @UniJSMethod
    public void startVideo(String path, String dir, String fileName) {
        if (cameraXUtils != null) {
            cameraXUtils.startVideo(path, dir, fileName);
        }
    }

    @UniJSMethod
    public void pauseVideo() {
        if (cameraXUtils != null) {
            cameraXUtils.pauseVideo();
        }
    }

    @UniJSMethod
    public void resumeVideo() {
        if (cameraXUtils != null) {
            cameraXUtils.resumeVideo();
        }
    }

    @UniJSMethod
    public void stopVideo() {
        if (cameraXUtils != null) {
            cameraXUtils.stopVideo();
        }
    }

    @UniJSMethod
    public void switchTorch() {
        if (cameraXUtils != null) {
            cameraXUtils.switchTorch();
        }
    }

    @UniJSMethod
    public void switchFlashMode() {
        if (cameraXUtils != null) {
            cameraXUtils.switchFlashMode();
        }
    }

    @UniJSMethod
    public void hasFrontCamera() {
        // Without a helper this reports false, so a false can also mean permissions are not yet
        // granted.
        boolean has = false;
        if (cameraXUtils != null) {
            has = cameraXUtils.hasFrontCamera();
        }
        Log.e(TAG, "hasFrontCamera has: " + has);
        jsCallback.invokeAndKeepAlive(buildResult(SuccessCodeCameraFront, has, "success"));
    }

    @UniJSMethod
    public void hasBackCamera() {
        boolean has = false;
        if (cameraXUtils != null) {
            has = cameraXUtils.hasBackCamera();
        }
        Log.e(TAG, "hasBackCamera has: " + has);
        jsCallback.invokeAndKeepAlive(buildResult(SuccessCodeCameraBack, has, "success"));
    }

    @UniJSMethod
    public void imageRotate(String path, int degree) {
        // Without a helper the input path comes back unchanged with code 205, so the reply alone
        // does not show whether a rotation happened.
        String res = path;
        if (cameraXUtils != null) {
            res = cameraXUtils.rotateImageByDegree(path, degree);
        }
        Log.e(TAG, "rotateImageByDegree res: " + res);
        jsCallback.invokeAndKeepAlive(buildResult(SuccessCodeRotateOk, res, "success"));
    }

    @UniJSMethod
    public void imageMirror(String path, boolean vertical, boolean horizontal) {
        // As with rotation, the input path is returned unchanged when there is no helper.
        String res = path;
        if (cameraXUtils != null) {
            res = cameraXUtils.mirrorImageByPath(path, vertical, horizontal);
        }
        Log.e(TAG, "mirrorImageByPath res: " + res);
        jsCallback.invokeAndKeepAlive(buildResult(SuccessCodeMirrorOk, res, "success"));
    }

    /**
     * Works like the crop component's check but covers four permissions: write storage, read
     * storage, record audio and camera. If any one is missing, it requests all four with code 999
     * and returns false.
     */
    private boolean getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
                }, 999);
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 999) {
            // grantResults follows the request order, so all four entries must be granted; a
            // partial grant, or an empty array from a dismissed dialog, leads to the error reply.
            if (grantResults.length >= 4 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    && (grantResults[2] == PackageManager.PERMISSION_GRANTED) && (grantResults[3] == PackageManager.PERMISSION_GRANTED)
            ) {
                // This is where init's deferred setup finishes: the helper is built only after
                // every permission is granted.
                initCameraXUtils();
            } else {
                jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, "权限不足，请先授权"));
            }
        }
    }


    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

}
