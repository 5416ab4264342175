/*
 * Encodes text as a QR code with ZXing at error correction level M and with the UTF-8 charset
 * hint, then copies the ByteMatrix into a boolean grid indexed row first.
 */
package com.quabevan.app;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.HashMap;
import java.util.Map;

/** QR modules of a text, through ZXing: m[y][x], true = dark. */
final class QrCode {
    private QrCode() {}

    static boolean[][] encode(String text) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            ByteMatrix b = Encoder.encode(text, ErrorCorrectionLevel.M, hints).getMatrix();
            boolean[][] m = new boolean[b.getHeight()][b.getWidth()];
            for (int y = 0; y < m.length; y++)
                for (int x = 0; x < m[y].length; x++) m[y][x] = b.get(x, y) == 1;
            return m;
        } catch (Exception e) {
            // ZXing's checked WriterException and any other failure, such as text too long for a
            // QR code, surface as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
