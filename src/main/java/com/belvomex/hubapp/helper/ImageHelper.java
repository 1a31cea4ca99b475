package com.belvomex.hubapp.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Screen size, downsampled decoding and the EXIF orientation of JPEG data.
 */
public class ImageHelper {

	private ImageHelper() {
	}

	public static Point getScreenSize(WindowManager windowManager) {
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Decodes the image at the largest power-of-two reduction that still covers reqWidth x
	 * reqHeight, so a large photo isn't decoded at full size. Null when the data isn't an image.
	 */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The clockwise rotation in degrees (0, 90, 180 or 270) given by the EXIF orientation tag of
	 * JPEG data; 0 when the data holds no such tag.
	 */
	public static int getOrientation(byte[] jpeg) {
		if (jpeg == null) {
			return 0;
		}
		int offset = 0;
		int length = 0;
		// Walk the JPEG segments up to the EXIF one (APP1 starting with "Exif\0\0").
		while (offset + 3 < jpeg.length && (jpeg[offset++] & 0xFF) == 0xFF) {
			int marker = jpeg[offset] & 0xFF;
			if (marker == 0xFF) {
				continue;
			}
			offset++;
			if (marker == 0xD8 || marker == 0x01) {
				continue;
			}
			if (marker == 0xD9 || marker == 0xDA) {
				break;
			}
			length = read(jpeg, offset, 2, false);
			if (length < 2 || offset + length > jpeg.length) {
				return 0;
			}
			if (marker == 0xE1 && length >= 8 && read(jpeg, offset + 2, 4, false) == 0x45786966
					&& read(jpeg, offset + 6, 2, false) == 0) {
				offset += 8;
				length -= 8;
				break;
			}
			offset += length;
			length = 0;
		}
		if (length <= 8) {
			return 0;
		}
		// TIFF header, then the entries of the first IFD.
		int byteOrder = read(jpeg, offset, 4, false);
		if (byteOrder != 0x49492A00 && byteOrder != 0x4D4D002A) {
			return 0;
		}
		boolean littleEndian = byteOrder == 0x49492A00;
		int ifdOffset = read(jpeg, offset + 4, 4, littleEndian) + 2;
		if (ifdOffset < 10 || ifdOffset > length) {
			return 0;
		}
		offset += ifdOffset;
		length -= ifdOffset;
		int entries = read(jpeg, offset - 2, 2, littleEndian);
		for (; entries > 0 && length >= 12; entries--, offset += 12, length -= 12) {
			if (read(jpeg, offset, 2, littleEndian) == 0x0112) {
				switch (read(jpeg, offset + 8, 2, littleEndian)) {
					case 3:
						return 180;
					case 6:
						return 90;
					case 8:
						return 270;
					default:
						return 0;
				}
			}
		}
		return 0;
	}

	private static int read(byte[] bytes, int offset, int length, boolean littleEndian) {
		int step = 1;
		if (littleEndian) {
			offset += length - 1;
			step = -1;
		}
		int value = 0;
		while (length-- > 0) {
			value = (value << 8) | (bytes[offset] & 0xFF);
			offset += step;
		}
		return value;
	}
}
