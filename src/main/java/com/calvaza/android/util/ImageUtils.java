/*
 * Bitmap helpers built on BitmapFactory, Matrix and an EXIF reader. They decode files either whole
 * or subsampled to fit the screen, read EXIF orientation, and rotate, flip or crop bitmaps. They
 * also re-encode files as JPEG at quality 75, with no side longer than 1920 pixels.
 * checkAndResizeImages walks a directory tree and passes each file to resizeImageIfBiggerOrNotJPG.
 * imageRotateResizeCompress combines EXIF rotation, downscaling and the JPEG rewrite, and can then
 * store coordinates back into the file.
 */
package com.calvaza.android.util;

import exif.ExifHelper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

 	public static final int IMAGE_DIMENSION_MAX = 1920;		
	public static final int IMAGE_COMPRESSION = 75;

 	
	/**
	 * Walks a directory tree and resizes every image found in it
	 */
	public static void checkAndResizeImages(File destDirs) {

		// A missing root does nothing; a null listFiles result skips that directory.
		// Subdirectories are handled depth first by recursion.
		if(destDirs.exists()) {
			File [] files = destDirs.listFiles();
			if(files != null) {

				for(File f : files) {
					if(f.isDirectory()) {
						checkAndResizeImages(f);
					} else {
						resizeImageIfBiggerOrNotJPG(f);
					}
				}
			}
		}
	}
	
	public static Bitmap getBitmapFromFile(String uriString) {

		// A null or empty path returns null; otherwise the File overload returns null when the
		// file is missing or cannot be decoded.
		if(uriString != null && !uriString.isEmpty()) {
			
			File imgFile = new File(uriString);
			return getBitmapFromFile(imgFile);
		}
		
		return null;
	}
	

	
	/**
	 * Gets a bitmap that is scaled to be fully shown into a screen
	 */
	public static Bitmap getBitmapFromFileScaled(String filePath, Activity ctx) {
		
		Bitmap bm = null;

		if(filePath == null || filePath.isEmpty())
			return bm;
		
		File imgFile = new File(filePath);
		if(imgFile.exists()) {

			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass reads only the dimensions, so no pixel memory is used; the file
				// is then opened a second time for the real decode.
				o.inJustDecodeBounds = true;
				FileInputStream stream1 = new FileInputStream(imgFile);

				BitmapFactory.decodeStream(stream1, null, o);
				stream1.close();

				int maxSize = getMaxDisplaySize(ctx) / 2;
				int scale = 1;
				if (o.outHeight > maxSize || o.outWidth > maxSize) {
					// The sample size is 2 raised to the rounded number of halvings needed.
					// Example: a 1920-pixel display gives maxSize 960; a 4000x3000 image gives
					// log(0.24)/log(0.5) ≈ 2.06, rounded to 2, so the scale is 4 and the decode is
					// 1000x750. Rounding can leave the result slightly above maxSize.
					scale = (int) Math.pow(
							2,
							(int) Math.round(Math.log(maxSize
									/ (double) Math.max(o.outHeight, o.outWidth))
									/ Math.log(0.5)));
				}

				Utils.printMsg("ImageUtils.getBitmapFromFileScaled()@.scale@" + scale);
				// Decode with inSampleSize
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				FileInputStream stream2 = new FileInputStream(imgFile);
				bm = BitmapFactory.decodeStream(stream2, null, o2);
				stream2.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return bm;
	}
	
	/**
	 * Return orientation angle from a photo taken with camera, encoded in its
	 * EXIF tag
	 */
	public static int getExifOrientation(String imgPath) {

		// An unreadable file leaves exif null, and the method then reports 0.
		ExifHelper exif = null;
		try {
			exif = new ExifHelper(imgPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (exif != null) {

			int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			// Only the three pure rotations map to angles; a missing tag, normal orientation or
			// any flip value yields 0.
			if (value != -1) {
				if (value == ExifInterface.ORIENTATION_ROTATE_180) {

					return 180;
				} else if (value == ExifInterface.ORIENTATION_ROTATE_90) {

					return 90;
				} else if (value == ExifInterface.ORIENTATION_ROTATE_270) {

					return 270;
				}
			}
		}

		return 0;
	}
	
	public static int getMaxDisplaySize(Activity ctx) {

		final DisplayMetrics dm = new DisplayMetrics();
		ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Uses the longer side, so the result does not change when the screen is rotated.
		return Math.max(dm.heightPixels, dm.widthPixels);
	}
	
	/**
	 * ColorMatrixColorFilter based on SEPIA
	 */
	public static ColorMatrixColorFilter getSepiaColorMatrixFilter()
	{
	    ColorMatrix cm = new ColorMatrix();
	    
	    // Halving saturation first and then scaling green to 0.95 and blue to 0.82 gives the warm
	    // tint. setConcat(tmpcm, cm) applies cm first and then tmpcm.
	    cm.setSaturation(0.5f);
	    ColorMatrix tmpcm = new ColorMatrix();
	    tmpcm.setScale(1f, .95f, .82f, 1f);
	 
	    cm.setConcat(tmpcm, cm);
	    
	    return new ColorMatrixColorFilter(cm);
	}

	/**
	 * Rotates, resize (if bigger than limits) and compress
     * If coordinates is not null, write these coordinates into captured picture
	 */
	public static void imageRotateResizeCompress(File file, double[] coordinates)  throws IOException {

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
		// The orientation is read from the file on disk, which still holds the original EXIF data
		// at this point; the JPEG rewrite below replaces the file.
		int orientation = getExifOrientation(file.getAbsolutePath());
		
		Utils.printMsg("options.outMimeType@" + bitmapOptions.outMimeType);
		
		if(orientation > 0) {
			
			bitmap = modifyBitmapRotate(bitmap, orientation);
		}
		int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        
        Utils.printMsg("imageRotateAndCompress().orientation/width/height@" + orientation + "/" + bitmapWidth + "/" + bitmapHeight);
        
        // Example: a 4000x3000 photo rotated by 90 becomes 3000x4000. Height is larger, the aspect
        // ratio is 0.75, and the new width is floor(1920 × 0.75) = 1440, giving 1440x1920. A
        // square image takes the else branch and becomes 1920x1920.
        if(bitmapWidth > ImageUtils.IMAGE_DIMENSION_MAX || bitmapHeight > ImageUtils.IMAGE_DIMENSION_MAX) {
        	float aspectRatio = (float) bitmapWidth / bitmapHeight;
        	Utils.printMsg("imageRotateAndCompress().aspectRatio@" + aspectRatio);
        	
        	if(bitmapWidth > bitmapHeight) {
        		
        		int newHeight = (int)Math.floor(ImageUtils.IMAGE_DIMENSION_MAX / aspectRatio);
        		bitmap = Bitmap.createScaledBitmap(bitmap, ImageUtils.IMAGE_DIMENSION_MAX, newHeight, false);
        	} else {
        		
        		int newWidth = (int)Math.floor(ImageUtils.IMAGE_DIMENSION_MAX * aspectRatio);
        		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, ImageUtils.IMAGE_DIMENSION_MAX, false);
        	}
        }

        FileOutputStream fout = new FileOutputStream(file);

        bitmap.compress(CompressFormat.JPEG, ImageUtils.IMAGE_COMPRESSION, fout);
        fout.close();

        // write coordinates into Images
        if(coordinates != null)
        {
           // The coordinates are written after the JPEG is saved, because compressing the bitmap
           // produces a file without the earlier EXIF data; coordinates[0] and coordinates[1] go
           // to setLatLong in that order.
           ExifHelper exifhelper = new ExifHelper(file);
           exifhelper.setLatLong(coordinates[0], coordinates[1]);
           exifhelper.saveAttributes();
        }
	}
	/**
	 * Crops bitmap to fit into targetWidth and targetHeight
	 */
	public static Bitmap modifyBitmapCrop(Bitmap source, int targetWidth, int targetHeight) {

		Bitmap result = null;

		int width = source.getWidth();
		int height = source.getHeight();

		float ratio = (float)targetWidth / targetHeight;		
		Utils.printMsg("area to display img: ratio/width/height: " + ratio + "/" + targetWidth + "/" + targetHeight);		
		Utils.printMsg("current img iw/ih: " + width + "/" + height);
		
		//orientation horizontal
		if(ratio * height < width) {

			float xoffset = (width - ratio * height) / 2;
			result = Bitmap.createBitmap(source, (int)xoffset, 0, (int) (ratio * height), height, null, false);
		} else {

			float yoffset = (height - width / ratio) / 2;
			result = Bitmap.createBitmap(source, 0, (int) yoffset, width, (int)(width / ratio), null, false);
		}
		
		Utils.printMsg("result img: width/height: " + result.getWidth() + "/" + result.getHeight());
		return result;
	}
	
	/**
	 * Flips bitmap horizontally and/or vertically
	 * 
	 * @param horizontal flip around the vertical axis
	 * @param vertical flip around the horizontal axis
	 */
	public static Bitmap modifyBitmapFlip(Bitmap src, boolean horizontal, boolean vertical) {
		
		Matrix matrix = new Matrix();
		// A scale factor of -1 mirrors along that axis; createBitmap then places the mirrored
		// pixels back into positive coordinates.
		matrix.preScale(horizontal? -1: 1, vertical? -1: 1);
	
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}
	
	/**
	 * Modifies bitmap for icon
	 */
	public static Bitmap modifyBitmapForIcon(Bitmap source) {
		
		// Centre-crops to a square, then scales that square to 120x120.
		return Bitmap.createScaledBitmap(modifyBitmapCrop(source, 120, 120), 120, 120, false);
	}
	
	/**
	 * Rotates a bitmap depending on the orientation defined by EXIF header data
	 * 
	 * @throws IOException
	 */
	public static Bitmap modifyBitmapOrientation(Bitmap source, String filePath) 
			throws IOException {

		Bitmap result = source;
		// An empty path returns source itself. So do the default ORIENTATION_NORMAL and any value
		// not listed below.
		if(!filePath.isEmpty()) {

			ExifHelper exif = new ExifHelper(filePath);
			int exifAngle = exif.getAttributeInt(	ExifInterface.TAG_ORIENTATION,
													ExifInterface.ORIENTATION_NORMAL);

			if(exifAngle == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) 	// 2
				result = modifyBitmapFlip(source, true, false);
			else
			if(exifAngle == ExifInterface.ORIENTATION_ROTATE_180)  		// 3
				result = modifyBitmapRotate(source, 180F);
			else
			if(exifAngle == ExifInterface.ORIENTATION_FLIP_VERTICAL)  	// 4
				result = modifyBitmapFlip(source, false, true);
			else
			if(exifAngle == ExifInterface.ORIENTATION_ROTATE_90)  		// 6
				result = modifyBitmapRotate(source, 90F);
			else
			if(exifAngle == ExifInterface.ORIENTATION_ROTATE_270)  		// 8
				result = modifyBitmapRotate(source, 270F);
		}
			
		return result;
	}
    
	/**
	 * Recreates a new bitmap rotated by a specific angle
	 */
	public static Bitmap modifyBitmapRotate(Bitmap source, float angle) {

		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
	
		// createBitmap fits the result to the rotated bounds, so a 90 or 270 rotation swaps width
		// and height.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}


	/**
	 * Resize image to dimensions not larger than IMAGE_DIMENSION_MAX
	 * and store it as JPEG
	 * 
	 * @param f, the filename
	 */
	public static void resizeImageIfBiggerOrNotJPG(File f) {

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);
		int bwidth = bitmapOptions.outWidth;
		int bheight = bitmapOptions.outHeight;

		int pos = f.getAbsolutePath().lastIndexOf(".");
		// Takes the text after the last dot. A path with no dot yields the whole path, which never
		// equals jpg, so that file is rewritten.
		String extension = f.getAbsolutePath().substring(pos + 1);

		if(bwidth > ImageUtils.IMAGE_DIMENSION_MAX || bheight > ImageUtils.IMAGE_DIMENSION_MAX
				|| !(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))) {

			try {
				Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
				// scale down keeping the aspect ratio, never scale up
				float scale = Math.min(1f, (float) ImageUtils.IMAGE_DIMENSION_MAX / Math.max(bwidth, bheight));
				Bitmap out = Bitmap.createScaledBitmap(b, Math.round(bwidth * scale), Math.round(bheight * scale), false);

				// Up to here the file is untouched. Any exception from decoding or scaling leaves
				// it as it was.
				FileOutputStream fout = new FileOutputStream(f);
				out.compress(CompressFormat.JPEG, ImageUtils.IMAGE_COMPRESSION, fout);
				fout.flush();
				fout.close();
				b.recycle();
				out.recycle();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static Bitmap getBitmapFromFile(File imgFile) {
		
		Bitmap bitmap = null;
		if(imgFile != null && imgFile.exists()) {

			try {
				
				FileInputStream stream = new FileInputStream(imgFile);
				// Decodes at full size with default options; any exception is printed and null is
				// returned.
				bitmap = BitmapFactory.decodeStream(stream, null, null);			
				
				stream.close();

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return bitmap;
	}	
	
}
