/*
 * Static helpers for decoding images at reduced size, reading the EXIF rotation, scaling, and
 * saving bitmaps. The decoders work in two passes. A bounds-only decode fills Options.outWidth and
 * outHeight, a sample-size helper turns those into inSampleSize, and then the real decode runs
 * with that factor.
 */
package com.calderio.mkh.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * 获取图片实际的scale值
	 * 
	 * @param options
	 *            当inJustDecodeBounds为true时，传入Options参数即可
	 * @param maxSideLength
	 *            期望的最大边长
	 */
	public static int computeSampleSize(Options options, int maxSideLength) {
		// Null options or a non-positive limit means no down-sampling.
		if (options == null || maxSideLength <= 0) {
			return 1;
		}
		int w = options.outWidth;
		int h = options.outHeight;
		// Integer division picks the larger side's factor, and each side may then step the factor
		// back by one if it would fall below the limit. Example: 1000x2400 with a limit of 800
		// gives max(1,3)=3. The width 1000/3=333 is below 800, so the factor becomes 2. The height
		// 2400/2=1200 is not below 800, so the result is 2.
		int value = Math.max(w / maxSideLength, h / maxSideLength);
		// When both sides are under the limit the division gives 0, which is clamped to 1 (full
		// size).
		if (value == 0) {
			value = 1;
		} else if (value > 1) {
			if (w > maxSideLength && w / value < maxSideLength) {
				value -= 1;
			}
			if (value > 1 && h > maxSideLength && h / value < maxSideLength) {
				value -= 1;
			}
		}
		return value;
	}

	/**
	 * 获取缩放比例，四舍五入(round)
	 */
	public static int computeSampleSizeRounded(Options options,
			int targetWidth, int targetHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Down-samples only when a side exceeds its target. The smaller rounded ratio is taken,
		// then values of 3 and above are snapped: 3 to 6 become 4, 7 becomes 8, and 8 or more are
		// kept. Example: 3000x2000 against 800x600 gives ratios 3.75 and 3.33, which round to 4
		// and 3. The factor is 3, which snaps to 4. A side far below its target can round to 0,
		// which BitmapFactory treats as 1.
		if (height > targetHeight || width > targetWidth) {
			// Calculate ratios of height and width to requested height and
			// width

			final float heightRatio = (float) height / (float) targetHeight;
			final float widthRatio = (float) width / (float) targetWidth;

			// 取较小的比例作为inSampleSize
			inSampleSize = Math.round(heightRatio); // 四舍五入(round)

			if (inSampleSize >= Math.round(widthRatio)) {
				inSampleSize = Math.round(widthRatio);
			}

			if (inSampleSize >= 3) {

				if (inSampleSize < 6.5) {
					inSampleSize = 4;
				} else if (inSampleSize < 8) {
					inSampleSize = 8;
				}
			}

		}
		return inSampleSize;
	}

	/**
	 * 获取图片的旋转角度
	 * 
	 * @param filepath
	 *            文件路径
	 * @return 图片旋转的角度，0,90,180,270
	 */
	public static int getExifRotation(String filepath) {
		int orientation = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (exif != null) {
			int attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					-1);

			// Returns 0 when the file cannot be read, when it has no orientation tag, or when the
			// orientation is anything other than the three pure rotations, mirrored values
			// included.
			if (attribute != -1) {
				// cw 90 ,counterclockwise 270,upside-down 180
				switch (attribute) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				}
			} else {
				orientation = 0;
			}
		}
		return orientation;
	}

	/**
	 * 保持原始比例，将长边缩放到size
	 */
	public static Bitmap scaleKeepRatio(Bitmap bitmap, int size) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The longer side becomes size and the other side is scaled with integer math. For
		// example, 1200x800 at 600 gives 600x400. A square image takes the else branch.
		if (width > height) {
			int dheight = height * size / width;
			return Bitmap.createScaledBitmap(bitmap, size, dheight, true);
		} else {
			int dwidth = width * size / height;
			return Bitmap.createScaledBitmap(bitmap, dwidth, size, true);
		}
	}

	/**
	 * 将图片缩放到指定大小，图片的原始比例会消失
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		// Each axis is scaled independently, so 400x200 to 100x100 uses 0.25 and 0.5. Filtering is
		// off, so the result is not smoothed.
		float scaleWidth = (float) newWidth / width;
		float scaleHeight = (float) newHeight / height;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, false);
		return result;
	}

	/**
	 * 根据给出的目标大小来确定BitmapFactory.Options.InSampleSize,然后解码图片
	 */
	public static Bitmap decodeSampledBitmap(String path, int maxSideLength) {
		File file = new File(path);
		Bitmap bitmap = null;
		// Returns null unless the path is an existing regular file and the limit is positive.
		if (file != null && file.isFile() && file.exists()
				&& maxSideLength > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// This pass fills only outWidth and outHeight. The flag must be cleared before the
			// second decode, or no pixels would be returned.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = computeSampleSize(options, maxSideLength);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}

	/**
	 * 按比例解码图片小于 targetWidth，targetHeight,可以避免OOM
	 */
	public static Bitmap decodeBitmapFit(String target, int targetWidth,
			int targetHeight) {

		final Options options = new Options();
		options.inJustDecodeBounds = true;
		// Calculate inSampleSize
		BitmapFactory.decodeFile(target, options);

		// Runs the same two passes as decodeSampledBitmap, but with the rounded and snapped
		// factor, so the result is only roughly within the targets. The path is not checked first.
		options.inSampleSize = computeSampleSizeRounded(options, targetWidth,
				targetHeight);
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(target, options);

	}

	/**
	 * 保存图片
	 * 
	 * @param bitmap
	 *            图片
	 * @param fileDir
	 *            目录
	 * @param fileName
	 *            文件名
	 */
	public static void saveBitmap(Bitmap bitmap, String fileDir, String fileName) {
		// Does nothing when external storage is not mounted. The directory is not created here, so
		// it must already exist. An exception during compress deletes the partial file. A null
		// bitmap still leaves the empty file that opening the stream created.
		if (isExternalStorageMounted()) {
			File file = new File(fileDir, fileName);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				if (bitmap != null
						&& bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					out.flush();
				}
			} catch (Exception ex) {
				file.delete();
				ex.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	public static boolean isExternalStorageMounted() {
		// A read-only mount reports a different state string, so it returns false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Decodes at full size with no sampling. Returns null when the file cannot be opened or
	 * decoded, and IOExceptions are swallowed.
	 */
	public static Bitmap decodeFile(String target){
		
        Bitmap b = null;
         
        try {
            File f = new File(target);
     
            FileInputStream fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {}
        
        return b;
    }
	
}
