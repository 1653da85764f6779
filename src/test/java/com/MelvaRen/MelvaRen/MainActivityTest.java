/*
 * Drives MainActivity under Robolectric with the Phone shadow standing in for the camera manager.
 * start installs a device and opens the activity, whose WebView's last loaded URL serves as the
 * page address. run turns one text command into one of these: a call on the page's Torch
 * JavaScript interface, a torch switch from outside, a link tap, a back press or a shutdown. It
 * then idles the main looper and reports torch, vibration, window and page state in one line, plus
 * extra lines for new scripts, started activities and toasts. check pairs commands with regexes on
 * those reports, and tearDown quits any session still open.
 */
package com.MelvaRen.MelvaRen;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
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
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.regex.Pattern;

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

    /**
     * Null means no session is running; quit sets it, and tearDown and Launch test for it.
     */
    ActivityController<MainActivity> app;
    URL url;

    /** Starts the app on a Phone whose back torch has that many levels (0: no back camera). */
    MainActivity start(int levels) throws Exception {
        Phone.install(levels);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        url = new URL(page().getLastLoadedUrl());
        return app.get();
    }

    ShadowWebView page() {
        // The page is taken to be the first child of the activity's content view.
        return shadowOf((WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0));
    }

    /** Does a line of README's session and tells what came of it. */
    String run(String line) throws Exception {
        // The appended space makes word[1] exist for one-word lines: "scan" splits into "scan" and
        // "". The limit of 2 keeps an argument with spaces whole.
        String[] word = (line.trim() + " ").split(" ", 2);
        // The script is kept so that the report shows page output only when a different script
        // object was evaluated during this step; the check at the end compares by reference.
        String arg = word[1].trim(), script = page().getLastEvaluatedJavascript();
        MainActivity a = app.get();
        // Counting first lets the report show only toasts raised by this step.
        int toasts = ShadowToast.shownToastCount();
        Object r = null;
        switch (word[0]) {
            case "hasTorch": case "maxLevel": case "scan": r = call(word[0]); break;
            // parseBoolean gives false for anything but "true" in any case. parseInt throws
            // NumberFormatException, a subclass of IllegalArgumentException, so Launch prints its
            // usage hint both for a bad number and for an unknown command.
            case "set": case "keepAwake": case "theme": r = call(word[0], Boolean.parseBoolean(arg)); break;
            case "level": case "buzz": case "screenBright": r = call(word[0], Integer.parseInt(arg)); break;
            // This switches torch "0" on the camera manager directly, as another app would, so the
            // activity learns of it only through its torch callback.
            case "outside": Phone.camera().setTorchMode("0", Boolean.parseBoolean(arg)); break;
            case "open":
                // Every method of the proxy returns the parsed Uri, and the WebView argument is
                // null; the boolean result is whether the client kept the page from loading the
                // link.
                r = page().getWebViewClient().shouldOverrideUrlLoading(null, (WebResourceRequest) Proxy.newProxyInstance(
                    getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (p, m, x) -> Uri.parse(arg)));
                break;
            case "back":
                a.getOnBackPressedDispatcher().onBackPressed();
                // The argument stands for the page's answer to the script evaluated last:
                // backAsksThePageFirst expects "true" to keep the activity and "null" to let it
                // finish.
                page().getLastEvaluatedJavascriptCallback().onReceiveValue(arg);
                break;
            case "quit":
                a.finish();
                // This walks the destroyed lifecycle, then probes the old URL: a successful open
                // reports "answers", an IOException reports "refuses". The step returns early
                // because there is no activity left to report on.
                app.pause().stop().destroy();
                app = null;
                String port = "answers";
                try (var in = url.openStream()) {
                } catch (IOException e) {
                    port = "refuses";
                }
                return "torch " + Phone.torch() + ", port " + port;
            default: throw new IllegalArgumentException(line);
        }
        // Idling runs work posted to the main thread, such as the torch callbacks Phone posts,
        // before any state is read.
        shadowOf(Looper.getMainLooper()).idle();
        Window w = a.getWindow();
        var bars = WindowCompat.getInsetsController(w, w.getDecorView());
        // The colors are masked to their low 24 bits, dropping alpha, so #f4f1ea matches whatever
        // alpha the window has; a brightness of -1.0 is Android's no-override value.
        String out = String.format("= %s | torch %s %d | buzz %d ms | bright %s awake %b | bars #%06x #%06x light %b %b"
            + " | finishing %b", r, Phone.torch(), Phone.level, shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds(),
            w.getAttributes().screenBrightness, shadowOf(w).getFlag(FLAG_KEEP_SCREEN_ON), w.getStatusBarColor() & 0xffffff,
            w.getNavigationBarColor() & 0xffffff, bars.isAppearanceLightStatusBars(),
            bars.isAppearanceLightNavigationBars(), a.isFinishing());
        if (page().getLastEvaluatedJavascript() != script) out += "\npage: " + page().getLastEvaluatedJavascript();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // reported once.
        var started = shadowOf(a).getNextStartedActivity();
        if (started != null) out += "\nstarted: " + started;
        if (ShadowToast.shownToastCount() > toasts) out += "\ntoast: " + ShadowToast.getTextOfLatestToast();
        return out;
    }

    /**
     * The method is matched by name alone, and the first match in getMethods order wins.
     * setAccessible allows the invocation even when the interface object's class is not public.
     */
    private Object call(String name, Object... args) throws Exception {
        Object torch = page().getJavascriptInterface("Torch");
        for (Method m : torch.getClass().getMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(torch, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Runs each line and finds the pattern after it in the outcome. */
    void check(String... steps) throws Exception {
        // The steps alternate a command and a regex. find accepts a match anywhere, but without
        // MULTILINE ^ and $ anchor to the whole report, and [^\n]* keeps a match on its first
        // line.
        for (int i = 0; i < steps.length; i += 2) {
            String out = run(steps[i]);
            assertTrue(out, Pattern.compile(steps[i + 1]).matcher(out).find());
        }
    }

    @After public void tearDown() throws Exception {
        // This ends a session the test left open, so the activity is destroyed even after a failed
        // assertion.
        if (app != null) run("quit");
    }

    @Test public void servesThePageUntilDestroyed() throws Exception {
        MainActivity a = start(5);
        assertEquals("MelvaRen", a.getPackageManager().getApplicationLabel(a.getApplicationInfo()).toString());
        assertTrue(url.toString().matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertTrue(new String(url.openStream().readAllBytes()).contains("Torch.scan()"));
        check("set true", "torch on", "quit", "torch off, port refuses");
    }

    @Test public void switchesTheTorchAndHearsOtherApps() throws Exception {
        start(5);
        check("set true", "^= true . torch on 0 [^\n]*$", "set false", "^= true . torch off 0 [^\n]*$",
            "outside true", "\npage: window.torchChanged && torchChanged\\(true\\)$", "level 3", "torch on 3", "level 9", "torch on 5");
    }

    @Test public void turnsAOneLevelTorchPlainOn() throws Exception {
        start(1);
        // With a single strength level, a level request turns the torch plainly on, and the
        // recorded level stays 0.
        check("level 3", "torch on 0");
    }

    @Test public void hasNoTorchWithoutABackFlash() throws Exception {
        start(0);
        // With zero levels, Phone makes camera "0" face front, so no back flash exists.
        check("hasTorch", "^= false", "set true", "^= false");
    }

    @Test public void buzzesAtLeastOneMillisecond() throws Exception {
        start(5);
        // A duration of 0 is reported as 1 ms, the shortest buzz.
        check("buzz 200", "buzz 200 ms", "buzz 0", "buzz 1 ms");
    }

    @Test public void brightensAndKeepsTheScreenAwake() throws Exception {
        start(5);
        // A brightness of 0 restores the default and also clears keep-awake.
        check("screenBright 1", "bright 1.0 awake true", "screenBright 0", "bright -1.0 awake false",
            "keepAwake true", "awake true", "keepAwake false", "awake false");
    }

    @Test public void paintsTheBarsLikeThePage() throws Exception {
        start(5);
        check("theme true", "bars #f4f1ea #f4f1ea light true true", "theme false", "bars #0b0d14 #0b0d14 light false false");
    }

    @Test public void scansAQrPictureOrSaysWhyNot() throws Exception {
        start(5);
        check("scan", "scanFailed\\(\"The QR scanner could not start");
        File png = File.createTempFile("code", ".png");
        MatrixToImageWriter.writeToPath(
            new QRCodeWriter().encode("hello \"world\"", BarcodeFormat.QR_CODE, 99, 99), "png", png.toPath());
        System.setProperty("scanner.image", png.getPath());
        try {
            check("set true", "torch on", "scan", "torch off .*\npage: .*scanned\\(\"hello \\\\\"world\\\\\"\"\\)$");
        } finally {
            System.clearProperty("scanner.image");
        }
    }

    @Test public void keepsOwnLinksAndHandsOthersOut() throws Exception {
        start(5);
        // A link to the local host gives false, so the WebView loads it itself. The https link
        // becomes a VIEW intent for Phone's browser, and mailto has no handler, so it raises a
        // toast.
        check("open http://127.0.0.1:1/x", "^= false [^\n]*$", "open https://example.org/",
            "\nstarted: Intent \\{ act=android.intent.action.VIEW", "open mailto:a@b.c", "\ntoast: Nothing here can open that.$");
    }

    @Test public void backAsksThePageFirst() throws Exception {
        start(5);
        check("back true", "finishing false", "back null", "finishing true");
    }
}
