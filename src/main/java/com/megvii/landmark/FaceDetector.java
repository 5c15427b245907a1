/*
 * Finds faces in an image file or a raw pixel buffer with the Facepp SDK and reports whether the
 * largest face's center lies in a configured horizontal band. takeLicense must run first: the
 * semaphore starts with no permits, so each detection task blocks in the background until the
 * license request succeeds or fails and releases one permit. Each task then takes that permit at
 * the start of its background work and returns it in onPostExecute, so detections do not overlap.
 * The engine exists only after license success; release clears it, and later detections that reach
 * the engine check report NoResult.
 */
package com.megvii.landmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.megvii.facepp.sdk.Facepp;
import com.megvii.facepp.sdk.Facepp.Face;
import com.megvii.licensemanager.sdk.LicenseManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Detect the face 
 *
 */
public class FaceDetector {
	private static final String TAG = "FaceDetector";
	
	private Facepp mFacepp;
	/**
	 * Forward band as fractions of the image width, start inclusive and end exclusive; by default
	 * the left half, [0, 0.5).
	 */
	private float mLeftX = 0.0f;
	private float mRightX = 0.5f;
	/**
	 * When true, the decoded file bitmap is widened by getBitmap before detection, and the Forward
	 * test uses that wider width.
	 */
	private boolean mNeedResize = false;
	
	private Context mContext;
	// holds detection back until the license request has finished
	private Semaphore mSemaphore = new Semaphore(0);
	private int mMinFaceSize;
	private int mSampleSize;
	private String mApiKey;
	private String mApiSecret;
	 
	
	public FaceDetector(Context context, int minFaceSize, int sampleSize, String apiKey, String apiSecret) {
		 mContext = context;
		 mMinFaceSize = minFaceSize;
		 mSampleSize = sampleSize;
		 mApiKey = apiKey;
		 mApiSecret = apiSecret;
	}
	
	public FaceDetector(Context context, int minFaceSize, int sampleSize) {
		this(context,minFaceSize,sampleSize,"YOUR_API_KEY","YOUR_API_SECRET");
	}
	
	/**
	 * Sets mFacepp to null under the same lock init uses. It then releases one permit so a task
	 * blocked on the semaphore wakes, finds no engine and returns null. Nulling the semaphore
	 * afterwards makes later tasks skip the wait.
	 */
	public void release() {
		if(mFacepp != null) {
			synchronized (this) {
				mFacepp = null;
			}
		}
		mContext = null;
		if(mSemaphore != null) {
			mSemaphore.release();
			mSemaphore = null;
		}
	}

	 /**
	  * set the percent of total picture 
	  * @param leftX
	  * @param rightX
	  */
	 public void setForwardFacePosition(float leftX,float rightX) {
		 mLeftX = leftX;
		 mRightX = rightX;
	 }
	 
	public void needResize(boolean needResize) {
		this.mNeedResize = needResize;
	}
	
	/**
	 * get faceDetector detect result state
	 */
	public static enum DetectState {
		/**
		 * Forward when the largest face's center is inside the band, Reverse when it is outside,
		 * NoResult when no face is found or no engine is available.
		 */
		Reverse, Forward, NoResult
	}
	
	public interface OnDetectCallback {
		public void result (DetectState state);
		/**
		 * Called only by the file-based detect, before result, with the bitmap size that was
		 * actually detected on and every face found.
		 */
		public void detect(int width, int height, Face[] faces);
	}
	
	public interface OnLicenseCallback {
		public void onSuccess();
		public void onFailed();
	}

    /**
     * init the FacePP
     */
	private void init() {
		synchronized (FaceDetector.this) {
			// After release the context is null, so no engine is built and detections keep
			// reporting NoResult.
			if(mContext == null) {
				return;
			}
			mFacepp = new Facepp();
			mFacepp.init(mContext, ConUtil.getFileContent(mContext, R.raw.megviifacepp_0_4_1_model));
			Facepp.FaceppConfig faceppConfig = mFacepp.getFaceppConfig();
			faceppConfig.interval = 1000;
			faceppConfig.minFaceSize = mMinFaceSize;
			faceppConfig.detectionMode = 0;
			mFacepp.setFaceppConfig(faceppConfig);
		}
	}
	
