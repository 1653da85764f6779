package com.MelvaRen.MelvaRen;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.class)
public class MainActivityTest {

    ActivityController<MainActivity> app;

    /** Starts the app on a Phone whose back torch has that many levels (0: no back camera). */
    MainActivity start(int levels) {
        Phone.install(levels);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    ShadowWebView page() {
        return shadowOf((WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Calls the bridge as the page does. */
    Object call(String name, Object... args) throws Exception {
        Object torch = page().getJavascriptInterface("Torch");
        for (Method m : torch.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            Object r = m.invoke(torch, args);
            shadowOf(getMainLooper()).idle();
            return r;
        }
        throw new NoSuchMethodException(name);
    }

    boolean open(String url) {
        return page().getWebViewClient().shouldOverrideUrlLoading(null, (WebResourceRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, a) -> Uri.parse(url)));
    }

    boolean torch() {
        return Phone.camera().getTorchMode("0");
    }

    void quit() {
        app.get().finish();
        app.pause().stop().destroy();
        app = null;
    }

    @After public void tearDown() {
        if (app != null) quit();
    }

    @Test public void startsFromItsManifestAndServesThePageUntilDestroyed() throws Exception {
        MainActivity a = start(5);
        assertEquals("MelvaRen", a.getPackageManager().getApplicationLabel(a.getApplicationInfo()).toString());
        assertEquals(R.style.Theme_MelvaRen, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource());
        URL url = new URL(page().getLastLoadedUrl());
        assertTrue(url.toString().matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(new String(url.openStream().readAllBytes()).contains("Torch.scan()"));
        call("set", true);
        quit();
        assertFalse(torch());
        assertThrows(ConnectException.class, () -> url.openStream());
    }

    @Test public void switchesTheBackTorchAndHearsOtherApps() throws Exception {
        start(5);
        assertEquals(true, call("set", true));
        assertTrue(torch());
        call("set", false);
        assertFalse(torch() || page().getLastEvaluatedJavascript() != null);
        Phone.camera().setTorchMode("0", true);
        shadowOf(getMainLooper()).idle();
        assertEquals("window.torchChanged && torchChanged(true)", page().getLastEvaluatedJavascript());
    }

    @Test public void keepsTheTorchLevelInRange() throws Exception {
        start(5);
        call("level", 3);
        assertEquals(3, Phone.level);
        call("level", 9);
        assertEquals(5, Phone.level);
    }

    @Test public void turnsAOneLevelTorchPlainOn() throws Exception {
        start(1);
        call("level", 3);
        assertTrue(torch() && Phone.level == 0);
    }

    @Test public void hasNoTorchWithoutABackFlash() throws Exception {
        start(0);
        assertFalse((boolean) call("hasTorch") || (boolean) call("set", true));
    }

    @Test public void buzzesAtLeastOneMillisecond() throws Exception {
        Vibrator v = start(5).getSystemService(Vibrator.class);
        call("buzz", 200);
        assertEquals(200, shadowOf(v).getMilliseconds());
        call("buzz", 0);
        assertEquals(1, shadowOf(v).getMilliseconds());
    }

    @Test public void brightensAndKeepsTheScreenAwake() throws Exception {
        Window w = start(5).getWindow();
        call("screenBright", 1);
        assertTrue(w.getAttributes().screenBrightness == 1 && shadowOf(w).getFlag(FLAG_KEEP_SCREEN_ON));
        call("screenBright", 0);
        assertTrue(w.getAttributes().screenBrightness < 0 && !shadowOf(w).getFlag(FLAG_KEEP_SCREEN_ON));
        call("keepAwake", true);
        assertTrue(shadowOf(w).getFlag(FLAG_KEEP_SCREEN_ON));
        call("keepAwake", false);
        assertFalse(shadowOf(w).getFlag(FLAG_KEEP_SCREEN_ON));
    }

    @Test public void paintsTheBarsLikeThePage() throws Exception {
        Window w = start(5).getWindow();
        var bars = WindowCompat.getInsetsController(w, w.getDecorView());
        for (boolean light : new boolean[] {true, false}) {
            call("theme", light);
            int colour = Color.parseColor(light ? "#f4f1ea" : "#0b0d14");
            assertTrue(colour == w.getStatusBarColor() && colour == w.getNavigationBarColor());
            assertEquals(light, bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        }
    }

    @Test public void scansAQrPictureOrSaysWhyNot() throws Exception {
        start(5);
        call("scan");
        assertTrue(page().getLastEvaluatedJavascript().startsWith("window.scanFailed && scanFailed(\"The QR scanner could not start."));
        File png = File.createTempFile("code", ".png");
        MatrixToImageWriter.writeToPath(
            new QRCodeWriter().encode("hello \"world\"", BarcodeFormat.QR_CODE, 99, 99), "png", png.toPath());
        System.setProperty("scanner.image", png.getPath());
        call("set", true);
        try {
            call("scan");
        } finally {
            System.clearProperty("scanner.image");
        }
        assertEquals("window.scanned && scanned(\"hello \\\"world\\\"\")", page().getLastEvaluatedJavascript());
        assertFalse(torch());
    }

    @Test public void keepsOwnLinksAndHandsOthersOut() throws Exception {
        MainActivity a = start(5);
        assertFalse(open("http://127.0.0.1:1/x"));
        assertTrue(open("https://example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        open("mailto:a@b.c");
        assertEquals("Nothing here can open that.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backAsksThePageFirst() throws Exception {
        MainActivity a = start(5);
        a.getOnBackPressedDispatcher().onBackPressed();
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(a.isFinishing());
        a.getOnBackPressedDispatcher().onBackPressed();
        page().getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(a.isFinishing());
    }
}
