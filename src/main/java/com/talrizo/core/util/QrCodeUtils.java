/*
 * Renders text as a square black-and-white QR code with ZXing. The text is encoded as UTF-8 into a
 * BitMatrix of the requested size, then copied pixel by pixel into an ARGB array that fills a new
 * Bitmap. Any exception during encoding or drawing makes the result null.
 */
package com.talrizo.core.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR codes as bitmaps, drawn with ZXing.
 */
public class QrCodeUtils {

    public static Bitmap createQrCode(String text, int size) {
        // Gives the same result as createQrBitmap(text, size): the code has no margin.
        return createQrBitmap(text, size, false);
    }

    public static Bitmap createQrBitmap(String text, int size) {
        return createQrBitmap(text, size, false);
    }

    /** A square QR code of the text; with withMargin, a white border of the standard width. */
    public static Bitmap createQrBitmap(String text, int size, boolean withMargin) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // With no margin the code fills the whole bitmap; a margin of 4 modules leaves less
            // room for the code inside the same size.
            hints.put(EncodeHintType.MARGIN, withMargin ? 4 : 0);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Pixels are stored row by row: (x, y) goes to index y * size + x, which
                    // setPixels reads with a stride of size.
                    pixels[y * size + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
