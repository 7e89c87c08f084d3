package org.apache.cordova.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.aisheng.zhaozhao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part in starting a camera page: Robolectric stands in for Android and its shadow camera for the
 * device. Run it with {@code mvn -q test -Dtest=CameraActivityLauncher -DmFilePath=target/photo.jpg}, adding
 * {@code -Dactivity=CameraActivity_bac} for the older page.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityLauncher {

	/** Starts the page from an Intent whose extra mFilePath is where the JPEG is written. */
	static <T extends Activity> T start(Class<T> page, String filePath) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), page).putExtra("mFilePath", filePath);
		return Robolectric.buildActivity(page, intent).setup().get();
	}

	/** Creates the page's preview surface, then reports its size, as the window system does. */
	static void showSurface(Activity activity) {
		SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceView);
		SurfaceHolder holder = surfaceView.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, surfaceView.getWidth(), surfaceView.getHeight());
	}

	@Test
	public void launch() throws ClassNotFoundException {
		ShadowLog.stream = System.out;
		String page = CameraActivity.class.getPackage().getName() + "." + System.getProperty("activity", "CameraActivity");
		showSurface(start(Class.forName(page).asSubclass(Activity.class), System.getProperty("mFilePath")));
	}
}
