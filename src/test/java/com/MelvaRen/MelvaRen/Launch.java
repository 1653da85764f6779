package com.MelvaRen.MelvaRen;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.Window;

import androidx.core.view.WindowCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity on the Phone stand-in with the calls in the file -Dinput names (see README). */
public class Launch extends MainActivityTest {

    @Test public void session() throws Exception {
        MainActivity a = start(5);
        Window w = a.getWindow();
        URL url = new URL(page().getLastLoadedUrl());
        HttpURLConnection get = (HttpURLConnection) url.openConnection();
        System.out.println(url + " " + get.getResponseCode() + " "
            + new String(get.getInputStream().readAllBytes()).replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            String[] word = (line.trim() + " ").split(" ", 2);
            String arg = word[1].trim(), script = page().getLastEvaluatedJavascript();
            int toasts = ShadowToast.shownToastCount();
            Object r = null;
            System.out.println("> " + line);
            try {
                switch (word[0]) {
                    case "hasTorch": case "maxLevel": case "scan": r = call(word[0]); break;
                    case "set": case "keepAwake": case "theme": r = call(word[0], Boolean.parseBoolean(arg)); break;
                    case "level": case "buzz": case "screenBright": r = call(word[0], Integer.parseInt(arg)); break;
                    case "outside":
                        Phone.camera().setTorchMode("0", Boolean.parseBoolean(arg));
                        shadowOf(getMainLooper()).idle();
                        break;
                    case "open": r = open(arg); break;
                    case "back":
                        a.getOnBackPressedDispatcher().onBackPressed();
                        page().getLastEvaluatedJavascriptCallback().onReceiveValue(arg);
                        break;
                    case "quit":
                        quit();
                        System.out.print("torch " + (torch() ? "on" : "off") + ", port ");
                        try {
                            url.openStream();
                            System.out.println("answers");
                        } catch (java.io.IOException e) {
                            System.out.println("refuses");
                        }
                        return;
                    default: throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                System.out.println("usage: hasTorch|maxLevel|scan|quit, set|keepAwake|theme|outside B,"
                    + " level|buzz|screenBright N, open URL, back ANSWER");
                continue;
            }
            var bars = WindowCompat.getInsetsController(w, w.getDecorView());
            System.out.printf("= %s | torch %s level %d | buzz %d ms | brightness %s keep-on %b"
                + " | bars #%06x #%06x light icons %b %b | finishing %b%n", r, torch() ? "on" : "off", Phone.level,
                shadowOf(a.getSystemService(Vibrator.class)).getMilliseconds(), w.getAttributes().screenBrightness,
                shadowOf(w).getFlag(FLAG_KEEP_SCREEN_ON), w.getStatusBarColor() & 0xffffff,
                w.getNavigationBarColor() & 0xffffff, bars.isAppearanceLightStatusBars(),
                bars.isAppearanceLightNavigationBars(), a.isFinishing());
            if (page().getLastEvaluatedJavascript() != script) System.out.println("page: " + page().getLastEvaluatedJavascript());
            var started = shadowOf(a).getNextStartedActivity();
            if (started != null) System.out.println("started: " + started);
            if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
