package com.MelvaRen.MelvaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.ConnectException;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> app;

    private MainActivity start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    private ShadowWebView page() {
        return shadowOf((WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0));
    }

    private void quit() {
        app.get().finish();
        app.pause().stop().destroy();
        app = null;
    }

    @After public void tearDown() {
        if (app != null) quit();
    }

    @Test public void buildsWithTheLinkedManifestAndResources() throws Exception {
        MainActivity a = start();
        assertEquals("MelvaRen", a.getPackageManager()
            .getApplicationLabel(a.getApplicationInfo()).toString());
        assertEquals(R.style.Theme_MelvaRen, a.getPackageManager()
            .getActivityInfo(a.getComponentName(), 0).getThemeResource());
    }

    @Test public void servesThePageUntilDestroyed() throws Exception {
        start();
        URL url = new URL(page().getLastLoadedUrl());
        assertTrue(url.toString().matches("http://127\\.0\\.0\\.1:\\d+/"));
        String html = new String(url.openStream().readAllBytes());
        assertTrue(html.contains("Torch.scan()") && html.contains("function wentBack"));
        quit();
        assertThrows(ConnectException.class, () -> url.openStream());
    }
}
