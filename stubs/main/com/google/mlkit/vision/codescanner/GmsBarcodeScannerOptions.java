// Stand-in for ML Kit's GmsBarcodeScannerOptions: the formats that the stand-in scanner looks for.
package com.google.mlkit.vision.codescanner;

import java.util.stream.IntStream;

public class GmsBarcodeScannerOptions {

    final int[] formats;

    private GmsBarcodeScannerOptions(int[] formats) { this.formats = formats; }

    public static class Builder {
        private int[] formats = {};

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = IntStream.concat(IntStream.of(format), IntStream.of(moreFormats)).toArray();
            return this;
        }

        // There is no camera to zoom here.
        public Builder enableAutoZoom() { return this; }

        public GmsBarcodeScannerOptions build() { return new GmsBarcodeScannerOptions(formats); }
    }
}
