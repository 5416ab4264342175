package com.quabevan.app;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

public class QrCodeTest {
    /** The matrix, drawn as TvLoginActivity draws it (m[y][x], true = dark), reads back as the text. */
    @Test public void matrixDecodesBackToTheText() throws Exception {
        String text = "http://127.0.0.1:8080/pages/tv-link.php?code=K7Q2PX";
        boolean[][] m = QrCode.encode(text);
        // The dark module stands beside the bottom-left finder; transposed, it would not be there.
        assertTrue(m[m.length - 8][8]);
        assertFalse(m[8][m.length - 8]);
        int quiet = 4, scale = 4, n = (m.length + quiet * 2) * scale;
        int[] px = new int[n * n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                int mx = x / scale - quiet, my = y / scale - quiet;
                boolean d = mx >= 0 && my >= 0 && mx < m.length && my < m.length && m[my][mx];
                px[y * n + x] = d ? 0xFF000000 : 0xFFFFFFFF;
            }
        LuminanceSource src = new RGBLuminanceSource(n, n, px);
        assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText());
    }
}
