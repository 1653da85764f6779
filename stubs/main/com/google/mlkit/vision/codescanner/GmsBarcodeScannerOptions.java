// Stand-in for ML Kit's GmsBarcodeScannerOptions: the stand-in scanner reads QR codes alone.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

    public static class Builder {
        public Builder setBarcodeFormats(int format, int... moreFormats) { return this; }

        public Builder enableAutoZoom() { return this; }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(); }
    }
}
