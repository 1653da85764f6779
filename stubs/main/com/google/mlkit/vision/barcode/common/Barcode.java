// Stand-in for ML Kit's Barcode: the text that the stand-in scanner decoded.
package com.google.mlkit.vision.barcode.common;

public class Barcode {

    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) { this.rawValue = rawValue; }

    public String getRawValue() { return rawValue; }
}
