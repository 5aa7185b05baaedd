/*
 * For one ImageVisual whose origin is "device", decodes the source image scaled down toward a
 * 1280x720 box, writes it as a full-size JPEG and a 250x250 JPEG thumbnail under the app's files
 * directory, and records both paths on the visual. run loads the visual by id, calls
 * loadFilesForImageVisual once and posts a success or failure message carrying the visual id to
 * the handler. Any exception while loading is logged and reported as failure, while a visual that
 * cannot be found is only logged and sends no message. Unlike the footage op, it never checks for
 * cancellation.
 */
package com.calrato.android.slideshowbackend.operations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;

import com.calrato.android.ANLog;
import com.calrato.android.slideshowbackend.ORMHelper;
import com.calrato.android.slideshowbackend.SlideshowBackendUtil;
import com.calrato.android.slideshowbackend.concurrency.AbstractControllableOp;
import com.calrato.android.slideshowbackend.model.ImageVisual;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

public class LoadLocalFilesForImgVisualOp extends AbstractControllableOp {

	protected int imageVisualId;
	protected Handler handler;
	protected Context context;

	public LoadLocalFilesForImgVisualOp(Handler aHandler, Context context, int anImageVisualId){
		handler = aHandler;
		imageVisualId = anImageVisualId;
		this.context = context;
	}

	@Override
	public void run() {
		//fetch the visual from local storage
		ImageVisual vis = null;
		try {
			// A SQLException leaves vis null, so the run ends in the branch below with no handler
			// message.
			vis = ORMHelper.imageVisualDao.queryForId(imageVisualId);
		} catch (SQLException e) {
			ANLog.warn("Image Visual could not be fetched LoadLocalFilesForImgVisualOp.run(): " + imageVisualId + "\nHere is the exception: " + e.getLocalizedMessage());
		}

		if (vis == null) {
			ANLog.warn("Could not save project in RemotelySaveProjectOp.run() ... was given a null or non-existent project. Here is the projectId: " + imageVisualId);
		} else {
			//Load the files
			if(loadFilesForImageVisual(vis)){
				messageSuccess(vis);
			} else {
				messageFailure(vis);
			}
		}
	}

	/** image max width(pixels) for scaling the full image */
	protected final static int IMAGE_MAX_WIDTH = 1280;
	/** image max height(pixels) for scaling the full image */
	protected final static int IMAGE_MAX_HEIGHT = 720;
	/** image quality for compression */
	protected final static int DESIRED_THUMB_JPEG_QUALITY = 90;
	/** image quality for compression */
	protected final static int DESIRED_FULL_FILE_JPEG_QUALITY = 90;

	/**
	 * Returns decode options whose inSampleSize is the larger of the width and height ratios,
	 * rounded down. Example: a 4000x3000 image gives 3.125 and 4.17, so the sample size is 4 and
	 * the image decodes at 1000x750. A 1500x700 image gives 1.17, so the sample size is 1 and the
	 * image is not reduced.
	 */
	protected BitmapFactory.Options optionsForLoadScaleFullImage(String imageUrl) throws LoadLocalImageException {

		BitmapFactory.Options bfOptions       = null;
		
		if(imageUrl == null){
			// This exception is thrown inside loadFilesForImageVisual's try block, so it ends up
			// as a failure there.
			throw new LoadLocalImageException("Null imageUrl provided to loadAndScaleFullImageBitmap()");
		}

		// get imageSize from cache/file using bounds:
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only the dimensions are read into outWidth and outHeight; no
		// pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageUrl, options);

		int originalWidth = options.outWidth ;
		int originalHeight = options.outHeight ;

		// use the larger of the width and height ratios to IMAGE_MAX_WIDTH and IMAGE_MAX_HEIGHT,
		// rounded down, as the sample size

		float finalScaleFactor  = 1;
		float widthScaleFactor  = 1;
		float heightScaleFactor = 1;

		// Scaling is computed only when one side exceeds its limit; otherwise the factor stays 1.
		if ((originalWidth > IMAGE_MAX_WIDTH)
				|| originalHeight > IMAGE_MAX_HEIGHT ) {
			widthScaleFactor  = ((float) originalWidth ) / IMAGE_MAX_WIDTH ;
			finalScaleFactor = widthScaleFactor;

			heightScaleFactor = ((float) originalHeight) / IMAGE_MAX_HEIGHT ;
			if (heightScaleFactor > finalScaleFactor) {
				finalScaleFactor = heightScaleFactor;
			}
		}

		bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false;
		bfOptions.inScaled = true;
		bfOptions.inPurgeable = true;
		bfOptions.inInputShareable = true;
		bfOptions.inTempStorage = new byte[32 * 1024];
		// Flooring keeps the sample size at or below the ratio, so the decoded image can still be
		// larger than the box, as in the 1000x750 example.
		bfOptions.inSampleSize = (int)Math.floor(finalScaleFactor);

		return bfOptions;
	}
	
