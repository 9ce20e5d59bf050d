/*
 * Exposes a native image-crop view to JavaScript: the page calls init to store one reply callback
 * and check storage permission, then initCrop to load an image file, then confirmCrop or
 * cancelCrop. Every outcome, success or error, goes back through that same callback as a JSON
 * object with code, data and message. invokeAndKeepAlive keeps the callback usable so it can fire
 * many times. confirmCrop writes the cropped bitmap over the file given to initCrop, so the view,
 * callback and path set by the earlier calls are shared state that the later calls depend on.
 */
package com.beltavex.custom.preview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.pqpo.smartcropperlib.view.CropImageView;

public class CustomCrop extends UniComponent<CropImageView> implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = "MyCropImageView";
    /**
     * Assigned only in init, so initCrop and confirmCrop rely on init having run first.
     */
    private CropImageView cropImageView;

    /**
     * Reply codes: 200 after a crop is saved, 201 when the user cancels, 500 for any error.
     */
    private static final int SuccessCodeImageOK = 200;
    private static final int SuccessCodeImageCancel = 201;
    private static final int ErrorCodeCommon = 500;

    /**
     * Callback stored by init; every later reply goes through it, including permission results.
     */
    public JSCallback jsCallback;
    /**
     * Path from the latest initCrop call; confirmCrop overwrites this same file and returns it as
     * data.
     */
    public String filePath;

    public CustomCrop(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected CropImageView initComponentHostView(@NonNull Context context) {
        return new CropImageView(context, null);
    }

    /**
     * Builds the uniform reply; data may be null, as in {code:500, data:null, message:...} for
     * errors.
     */
    private JSONObject buildResult(int code, Object data, String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("data", data);
        jsonObject.put("message", msg);
        return jsonObject;
    }

    @UniJSMethod
    public void init(JSCallback jsCallback) {
        Log.e(TAG, "init==" + jsCallback);
        this.cropImageView = getHostView();
        this.jsCallback = jsCallback;
        Context uniContext = mUniSDKInstance.getContext();
        // A permission request needs an Activity, so the call is refused when the instance context
        // isn't a FragmentActivity.
        if (uniContext instanceof FragmentActivity) {
            boolean permissions = getPermissions();
            // False means a system prompt was just shown; the error is reported now, and the
            // user's answer arrives later in onRequestPermissionsResult.
            if (!permissions) {
                Log.e(TAG, "init:not permissions");
                this.jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, "文件权限不足"));
            }
        } else {
            Log.e(TAG, "init:not in page");
            this.jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, "非页面中调用，错误"));
        }
    }

    @UniJSMethod
    public void initCrop(String path) {
        Log.e(TAG, "initCrop:" + path);
        this.filePath = path;
        File fileInfo = new File(path);
        // A missing file is reported, and the view keeps whatever image it already had.
        if (!fileInfo.exists()) {
            Log.e(TAG, "initCrop file not exists" + path);
            jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, "文件不存在"));
            return;
        }
        Log.e(TAG, "initCrop rotateImage:" + fileInfo.getPath());
        // Decodes the whole image at full size; the resulting bitmap is handed to the view as it
        // is.
        Bitmap bm = BitmapFactory.decodeFile(fileInfo.getPath());
        cropImageView.setImageToCrop(bm);
    }

    @UniJSMethod
    public void confirmCrop() {
        // crop() yields the region inside the current selection; a null result is reported as a
        // save error.
        Bitmap bitmap = cropImageView.crop();
        Log.e(TAG, "confirmCrop bm:" + bitmap);
        if (bitmap == null) {
            jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, "图片保存错误"));
            return;
        }

        BufferedOutputStream bos = null;
        try {
            // FileOutputStream truncates the existing file, so the cropped image replaces the
            // original in place.
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            // Always encoded as JPEG at quality 100, whatever format the source file had.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "confirmCrop IOException:" + e.getMessage());
            jsCallback.invokeAndKeepAlive(buildResult(ErrorCodeCommon, null, "图片保存错误"));
            return;
        }


        Log.e(TAG, "confirmCrop filePath:" + filePath);
        jsCallback.invokeAndKeepAlive(buildResult(SuccessCodeImageOK, filePath, "success"));
    }

    @UniJSMethod
    public void cancelCrop() {
        Log.e(TAG, "cancelCrop filePath:" + filePath);
        // Cancel only reports code 201 with the unchanged path; the file is left as it is.
        jsCallback.invokeAndKeepAlive(buildResult(SuccessCodeImageCancel, filePath, "success"));
    }

    /**
     * Returns true when both storage permissions are already held, or when the OS is below Android
     * M. Otherwise it starts a runtime request with code 999 and returns false at once, before the
     * user answers.
     */
    private boolean getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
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
        // Only answers to this component's request code 999 are handled.
        if (requestCode == 999) {
            // Results follow the order of the requested array, so index 0 is write and index 1 is
            // read, and both must be granted; on success it only logs, because init has already
            // returned.
            if (grantResults.length >= 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                Log.e(TAG, "已有全部权限===");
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
