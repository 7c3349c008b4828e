/*
 * Renders a string as a square QR bit matrix with ZXing, using medium error correction; `size` is
 * both the width and the height in pixels.
 */
package top.garlato.suixing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

final class UpdateQr {
  static BitMatrix encode(String value, int size) throws Exception {
    EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    // Reserves a quiet zone four modules wide around the code.
    hints.put(EncodeHintType.MARGIN, 4);
    hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
    return new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, size, size, hints);
  }
}
