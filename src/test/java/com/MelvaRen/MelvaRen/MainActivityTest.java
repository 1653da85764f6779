package com.MelvaRen.MelvaRen;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> app;

    private MainActivity start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    @After public void stop() {
        if (app != null) app.pause().stop().destroy();
    }

    @Test public void buildsWithTheLinkedManifestAndResources() throws Exception {
        MainActivity a = start();
        assertEquals("MelvaRen", a.getPackageManager()
            .getApplicationLabel(a.getApplicationInfo()).toString());
        assertEquals(R.style.Theme_MelvaRen, a.getPackageManager()
            .getActivityInfo(a.getComponentName(), 0).getThemeResource());
    }
}
