/*
 * Camera page that shows an asset image over the preview and writes one JPEG to the intent's
 * "mFilePath" path. SurfaceCallback opens the camera when the surface is created, applies size and
 * focus settings and restarts the preview when the surface changes, and releases the camera when
 * it is destroyed. The on-screen button simulates a tap on the preview, which starts autofocus,
 * and sets isClickButton; the focus result then takes the picture. The hardware camera key
 * captures directly, and CameraPictureCallback saves the data and finishes the activity.
 */
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aisheng.zhaozhao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.cordova.LOG;

/**
 *   实现一个拍照功能页面
 */
public class CameraActivity_bac extends Activity {

	private Camera mCamera;
	private String mFilePath;
	private Camera.Parameters mParameters = null;
	private RelativeLayout cameraCenterView;
	private SurfaceView surfaceView;
	/**
	 * Set by takePictureClick, then read and cleared by the focus result, so a plain tap on the
	 * preview focuses without capturing.
	 */
	private boolean isClickButton=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mFilePath = getIntent().getStringExtra("mFilePath");
		cameraCenterView = (RelativeLayout) findViewById(R.id.camera_center);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		// 设置本地照片
		ImageView img = (ImageView) findViewById(R.id.imageView);
		// If the asset is missing the decoded bitmap is null, and the image view shows nothing.
		img.setImageBitmap(getImageFromAssetsFile("www/img/camera_paper.png"));