	public void takeLicense(final OnLicenseCallback callback) {
		LicenseManager licenseManager = new LicenseManager(mContext);
		long time = Facepp.getApiExpirationMillis(mContext, ConUtil.getFileContent(mContext, R.raw.megviifacepp_0_4_1_model));
		
		licenseManager.setExpirationMillis(time);
		String uuid = ConUtil.getUUIDString(mContext);
		long apiName = Facepp.getApiName();
		licenseManager.setAuthTimeBufferMillis(0L);
		
		Log.i(TAG, "uuid:"+uuid+" apikey:"+mApiKey+" apiName:"+apiName);
		// init must run before the permit is released, so the waiting task sees a non-null
		// mFacepp. On failure the permit is still released; a waiting task then finds no engine
		// and reports NoResult.
		licenseManager.takeLicenseFromNetwork(uuid, mApiKey, mApiSecret,new long[] { apiName },30 ,new LicenseManager.TakeLicenseCallback() {
			@Override
			public void onSuccess() {
				init();
				mSemaphore.release();
				Log.w(TAG, "License isSuccess");
				callback.onSuccess();
			}

			@Override
			public void onFailed(int i, byte[] bytes) {
				mSemaphore.release();
				Log.w(TAG, "License onFailure i:" + i + " str:"+ (bytes!=null?new String(bytes):null));
				callback.onFailed();
			}
		});
	}
	
