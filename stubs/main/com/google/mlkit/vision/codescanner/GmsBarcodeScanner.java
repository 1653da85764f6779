// Stand-in for ML Kit's code scanner, which needs Google Play services and a camera. Its camera is
// the picture named by the system property scanner.image, decoded with ZXing.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

public class GmsBarcodeScanner {

    private final List<BarcodeFormat> formats;

    GmsBarcodeScanner(int[] formats) {
        this.formats = IntStream.of(formats).filter(f -> f == Barcode.FORMAT_QR_CODE)
            .mapToObj(f -> BarcodeFormat.QR_CODE).toList();
    }

    public Task<Barcode> startScan() {
        TaskCompletionSource<Barcode> scan = new TaskCompletionSource<>();
        String path = System.getProperty("scanner.image");
        try {
            if (path == null) throw new IOException("no camera: set -Dscanner.image to a picture");
            BufferedImage image;
            try {
                image = ImageIO.read(new File(path));
            } catch (IOException e) {
                image = null;
            }
            if (image == null) throw new IOException("cannot read the picture " + path);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
            String text = new MultiFormatReader()
                .decode(bitmap, Map.of(DecodeHintType.POSSIBLE_FORMATS, formats)).getText();
            scan.setResult(new Barcode(text));
        } catch (ReaderException e) {
            scan.setException(new IOException("no code in the picture " + path));
        } catch (IOException e) {
            scan.setException(e);
        }
        return scan.getTask();
    }
}
