/*
 * Hosts a page served by an embedded Python module inside a WebView and lets that page drive the
 * rear camera's torch, vibration, screen brightness, keep-awake flag, bar colours and a QR scanner
 * through a JavaScript bridge. onCreate finds a back-facing camera with a flash first, then builds
 * the WebView, starts Python and loads the URL that the module's start call returns. Bridge calls
 * arrive on a WebView background thread, so window changes are posted to the main handler. Results
 * and torch changes go back to the page by calling global functions, but only if the page defines
 * them. torchOn is shared by the bridge, the torch callback and setTorch.
 */
package com.MelvaRen.MelvaRen;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private CameraManager cameras;
    private WebView view;
    private PyObject server;
    private String torchId;
    /**
     * Stays 1 unless the device reports more than one strength level; 1 means only on or off, so
     * level requests fall back to plain on.
     */
    private int maxLevel = 1;
    /**
     * Volatile because setTorch writes it from the bridge thread while the torch callback reads
     * and writes it on the main thread.
     */
    private volatile boolean torchOn = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    private final CameraManager.TorchCallback watcher = new CameraManager.TorchCallback() {
        @Override public void onTorchModeChanged(String cameraId, boolean on) {
            // Skips other cameras and any state torchOn already holds, so a change this app has
            // already recorded is not reported to the page again.
            if (!cameraId.equals(torchId) || on == torchOn) return;
            torchOn = on;
            if (view != null) {
                // The window.torchChanged guard turns the call into a no-op when the page has not
                // defined that function.
                view.evaluateJavascript(
                    "window.torchChanged && torchChanged(" + on + ")", null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.parseColor("#0b0d14"));
        getWindow().setNavigationBarColor(Color.parseColor("#0b0d14"));

        // Runs before the bridge is added, so hasTorch and maxLevel give settled answers from the
        // page's first call.
        findTorch();

        view = new WebView(this);
        view.setBackgroundColor(Color.parseColor("#0b0d14"));
        setContentView(view);

        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        view.setLongClickable(false);
        // Consuming every long click suppresses the WebView's text-selection and context menu.
        view.setOnLongClickListener(v -> true);
        view.addJavascriptInterface(new Torch(), "Torch");

        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri uri = req.getUrl();
                // Keep our own pages (the local server) in the app.
                if ("127.0.0.1".equals(uri.getHost())) return false;
                // Any other link is handed to an outside app instead of
                // navigating inside the app.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this,
                        "Nothing here can open that.", Toast.LENGTH_SHORT).show();
                }
                // Returning true blocks in-app navigation even when no outside app could take the
                // link.
                return true;
            }
        });

        // The guard keeps Python from being started a second time when the activity is recreated
        // in the same process.
        if (!Python.isStarted()) Python.start(new AndroidPlatform(this));
        server = Python.getInstance().getModule("server");
        view.loadUrl(server.callAttr("start").toString());

        // Back is offered to the page first; the app closes unless the page
        // reports that it handled it.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                view.evaluateJavascript("window.wentBack && wentBack()", r -> {
                    // evaluateJavascript reports the result as JSON text, so only a literal true
                    // keeps the app open; an undefined wentBack yields "null" and the activity
                    // finishes.
                    if (!"true".equals(r)) finish();
                });
            }
        });
    }

    // Methods the page can call through the Torch object.
    private class Torch {
        @JavascriptInterface public boolean hasTorch() { return torchId != null; }
        @JavascriptInterface public int maxLevel() { return maxLevel; }

        @JavascriptInterface public boolean set(boolean on) { return setTorch(on, 0); }
        /**
         * Always switches the torch on; n is clamped to the device's range inside setTorch.
         */
        @JavascriptInterface public boolean level(int n) { return setTorch(true, n); }

        @JavascriptInterface public void buzz(int ms) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Math.max keeps the duration at least 1 ms, because createOneShot rejects zero or
            // negative durations.
            v.vibrate(VibrationEffect.createOneShot(
                Math.max(1, ms), VibrationEffect.DEFAULT_AMPLITUDE));
        }

        @JavascriptInterface public void screenBright(int on) {
            main.post(() -> {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Only exactly 1 means on; any other value restores the system brightness and also
                // clears the keep-screen-on flag that keepAwake may have set.
                lp.screenBrightness = on == 1
                    ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                    : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getWindow().setAttributes(lp);
                if (on == 1)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @JavascriptInterface public void keepAwake(boolean on) {
            main.post(() -> {
                if (on)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        @JavascriptInterface public void scan() { main.post(() -> scanQr()); }

        // Keep the status bar and navigation bar the same colour as the page, and
        // flip their icons so they stay readable against it.
        @JavascriptInterface public void theme(boolean light) {
            main.post(() -> applyBars(light));
        }
    }

    private void findTorch() {
        cameras = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Takes the first camera in list order that has a flash and faces back; front flashes
            // are never chosen.
            for (String id : cameras.getCameraIdList()) {
                CameraCharacteristics c = cameras.getCameraCharacteristics(id);
                Boolean flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (Boolean.TRUE.equals(flash) && facing != null
                        && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    torchId = id;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Integer levels = c.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL);
                        // Example: a device reporting 5 gives maxLevel 5, while one reporting 1
                        // leaves maxLevel at 1.
                        if (levels != null && levels > 1) maxLevel = levels;
                    }
                    break;
                }
            }
            // Callbacks are delivered through the main handler, so watcher always runs on the main
            // thread.
            if (torchId != null) cameras.registerTorchCallback(watcher, main);
        } catch (CameraAccessException | RuntimeException e) {
            // On any failure the app behaves as if there is no torch: hasTorch returns false and
            // setTorch refuses.
            torchId = null;
        }
    }

    // level of 0 switches the torch at its default strength; a positive level sets that stage.
    private boolean setTorch(boolean on, int level) {
        if (torchId == null) return false;
        try {
            // Example: with maxLevel 5, level 9 is clamped to 5 and level 3 stays 3; level 0, an
            // off request, or an older Android falls through to setTorchMode.
            if (on && level > 0 && maxLevel > 1
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cameras.turnOnTorchWithStrengthLevel(torchId, Math.max(1, Math.min(level, maxLevel)));
            } else {
                cameras.setTorchMode(torchId, on);
            }
            // State is recorded only after the camera call succeeds; on failure torchOn is left
            // unchanged and false is returned.
            torchOn = on;
            return true;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    // Paint the status and navigation bars to match the page, and set whether their
    // icons are drawn dark (for a light bar) or light (for a dark one).
    private void applyBars(boolean light) {
        // The dark colour matches the one onCreate sets, so a theme(false) call restores the
        // starting look.
        int colour = Color.parseColor(light ? "#f4f1ea" : "#0b0d14");
        getWindow().setStatusBarColor(colour);
        getWindow().setNavigationBarColor(colour);
        if (view != null) view.setBackgroundColor(colour);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        c.setAppearanceLightStatusBars(light);
        c.setAppearanceLightNavigationBars(light);
    }

    private void scanQr() {
        // The torch is switched off and recorded as off before the scanner opens.
        setTorch(false, 0);
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build();
        GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
        scanner.startScan()
            .addOnSuccessListener(code -> sendToPage("scanned", code.getRawValue()))
            .addOnCanceledListener(() -> { })
            .addOnFailureListener(e -> sendToPage("scanFailed",
                "The QR scanner could not start. It needs Google Play services. ("
                + e.getMessage() + ")"));
    }

    private void sendToPage(String name, String value) {
        // JSONObject.quote turns the value into a quoted, escaped string literal, so a raw value
        // a"b is sent as "a\"b"; null is sent as an empty string.
        String arg = JSONObject.quote(value == null ? "" : value);
        // name is placed into the script unescaped, so it must be a plain identifier such as
        // scanned or scanFailed.
        view.evaluateJavascript("window." + name + " && " + name + "(" + arg + ")", null);
    }

    @Override
    protected void onDestroy() {
        if (torchId != null) {
            try { cameras.unregisterTorchCallback(watcher); } catch (RuntimeException ignored) { }
            // The torch is left as it is when the activity is only being recreated, and is
            // switched off only when it is finishing.
            if (isFinishing()) setTorch(false, 0);
        }
        if (server != null) {
            // Errors from stopping the module are ignored, so super.onDestroy still runs.
            try { server.callAttr("stop"); } catch (Exception ignored) { }
        }
        super.onDestroy();
    }
}
