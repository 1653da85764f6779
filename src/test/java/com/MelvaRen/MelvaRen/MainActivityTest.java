package com.MelvaRen.MelvaRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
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

    /** Calls the bridge object that MainActivity registered as Torch, as the page does. */
    private Object call(String name, Object... args) throws Exception {
        Object torch = page().getJavascriptInterface("Torch");
        for (Method m : torch.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            Object r = m.invoke(torch, args);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return r;
        }
        throw new NoSuchMethodException(name);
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

    @Test public void scansAQrPictureOrSaysWhyNot() throws Exception {
        start();
        call("scan");
        assertTrue(page().getLastEvaluatedJavascript().startsWith(
            "window.scanFailed && scanFailed(\"The QR scanner could not start. It needs Google Play services. ("));
        File png = File.createTempFile("code", ".png");
        BitMatrix code = new QRCodeWriter().encode("hello \"world\"", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
        javax.imageio.ImageIO.write(image, "png", png);
        System.setProperty("scanner.image", png.getPath());
        try {
            call("scan");
        } finally {
            System.clearProperty("scanner.image");
        }
        assertEquals("window.scanned && scanned(\"hello \\\"world\\\"\")", page().getLastEvaluatedJavascript());
    }

    @Test public void backAsksThePageFirst() throws Exception {
        MainActivity a = start();
        a.getOnBackPressedDispatcher().onBackPressed();
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(!a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(a.isFinishing());
    }
}
