/*
 * Stand-in for the uni-app host (the runtime that loads this plugin in an app), run under Robolectric:
 * it builds a FragmentActivity as the page, creates each component that package.json registers with
 * its host view, calls their @UniJSMethod methods from a calls file, prints each JSCallback answer as
 * "<component>.<method> -> <json>" and answers permission requests as the user would.
 * Run: mvn -q test -Dtest=UniAppHost -Duniapp.calls=FILE [-Duniapp.permissions=deny]
 * A calls file has one call a line, "<component> <method> <arguments...>"; "wait N" lets N seconds pass.
 */
package uniapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    public FragmentActivity activity;
    public final Map<String, UniComponent<?>> components = new LinkedHashMap<>();
    /** Every answer given through a JSCallback, in order. */
    public final List<JSONObject> answers = new ArrayList<>();
    public boolean denyPermissions = "deny".equals(System.getProperty("uniapp.permissions"));
    private PermissionsRequest answeredRequest;

    @Test
    public void run() throws Exception {
        start(true);
        for (String line : Files.readAllLines(new File(System.getProperty("uniapp.calls")).toPath())) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) call(line);
        }
    }

    /** Opens the page on a device with a back camera (and a front one) and creates the components that package.json registers. */
    public UniAppHost start(boolean withFrontCamera) throws Exception {
        settle(ProcessCameraProvider.shutdown(), 5000);
        CameraDevices.register(RuntimeEnvironment.getApplication(), withFrontCamera);
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(new File("package.json").toPath()), "UTF-8"))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        for (Object o : android.getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) o;
            if (!"component".equals(plugin.getString("type"))) continue;
            UniComponent<?> component = (UniComponent<?>) Class.forName(plugin.getString("class"))
                    .getConstructors()[0].newInstance(new UniSDKInstance(activity), null, new AbsComponentData());
            page.addView(component.getHostView(), new FrameLayout.LayoutParams(640, 480));
            components.put(plugin.getString("name"), component);
        }
        return this;
    }

    /** One line of a calls file: "<component> <method> <arguments...>" or "wait N". */
    public void call(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("wait")) {
            settle(null, (long) (Double.parseDouble(words[1]) * 1000));
            return;
        }
        UniComponent<?> component = components.get(words[0]);
        Method method = Arrays.stream(component.getClass().getMethods())
                .filter(m -> m.getName().equals(words[1]) && m.isAnnotationPresent(UniJSMethod.class))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no @UniJSMethod " + words[1]));
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0, w = 2; i < types.length; i++) {
            String word = w < words.length && types[i] != JSCallback.class ? words[w++] : null;
            if (types[i] == JSCallback.class) args[i] = callback(words[0] + "." + words[1]);
            else if (types[i] == int.class) args[i] = word == null ? 0 : Integer.parseInt(word);
            else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(word);
            else args[i] = word;
        }
        method.invoke(component, args);
        settle(null, 500);
        answerPermissions((ActivityCompat.OnRequestPermissionsResultCallback) component);
    }

    public JSONObject lastAnswer() {
        return answers.get(answers.size() - 1);
    }

    /** The JSCallback the page hands to a method: prints each answer as "<name> -> <json>". */
    public JSCallback callback(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                answer(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answer(data);
            }

            private void answer(Object data) {
                answers.add((JSONObject) JSON.toJSON(data));
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }
        };
    }

    /** Answers a pending permission request as the user would, and hands the result to the component. */
    private void answerPermissions(ActivityCompat.OnRequestPermissionsResultCallback component) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) return;
        answeredRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, denyPermissions ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
        if (!denyPermissions) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        component.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle(null, 1000);
    }

    /** Lets the main looper and CameraX's background work run until done is done, or for millis. */
    public void settle(Future<?> done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && (done == null || !done.isDone())) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
