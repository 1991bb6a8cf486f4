/*
 * Encodes text as a QR code with ZXing and turns the resulting bit matrix into an opaque ARGB
 * bitmap, one pixel per matrix cell.
 */
package android.jiuliudaijia.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

/**
 * 二维码生成
 */
public class BarCodeUtil {

	/**
	 * 把文字编成 w x h 像素的黑白二维码图片
	 */
	public static Bitmap Create2DCode(String text, int w, int h) throws WriterException {
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		// With the UTF-8 hint, non-ASCII text such as Chinese is encoded as UTF-8 bytes.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
		// ZXing may return a matrix larger than w x h when the code needs more room, so the bitmap
		// is sized from the matrix.
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Cells are stored row by row, so cell (x, y) lands at y * width + x.
				pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
