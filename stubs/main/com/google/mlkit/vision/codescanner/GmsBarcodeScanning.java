// Stand-in for ML Kit's GmsBarcodeScanning: hands out the stand-in scanner.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {
    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner();
    }
}
