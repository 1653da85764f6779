// Device stand-in for the tests: Robolectric's camera manager with a flash on front camera "1" and
// back camera "0", plus torch levels and callbacks through their Handler; a browser for http(s).
package com.MelvaRen.MelvaRen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@Implements(CameraManager.class)
public class Phone extends ShadowCameraManager {

    /** The torch's strength; 0: plain on. */
    static int level;
    private static final Map<CameraManager.TorchCallback, Handler> watchers = new HashMap<>();

    /** With levels 0 camera "0" faces front too. */
    static void install(int levels) {
        level = 0;
        watchers.clear();
        add("1", CameraCharacteristics.LENS_FACING_FRONT, 1);
        add("0", levels > 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT, levels);
        camera().setTorchMode("0", false);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        shadowOf(app).checkActivities(true);
    }

    static Phone camera() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
    }

    static String torch() {
        return camera().getTorchMode("0") ? "on" : "off";
    }

    private static void add(String id, int facing, int levels) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, levels);
        camera().addCamera(id, c);
    }

    @Implementation @Override
    protected void setTorchMode(String id, boolean on) {
        super.setTorchMode(id, on);
        level = 0;
        watchers.forEach((w, h) -> h.post(() -> w.onTorchModeChanged(id, on)));
    }

    @Implementation
    protected void turnOnTorchWithStrengthLevel(String id, int n) {
        // No range check is made here, unlike Android, which throws IllegalArgumentException for a
        // level below 1 or above the camera's maximum.
        setTorchMode(id, true);
        level = n;
    }

    @Implementation @Override
    protected void registerTorchCallback(CameraManager.TorchCallback w, Handler h) {
        // Android calls a newly registered callback at once with the current torch states; this
        // stub only stores it, and stores a null Handler as given, where Android would fall back
        // to the current thread's looper.
        watchers.put(w, h);
    }

    @Implementation @Override
    protected void unregisterTorchCallback(CameraManager.TorchCallback w) {
        watchers.remove(w);
    }
}
