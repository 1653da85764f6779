/*
 * Device stand-in for the tests: Robolectric's camera manager with front camera "1" and back camera
 * "0", both with a flash, plus torch strength levels and torch callbacks through the registration
 * Handler, as a phone has; and a browser that takes http and https links only.
 */
package com.MelvaRen.MelvaRen;

import static org.robolectric.Shadows.shadowOf;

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

    /** The torch's last strength; 0 is plain on's default. */
    static int level;
    private static final Map<CameraManager.TorchCallback, Handler> watchers = new HashMap<>();

    /** Sets the device up; levels 0 leaves out the back camera. */
    static void install(int levels) {
        level = 0;
        watchers.clear();
        camera().addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 1));
        if (levels > 0) {
            camera().addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, levels));
            camera().setTorchMode("0", false);
        }
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, links);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    static Phone camera() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
    }

    private static CameraCharacteristics camera(int facing, int levels) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, levels);
        return c;
    }

    @Implementation @Override
    protected void setTorchMode(String id, boolean on) {
        super.setTorchMode(id, on);
        level = 0;
        watchers.forEach((w, h) -> h.post(() -> w.onTorchModeChanged(id, on)));
    }

    @Implementation
    protected void turnOnTorchWithStrengthLevel(String id, int n) {
        setTorchMode(id, true);
        level = n;
    }

    @Implementation @Override
    protected void registerTorchCallback(CameraManager.TorchCallback w, Handler h) {
        watchers.put(w, h);
    }

    @Implementation @Override
    protected void unregisterTorchCallback(CameraManager.TorchCallback w) {
        watchers.remove(w);
    }
}
