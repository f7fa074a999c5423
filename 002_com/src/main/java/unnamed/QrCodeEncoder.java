package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/** Square QR code bitmaps (ZXing core), with an optional logo in the middle. */
public final class QrCodeEncoder {

    /** Returns a size x size QR code of text (a blank text gives an empty code) with logo over its centre fifth; null on failure. */
    public static Bitmap encode(String text, int size, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Encoder directly: QRCodeWriter refuses empty contents
            ByteMatrix matrix = Encoder.encode(text == null ? "" : text, ErrorCorrectionLevel.H, hints).getMatrix();
            int modules = matrix.getWidth() + 2; // one module of quiet zone on each side
            int scale = Math.max(1, size / modules), offset = (size - modules * scale) / 2 + scale;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            int[] block = new int[scale * scale];
            Arrays.fill(block, Color.BLACK);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    if (matrix.get(x, y) == 1) {
                        bitmap.setPixels(block, 0, scale, offset + x * scale, offset + y * scale, scale, scale);
                    }
                }
            }
            if (logo != null) {
                int logoSize = size / 5;
                new Canvas(bitmap).drawBitmap(logo, null, new Rect((size - logoSize) / 2, (size - logoSize) / 2, (size + logoSize) / 2, (size + logoSize) / 2), null);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap createQrCode(String text, int size, Bitmap logo) {
        return encode(text, size, logo);
    }
}