		surfaceView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
					if (v != null && mCamera != null){
						LOG.e("onClick", "click touch");
						// The result is delivered on the main thread's looper, because the camera
						// was opened on that thread.
						mCamera.autoFocus(new AutoFocusCallback(){
							@Override
							public void onAutoFocus(boolean b, Camera camera){
								if(isClickButton){ //如果点击按钮
									if (mCamera != null){
										mCamera.takePicture(null, null, new CameraPictureCallback());
									}
								}
								isClickButton=false;

							}
						});
					}
			}
		});
	}

	private Bitmap getImageFromAssetsFile(String fileName) {
		Bitmap image = null;
		AssetManager am = getResources().getAssets();
		try {
			InputStream is = am.open(fileName);
			image = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * The simulated tap starts autofocus before the flag is set, which still works because the
	 * focus callback cannot run until this method returns on the main thread. The tap point is
	 * cameraCenterView's top-left position in window coordinates.
	 */
	public void takePictureClick(View v) {
		int[] position = new int[2];
		cameraCenterView.getLocationInWindow(position);
		setSimulateClick(surfaceView, position[0], position[1]);
		final WindowManager wm = this.getWindowManager();
		final int width = wm.getDefaultDisplay().getWidth();
		final int height = wm.getDefaultDisplay().getHeight();
		LOG.e("onClick", "click takePictureClick" + width + " " + height);
		isClickButton=true;

	}
	public void cancelClick(View view){
		this.finish();
	}
	/**
	 * Passes a synthetic down/up pair, 1000 ms apart in event time, straight to onTouchEvent so
	 * the view's click listener runs. The events are recycled because obtain draws them from a
	 * pool.
	 */
	public void setSimulateClick(View view, float x, float y) {
		LOG.e("onClick", "click setSimulateClick"+x+" "+y);
		long downTime = SystemClock.uptimeMillis();
		MotionEvent downEvent = MotionEvent.obtain(downTime, downTime,
				MotionEvent.ACTION_DOWN, x, y, 0);
		downTime += 1000;
		MotionEvent upEvent = MotionEvent.obtain(downTime, downTime,
				MotionEvent.ACTION_UP, x, y, 0);
		view.onTouchEvent(downEvent);
		view.onTouchEvent(upEvent);
		downEvent.recycle();
		upEvent.recycle();
	}

	/**
	 * Creates or overwrites the file at mFilePath, making parent folders first, and closes the
	 * stream even if the write fails.
	 */
	public String saveImageToSDCard(byte[] data) throws IOException {
		File jpgFile = new File(mFilePath);
		if (!jpgFile.getParentFile().exists()) {
			jpgFile.getParentFile().mkdirs();
		}
		FileOutputStream outputStream = new FileOutputStream(jpgFile);// 文件输出流
		try {
			outputStream.write(data); // 写入sd卡中
		} finally {
			outputStream.close();// 关闭输出流
		}
		return jpgFile.getAbsolutePath();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// A held key takes only one picture, because repeats are ignored.
			case KeyEvent.KEYCODE_CAMERA:  // 这里是硬件拍照按钮的功能键ID
				if (mCamera != null && event.getRepeatCount() == 0) {
					mCamera.takePicture(null, null, new CameraPictureCallback());
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180;
	 * any other value leaves 0.
	 */
	public static int getPreviewDegree(Activity activity) {
		// 获得手机的方向
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degree = 0;
		// 根据手机的方向计算相机预览画面应该选择的角度
		switch (rotation) {
			case Surface.ROTATION_0:
				degree = 90;
				break;
			case Surface.ROTATION_90:
				degree = 0;
				break;
			case Surface.ROTATION_180:
				degree = 270;
				break;
			case Surface.ROTATION_270:
				degree = 180;
				break;
		}
		return degree;
	}

	/**
	 * On a save error the page still closes, but without RESULT_OK, so the caller sees a cancelled
	 * result.
	 */
	final class CameraPictureCallback implements PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				saveImageToSDCard(data);
				CameraActivity_bac.this.setResult(Activity.RESULT_OK);// RESULT_OK 是-1
				CameraActivity_bac.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
				CameraActivity_bac.this.finish();
			}
		}
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {

		// 拍照状态变化时调用该方法
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Unlike surfaceCreated, this method has no try block, so an exception here reaches
			// the framework. A camera that could not be opened closes the page.
			if (mCamera == null) {
				CameraActivity_bac.this.finish();
				return;
			}
			mParameters = mCamera.getParameters();
			mParameters.setPictureFormat(PixelFormat.JPEG);
			mParameters.setPreviewFrameRate(5);
			mParameters.setJpegQuality(100);
			mParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			setParamsSize(width, height);
			// The preview size can only change while the preview is stopped.
			mCamera.stopPreview();
			mCamera.setParameters(mParameters);
			mCamera.startPreview();
			// Starts one focus pass after the restart; with a null callback no picture follows.
			mCamera.autoFocus(null);
		}

		/**
		 * Preview size is set before picture size, and each takes the first supported entry in the
		 * camera's order. Each falls back to the surface's width and height when its list is null
		 * or empty.
		 */
		private void setParamsSize(int width, int height) {
			List<Size> supportedPreviewSizes =  mParameters.getSupportedPreviewSizes();  // 获取预览支持的尺寸
			if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
				mParameters.setPreviewSize(supportedPreviewSizes.get(0).width,supportedPreviewSizes.get(0).height);
			} else {
				mParameters.setPreviewSize(width, height);
			}
			List<Size> supportedPictureSizes =  mParameters.getSupportedPictureSizes(); // 获取支持保存图片的尺寸
			if (supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
				mParameters.setPictureSize(supportedPictureSizes.get(0).width,supportedPictureSizes.get(0).height); //修改这里设置图片大小；
			} else {
				mParameters.setPictureSize(width, height);
			}
		}

		// 开始拍照时调用该方法
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A failure here is only printed and mCamera may stay null, which surfaceChanged
			// handles by closing the page.
			try {
				// Camera.open opens the first back-facing camera.
				mCamera = Camera.open();
				mCamera.setPreviewDisplay(holder);
				mCamera.setDisplayOrientation(getPreviewDegree(CameraActivity_bac.this));
				Camera.Parameters parameters = mCamera.getParameters();
				List<String> focusModes = parameters.getSupportedFocusModes(); // 加载对焦模式
				if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO); // 对焦模式：自动
				}
				mCamera.setParameters(parameters);
				mCamera.startPreview(); // 开始预览
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 结束拍照时调用该方法
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here frees the camera when the surface goes away, and the reset keeps
			// later key presses and taps from reaching a released camera.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}
}