	public boolean loadFilesForImageVisual(ImageVisual vis){

		boolean loadSuccess = false;

		if ((vis != null)
				&& (vis.origin.equals ("device"))){
			try{
				
				BitmapFactory.Options fullImageOptions = optionsForLoadScaleFullImage(vis.originUrl);
				Bitmap fullImage = BitmapFactory.decodeFile(vis.originUrl, fullImageOptions);
				
				// extractThumbnail center-crops the decoded image to exactly 250x250.
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(fullImage, 250, 250);

				File imageVisualsDir = new File(context.getFilesDir(), IMAGE_VISUALS_DIRECTORY_NAME);
				File fullFileDir     = new File(imageVisualsDir, FULL_FILE_DIRECTORY_NAME);
				File thumbnailDir    = new File(imageVisualsDir, THUMBNAIL_DIRECTORY_NAME);
				// Both directories are created on first use; if mkdirs fails, the method returns
				// false before writing anything.
				if (!fullFileDir.exists()) {
					boolean createSuccess = fullFileDir.mkdirs();
					if(!createSuccess){ return loadSuccess; }
				}

				if (!thumbnailDir.exists()) {
					boolean createSuccess = thumbnailDir.mkdirs();
					if(!createSuccess){ return loadSuccess; }
				}

				// Both files take the same hashCode prefix from this seed, e.g. "N_full.jpg" and
				// "N_thumb.jpg"; the hash can be negative, which gives a leading minus sign.
				String seedString = vis.id + " -- " + DateFormat.getDateTimeInstance().format(new Date());
				File  bitmapFile  = new File(fullFileDir,  seedString.hashCode() + "_full.jpg");
				FileOutputStream fos = new FileOutputStream(bitmapFile);
				fullImage.compress(Bitmap.CompressFormat.JPEG, DESIRED_FULL_FILE_JPEG_QUALITY, fos);
				fos.flush();
				fos.close();
				// The full bitmap is recycled only after it has been written; the thumbnail is a
				// separate bitmap and is written and recycled below.
				fullImage.recycle();

				File  thumbFile = new File(thumbnailDir, seedString.hashCode() + "_thumb.jpg");
				FileOutputStream thumbOut = new FileOutputStream(thumbFile);
				thumbnail.compress(Bitmap.CompressFormat.JPEG, DESIRED_THUMB_JPEG_QUALITY, thumbOut);
				thumbOut.flush();
				thumbOut.close();
				thumbnail.recycle();

				// The visual is updated only after both files are written, so a failed write
				// leaves it unchanged and the method returns false.
				vis.setLoadedFiles (bitmapFile.getAbsolutePath(), thumbFile.getAbsolutePath());
				loadSuccess = true;
			} catch (Exception e){
				//Failed - we'll take this error and notify the listener.
				ANLog.info("Failed to load local files for image visual: " + vis.toString() + "\nGot the following exception: " + e.getLocalizedMessage());
			}
		}

		return loadSuccess;
	}


	protected void messageSuccess(ImageVisual vis){
		if(handler != null){
			// The visual id goes in arg1, with -1 as an unused arg2.
			Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.ImageVisualLocalFilesLoadSuccess.ordinal(), vis.id, -1);
			handler.sendMessage(msg);
		}
	}

	protected void messageFailure(ImageVisual vis){
		if(handler != null){
			Message msg = Message.obtain(handler, SlideshowBackendUtil.AppServiceOpMessages.ImageVisualLocalFilesLoadFailure.ordinal(), vis.id, -1);
			handler.sendMessage(msg);
		}
	}

	@Override
	public String getOpKey() {
		// The key covers the same fields that equals compares: handler, context and image visual
		// id.
		String seedString = this.getClass().getPackage().getName()
				+ "." + this.getClass().getName()
				+ "." + this.handler
				+ "." + this.context
				+ "." + this.imageVisualId;
		return SlideshowBackendUtil.md5(seedString);
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;

		if (   (o != null)
				&& (o.getClass().equals(this.getClass()))) {
			LoadLocalFilesForImgVisualOp oCasted = (LoadLocalFilesForImgVisualOp)o;

			if ( safeEquals(handler, oCasted.handler)
					&& safeEquals(context, oCasted.context)
					&& imageVisualId == oCasted.imageVisualId) {
				equal = true;
			}
		}

		return equal;
	}

	/**
	 * Thrown only for a null source path and caught in loadFilesForImageVisual.
	 */
	public class LoadLocalImageException extends RuntimeException {
		public LoadLocalImageException(String msg) {
			super(msg);
		}
	}

	/** image visual local folder structure */
	public final static String IMAGE_VISUALS_DIRECTORY_NAME = "image_visuals";
	/**
	 * Full images go under image_visuals/full_files and thumbnails under image_visuals/thumbnails,
	 * inside Context.getFilesDir.
	 */
	public final static String FULL_FILE_DIRECTORY_NAME    = "full_files";
	public final static String THUMBNAIL_DIRECTORY_NAME    = "thumbnails";
}
