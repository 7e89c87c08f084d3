/*
 * Runs a full-screen landscape camera page that writes one JPEG to the path given in the intent
 * extra "mFilePath" and then closes. SurfaceCallback opens the camera when the preview surface
 * exists, sizes it and starts the preview, and releases the camera when the surface goes away.
 * mCamera is shared by every handler in between. A timer taps the preview every 5 s to request
 * focus. takePictureClick, the hardware camera key, or a focus result with isClickButton set
 * starts a capture. CameraPictureCallback then saves the bytes, sets RESULT_OK on success and
 * finishes the activity either way.
 */
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.aisheng.zhaozhao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.LOG;

/**
 * 实现一个拍照功能页面
 * 
 */
public class CameraActivity extends Activity{

	/**
	 * Set in surfaceCreated and cleared after release in surfaceDestroyed, so the tap, key and
	 * button paths test it for null before use.
	 */
	private Camera mCamera;
	/**
	 * Display size in pixels, written only in onCreate and kept statically so it can be read
	 * without an instance.
	 */
	public static int screenH;
	public static int screenW;
	/**
	 * Shutter sound player, created on the first shutter callback that has sound on, reused for
	 * later shots and released in onDestroy.
	 */
	MediaPlayer mShootSound;
	private String mFilePath;
	/**
	 * Filled by surfaceChanged and adjusted by setParamsSize.
	 */
	private Camera.Parameters mParameters = null;
	private RelativeLayout cameraCenterView;
	private SurfaceView surfaceView;
	/**
	 * Preview size picked by getMaxParamsSize and used as the surface's fixed buffer size.
	 */
	private Camera.Size maxSize;
	/**
	 * Read when a focus result arrives: a capture follows only while it is true, and it is reset
	 * to false after every focus result.
	 */
	private boolean isClickButton = false;
	/**
	 * takePictureClick cancels it and sets it to null, so later code must test it for null; a
	 * cancelled Timer cannot be scheduled again.
	 */
	private Timer timer = new Timer(); // 计时器

	private TimerTask task;

	private boolean isStartClick = false;