	 public Bitmap getBitmap(Bitmap oldBitmap) {
		 int width = oldBitmap.getWidth();
		 // Builds a canvas 1.5 times as wide with three copies of the image placed side by side.
		 // For width 100 the canvas is 150 wide and the copies start at -75, 25 and 125. The
		 // canvas therefore shows original columns 75..100, then the whole image, then columns
		 // 0..25, so the image is centered with a quarter from the opposite edge wrapped onto each
		 // side.
		 Bitmap newBit = Bitmap.createBitmap(oldBitmap.getWidth()/2*3, oldBitmap.getHeight(),Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(newBit);
		 canvas.drawColor(Color.BLACK);
		 canvas.drawBitmap(oldBitmap, -width*3/4, 0, null);
		 canvas.drawBitmap(oldBitmap, width*1/4, 0, null);
		 canvas.drawBitmap(oldBitmap, width*5/4, 0, null);
		 
		 // Recycles the input, so callers must use only the returned bitmap.
		 if(oldBitmap != null && !oldBitmap.isRecycled()) {
			 oldBitmap.recycle();
		 }
		 
		 return newBit;
	 }
	 
    /**
     * detector the face state in the pictrue
     * @param file
     * @param callback
     */
	public void detect(final File file, final OnDetectCallback callback) {
		// A missing file returns without any callback, while a bad sample size reports NoResult at
		// once.
		if(file == null || !file.exists()) {
			Log.e(TAG, "detect the file is null!!");
			return;
		}
		
		 if(mSampleSize <= 0) {
			 Log.e(TAG, "mSampleSize :"+mSampleSize);
			 callback.result(DetectState.NoResult);
			 return;
		 }
		 
		 new AsyncTask<Void, Void, Face>() {
			private int width;
			private int height;
			private Face[] faces;
			@Override
			protected Face doInBackground(Void... params) {
				try {
					final Semaphore semaphore = mSemaphore;
					if(semaphore != null) {
						semaphore.acquire();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(mFacepp == null) {
					return null;
				}
				
				long time1 = System.currentTimeMillis();
				 
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize divides both dimensions; a value of 2 decodes a 4000x3000 photo as
				// 2000x1500.
				options.inSampleSize = mSampleSize;
				
				Bitmap bit = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if(bit == null) {
					return null;
				}
				if(mNeedResize) {	
					bit = getBitmap(bit);
				} 
				
				int bufSize = bit.getByteCount();
				width = bit.getWidth();
				height = bit.getHeight();
				// getByteCount is the exact size of the pixel data, so copyPixelsToBuffer fills
				// the whole array that is handed to the SDK.
				ByteBuffer buf = ByteBuffer.allocate(bufSize);	
				bit.copyPixelsToBuffer(buf);
				byte[] byteArray = buf.array();
				
				Log.i(TAG, "get bitmap buffer:"+(System.currentTimeMillis()-time1)+"MS");
				time1 = System.currentTimeMillis();
				// A local copy keeps the engine reference fixed even if release clears the field
				// during detection.
				final Facepp facepp = mFacepp;
				if(facepp == null) {
					return null;
				}
				faces = facepp.detect(byteArray, width, height, 3);
				Log.i(TAG, "width:"+width+" height:"+height);
				Log.i(TAG,"detect cost time:"+(System.currentTimeMillis()-time1)+"MS");
				time1 = System.currentTimeMillis();
				Face maxFace = null;
				// Queries attributes for every face and keeps the one with the longest diagonal. A
				// 100x100 rect (about 141) beats a 60x80 rect (100), and on a tie the earlier face
				// stays.
				if(faces != null && faces.length > 0) {
					maxFace = faces[0];
					for (int i = 0; i < faces.length; i++) {	
						if(mFacepp == null) {
							return null;
						}
						facepp.getAttribute(faces[i]);
						if(caculateSize(maxFace.rect) < caculateSize(faces[i].rect)) {
							maxFace = faces[i];
						}
					}	
				}
				Log.i(TAG,"getAttribute cost time:"+(System.currentTimeMillis()-time1)+"MS");
				
				 if(bit != null && !bit.isRecycled()) {
				 	bit.recycle();
				 }
				return maxFace;
			}
			@Override
			protected void onPostExecute(Face result) {
				super.onPostExecute(result);
				// Returns the permit taken in doInBackground, so the next queued detection can
				// proceed.
				if(mSemaphore != null) {
					mSemaphore.release();
				}
				callback.detect(width, height, faces);
				if(result != null) { 
					// Normalizes the face center to the image width. A rect from 200 to 400 in a
					// 1000-wide image gives 0.3, which is Forward with the default band [0, 0.5).
					float centerX =  (result.rect.left + result.rect.right)/2.0f;
					centerX=centerX/width;
					if(centerX >= mLeftX && centerX < mRightX ) {
						Log.i(TAG,"found the max face forward!!");
						callback.result(DetectState.Forward);
					}else {
						Log.i(TAG,"found the max face reverse!!");
						callback.result(DetectState.Reverse);
					}
				}else {
					Log.i(TAG,"not found face!!");
					callback.result(DetectState.NoResult);
				}
			}
		}.execute();
	}
	
	
    /**
     * detector the face state in the pictrue
     * @param data
     * @param width
     * @param height
     * @param callback
     */
	public void detect(final byte[] data, final int width, final int height,final OnDetectCallback callback) {
		if(data == null) {
			Log.e(TAG, "detect the byteArray is null!!");
			return;
		}
		
		 new AsyncTask<Void, Void, Face>() {
			@Override
			protected Face doInBackground(Void... params) {
				try {
					final Semaphore semaphore = mSemaphore;
					if(semaphore != null) {
						semaphore.acquire();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				final Facepp facepp = mFacepp;
				if(facepp == null) {
					return null;
				}
				
				Face[] faces = null;
				
				faces = facepp.detect(data, width, height, 3);
				Log.i(TAG, "width:"+width+" height:"+height);
				
				// The null check avoids a null array. An empty array leaves maxFace null, the loop
				// does not run, and the result is NoResult.
				if(faces != null) {
					Face maxFace = null;
					if(faces.length > 0) {
						maxFace = faces[0];
					}
					for (int i = 0; i < faces.length; i++) {	
						if(caculateSize(maxFace.rect) < caculateSize(faces[i].rect)) {
							maxFace = faces[i];
						}
					}	
					return maxFace;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Face result) {
				super.onPostExecute(result);
				if(mSemaphore != null) {
					mSemaphore.release();
				}
				if(result != null) { 
					float centerX =  (result.rect.left + result.rect.right)/2.0f;
					centerX=centerX/width;
					if(centerX >= mLeftX && centerX < mRightX ) {
						Log.i(TAG,"found the max face forward!!");
						callback.result(DetectState.Forward);
					}else {
						Log.i(TAG,"found the max face reverse!!");
						callback.result(DetectState.Reverse);
					}
				}else {
					Log.i(TAG,"not found face!!");
					callback.result(DetectState.NoResult);
				}
			}
		}.execute();
	}
	/**
	 * caculate the length of the rectangle's diagonal
	 * @param rect
	 * @return
	 */
	private double caculateSize(Rect rect) {
		// Compares faces by the length of the diagonal, not the area; a 3x4 rect yields 5.
		double w = rect.right-rect.left;
		double h = rect.bottom - rect.top;
		return Math.sqrt(w*w+h*h);
	}
}
