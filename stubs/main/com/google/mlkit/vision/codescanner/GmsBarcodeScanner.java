// Stand-in for ML Kit's code scanner, which needs Google Play services and a camera. Its camera is
// the picture named by the system property scanner.image, in which ZXing reads a QR code, the one
// format that the stand-in Barcode knows.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GmsBarcodeScanner {

    public Task<Barcode> startScan() {
        TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>();
        String path = System.getProperty("scanner.image");
        try {
            if (path == null) throw new IOException("no camera: set -Dscanner.image to a picture");
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) throw new IOException("cannot read the picture " + path);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
            scan.setResult(new Barcode(new QRCodeReader().decode(bitmap).getText()));
        } catch (ReaderException e) {
            scan.setException(new IOException("no code in the picture " + path));
        } catch (IOException e) {
            scan.setException(e);
        }
        return scan.getTask();
    }
}