	@Override
	protected void onResume() {
		// Asks for landscape only when the current request differs, so a resume does not repeat
		// the request.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The timer's thread would outlive the page and keep tapping it, and the player holds
		// native resources.
		if (timer != null) {
			timer.cancel();
		}
		if (mShootSound != null) {
			mShootSound.release();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		// Destination of the capture. If this extra is missing, new File(null) in
		// saveImageToSDCard throws, and the page closes without RESULT_OK.
		mFilePath = getIntent().getStringExtra("mFilePath");
		cameraCenterView = (RelativeLayout) findViewById(R.id.camera_center);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		// Needed for camera preview on very old Android versions; newer ones set the type
		// themselves.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(new SurfaceCallback());

		final WindowManager wm = this.getWindowManager();
		final int screenWidth = wm.getDefaultDisplay().getWidth();
		final int screenHeight = wm.getDefaultDisplay().getHeight();
		screenW = screenWidth;
		screenH = screenHeight;

		LOG.e("surfaceview", surfaceView.getLayoutParams().width + "|" + screenWidth + "=" + surfaceView.getLayoutParams().height + "|" + screenHeight);
		// Stretches the preview to the full display size read above, for example 1920x1080 in
		// landscape, before layout runs.
		surfaceView.getLayoutParams().width = screenWidth;
		surfaceView.getLayoutParams().height = screenHeight;
		LOG.e("surfaceView.getX()", surfaceView.getX() + "");
		LOG.e("surfaceview", surfaceView.getLayoutParams().width + "|" + screenWidth + "=" + surfaceView.getLayoutParams().height + "|" + screenHeight);

		surfaceView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// A tap, real or simulated, only starts autofocus; whether a picture follows
				// depends on isClickButton when the focus result comes back.
				if (v != null && mCamera != null) {
					LOG.e("onClick", "click touch");
					mCamera.autoFocus(new AutoFocusCallback(){
						@Override
						public void onAutoFocus(boolean b, Camera camera) {
							if (isClickButton) { // 如果点击按钮
								if (mCamera != null) {
									mCamera.takePicture(null, null, new CameraPictureCallback());
								}
							}
							isClickButton = false;
						}
					});
				}
			}
		});

		// Created on the main thread in onCreate, so its messages are handled there. Each one taps
		// the preview 20 px right of and below cameraCenterView's top-left position in the window.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				LOG.e("timer loop", "---");
				int[] position = new int[2];
				cameraCenterView.getLocationInWindow(position);
				setSimulateClick(surfaceView, position[0] + 20, position[1] + 20);
				super.handleMessage(msg);
			}
		};

		task = new TimerTask(){
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;

				handler.sendMessage(message);
			}
		};
		// The task runs on the timer's background thread, so it only posts a message; the handler
		// was created on the main thread, and the simulated tap then runs there, where touching
		// views is allowed. The first tap comes after 2 s, then one every 5 s, until
		// takePictureClick or onDestroy cancels the timer.
		timer.schedule(task, 2000, 5000); // 延时2000ms，每隔5000ms执行一次task

	}

	/**
	 * Decodes a bitmap from the app's assets. It returns null and prints the stack trace if the
	 * asset cannot be opened.
	 */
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
	 * Picks a picture size, stops the timer, then captures with a shutter sound. The size is the
	 * first supported one, in the camera's list order, whose longer side is at least the screen's
	 * longer side. For example, a 1920x1080 screen with sizes [1280x720, 1920x1080, 4000x3000]
	 * gets 1920x1080. If no size is large enough, the earlier picture size stays.
	 */
	public void takePictureClick(View v) {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		final WindowManager wm = this.getWindowManager();
		final int scrMax = Math.max(wm.getDefaultDisplay().getWidth(), wm.getDefaultDisplay().getHeight());
		int len = sizes.size();
		if (scrMax > 0) {
			for (int i = 0; i < len; i++) {
				if (scrMax <= Math.max(sizes.get(i).width, sizes.get(i).height)) {
					parameters.setPictureSize(sizes.get(i).width, sizes.get(i).height);
					LOG.e("==setpicturesizeONtackpicture=", sizes.get(i).width + " " + sizes.get(i).height);
					break;
				}
			}
		}
		// The parameters must be applied before takePicture for the chosen size to govern this
		// shot.
		mCamera.setParameters(parameters);
		LOG.e("==getPreviewSize=", parameters.getPreviewSize().width + " " + parameters.getPreviewSize().height);
		LOG.e("==getPictureSize=", parameters.getPictureSize().width + " " + parameters.getPictureSize().height);

		// Stops the periodic simulated taps so no further autofocus requests start once the
		// capture begins.
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		if (mCamera != null) {
			try {
				// Exceptions from takePicture are printed and the page stays open.
				mCamera.takePicture(new ShutterCallback(){

					@Override
					public void onShutter() {
						playAudio();
					}
				}, null, new CameraPictureCallback());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays the system camera click only when the notification stream volume is non-zero, so a
	 * silenced device stays quiet. MediaPlayer.create returns null when it cannot prepare the
	 * file, which the inner null check covers.
	 */
	private void playAudio() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			final int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			if (notificationVolume != 0) {
				if (mShootSound == null) {
					mShootSound = MediaPlayer.create(CameraActivity.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
				}
				if (mShootSound != null) {
					mShootSound.start();
				}

			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Leaves without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void cancelClick(View view) {
		finish();
	}

	/**
	 * Fakes a tap by passing a down event, and an up event 1000 ms later in event time at the same
	 * point, straight to the view's onTouchEvent, skipping normal dispatch. For a clickable view
	 * the up event runs its click listener. Both events are recycled afterwards because
	 * MotionEvent.obtain draws them from a pool.
	 */
	public void setSimulateClick(View view, float x, float y) {
		LOG.e("onClick", "click setSimulateClick" + x + " " + y);
		long downTime = SystemClock.uptimeMillis();
		MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
		downTime += 1000;
		MotionEvent upEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP, x, y, 0);
		view.onTouchEvent(downEvent);
		view.onTouchEvent(upEvent);
		downEvent.recycle();
		upEvent.recycle();
	}

	/**
	 * Writes the JPEG bytes to mFilePath, creating missing parent folders and overwriting an
	 * existing file, and returns the absolute path. The stream is closed in finally, and an
	 * IOException still reaches the caller.
	 */
	public String saveImageToSDCard(byte[] data) throws IOException {
		File jpgFile = new File(mFilePath);
		if (!jpgFile.getParentFile().exists()) {
			jpgFile.getParentFile().mkdirs();
		}
		FileOutputStream outputStream = new FileOutputStream(jpgFile);// 文件输出流
		try {
			outputStream.write(data); // 写入sd卡中
		}
		finally {
			outputStream.close();// 关闭输出流
		}
		return jpgFile.getAbsolutePath();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// The repeat-count check makes holding the key down take only one picture. The event
			// is still passed on to super.
			case KeyEvent.KEYCODE_CAMERA: // 这里是硬件拍照按钮的功能键ID
				if (mCamera != null && event.getRepeatCount() == 0) {
					mCamera.takePicture(null, null, new CameraPictureCallback());
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Maps display rotation to preview rotation as (90 − rotation in degrees + 360) mod 360:
	 * ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives 180.
	 * Any other value leaves 0.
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
	 * Runs once per capture. On success it sets RESULT_OK and finishes; on any exception it only
	 * finishes, so the caller gets no success result.
	 */
	final class CameraPictureCallback implements PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				saveImageToSDCard(data);
				CameraActivity.this.setResult(Activity.RESULT_OK);// RESULT_OK
																				// 是-1
				CameraActivity.this.finish();
			}
			catch (Exception e) {
				e.printStackTrace();
				CameraActivity.this.finish();
			}
		}
	}

	private final class SurfaceCallback implements SurfaceHolder.Callback {

		// 拍照状态变化时调用该方法
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try {
				// If surfaceCreated could not open the camera, mCamera is null and this line
				// throws, and the catch then closes the page.
				mParameters = mCamera.getParameters();
				mParameters.setPictureFormat(PixelFormat.JPEG);
				mParameters.setPreviewFrameRate(5);
				mParameters.setJpegQuality(100);
				mParameters.setFocusMode(Parameters.FOCUS_MODE_FIXED);
				setParamsSize(width, height);
			}
			catch (Exception e) {
				e.printStackTrace();
				CameraActivity.this.finish();
			}
		}

		/**
		 * Takes the first entry of each supported list, in the order the camera reports it, for
		 * picture size and then preview size. It falls back to the surface's own width and height
		 * when a list is null or empty.
		 */
		private void setParamsSize(int width, int height) {
			List<Size> supportedPictureSizes = mParameters.getSupportedPictureSizes(); // 获取支持保存图片的尺寸
			if (supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
				LOG.e("==setpicturesize=", supportedPictureSizes.get(0).width + " " + supportedPictureSizes.get(0).height);
				mParameters.setPictureSize(supportedPictureSizes.get(0).width, supportedPictureSizes.get(0).height); // 修改这里设置图片大小；
			} else {
				// 如果获得传入的尺寸为空，设置为当前拍照大小
				mParameters.setPictureSize(width, height);
			}

			try {
				List<Size> supportedPreviewSizes = mParameters.getSupportedPreviewSizes(); // 获取预览支持的尺寸
				if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
					LOG.e("=previewsize==", supportedPreviewSizes.get(0).width + " " + supportedPreviewSizes.get(0).height);
					mParameters.setPreviewSize(supportedPreviewSizes.get(0).width, supportedPreviewSizes.get(0).height);
				} else {
					mParameters.setPreviewSize(width, height);
				}

			}
			catch (Exception e) {
				// 出现异常有可能设置尺寸过大或过小
				List<Size> supportedPreviewSizes = mParameters.getSupportedPreviewSizes(); // 获取预览支持的尺寸
				if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
					LOG.e("=previewsize catch==", supportedPreviewSizes.get(0).width + " " + supportedPreviewSizes.get(0).height);
					mParameters.setPreviewSize(supportedPreviewSizes.get(0).width, supportedPreviewSizes.get(0).height);
				} else {
					mParameters.setPreviewSize(width, height);
				}
			}
			LOG.e("==getPreviewSize2=", mParameters.getPreviewSize().width + " " + mParameters.getPreviewSize().height);
			LOG.e("==getPictureSize2=", mParameters.getPictureSize().width + " " + mParameters.getPictureSize().height);
		}

		// 开始拍照时调用该方法
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Camera.open opens the first back-facing camera.
				mCamera = Camera.open();
				// Must run after Camera.open and before setFixedSize, which reads the maxSize it
				// fills.
				getMaxParamsSize();
				// Fixes the surface buffer to the chosen preview size so it matches the frames the
				// camera sends.
				holder.setFixedSize(maxSize.width, maxSize.height);
				// The display has to be attached before startPreview below.
				mCamera.setPreviewDisplay(holder);
				mCamera.setDisplayOrientation(getPreviewDegree(CameraActivity.this));
				Camera.Parameters parameters = mCamera.getParameters();
				List<String> focusModes = parameters.getSupportedFocusModes(); // 加载对焦模式
				// Auto focus is requested only when the camera lists it, so the tap-triggered
				// autoFocus calls run in a supported mode.
				if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO); // 对焦模式：自动
				}
				mCamera.setParameters(parameters);
				mCamera.startPreview(); // 开始预览
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Preview sizes are reported in landscape, width greater than height, so the surface's longer
		 * side is compared with the width. An exact match is returned first. Otherwise the size with
		 * the closest aspect ratio wins, and among equal ratios the first one in the list. For a
		 * 1080x1920 surface the target is 1920/1080 ≈ 1.78. This returns null only when the list
		 * is empty.
		 */
		protected Camera.Size getCloselyPreSize(int surfaceWidth, int surfaceHeight, List<Camera.Size> preSizeList) {

			int reqWidth = Math.max(surfaceWidth, surfaceHeight);
			int reqHeight = Math.min(surfaceWidth, surfaceHeight);

			Camera.Size retSize = null;
			// 若摄像机支持的分辨率中有大小等于SurfaceView的，则返回即可
			for (Camera.Size size : preSizeList) {
				if (size.width == reqWidth && size.height == reqHeight) {
					return size;
				}
			}

			float reqRatio = ((float) reqWidth) / reqHeight;

			float curRatio, deltaRatio;
			float deltaRatioMin = Float.MAX_VALUE;
			for (Camera.Size size : preSizeList) {
				curRatio = ((float) size.width) / size.height;
				deltaRatio = Math.abs(reqRatio - curRatio);
				if (deltaRatio < deltaRatioMin) {
					deltaRatioMin = deltaRatio;
					retSize = size;
				}
			}

			return retSize;
		}

		/**
		 * Stores the widest supported preview size in maxSize, the first of equal widths winning,
		 * then replaces it with getCloselyPreSize's pick for the view's current size whenever that
		 * pick is non-null. For a 1920x1080 view and sizes [1280x720, 1920x1080, 640x480], both
		 * steps give 1920x1080.
		 */
		private void getMaxParamsSize() {
			List<Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
			if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
				for (Size supportedSize : supportedPreviewSizes) {
					if (maxSize == null || supportedSize.width > maxSize.width) {
						maxSize = supportedSize;
					}
				}
			}
			Size pSize = getCloselyPreSize(surfaceView.getWidth(), surfaceView.getHeight(), supportedPreviewSizes);
			if (pSize != null) {
				maxSize = pSize;
			}
			LOG.e("TST", "pSize :" + pSize.width + "  " + pSize.height);
			LOG.e("TST", "maxSize :" + maxSize.width + "  " + maxSize.height);
		}

		// 结束拍照时调用该方法
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Release frees the camera for other apps, and resetting the field keeps later
			// callbacks from using a released camera.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}
}
