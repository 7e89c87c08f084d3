package org.apache.cordova.camera;

import static org.apache.cordova.camera.CameraActivityLauncher.showSurface;
import static org.apache.cordova.camera.CameraActivityLauncher.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.aisheng.zhaozhao.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.DeviceCamera.class)
public class CameraActivityTest {

	/**
	 * Robolectric's shadow camera with the device's own parameters, handed out as copies as a device does, and
	 * known bytes for the JPEG callback.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 42, (byte) 0xFF, (byte) 0xD9 };
		static final Map<String, String> device = new HashMap<>();
		static Camera opened;

		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open() {
			opened = ShadowCamera.open();
			Camera.Parameters parameters = opened.getParameters();
			device.forEach(parameters::set);
			opened.setParameters(parameters);
			return opened;
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
			copy.unflatten(super.getParameters().flatten());
			return copy;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			super.takePicture(shutter, raw, null);
			if (jpeg != null) {
				jpeg.onPictureTaken(JPEG.clone(), camera);
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File photo;

	@Before
	public void setUp() {
		DeviceCamera.device.clear();
		DeviceCamera.opened = null;
		photo = new File(folder.getRoot(), "photo.jpg");
		Uri click = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), click), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private static void assertSaved(Activity activity, File photo) throws Exception {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(DeviceCamera.JPEG, Files.readAllBytes(photo.toPath()));
	}

	@Test
	public void launchOpensCameraInLandscapeWithAutoFocusAndPreviews() {
		DeviceCamera.device.put("focus-mode-values", "fixed,auto");
		DeviceCamera.device.put("focus-mode", "fixed");
		CameraActivity activity = start(CameraActivity.class, photo.getPath());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		showSurface(activity);
		ShadowCamera camera = shadowOf(DeviceCamera.opened);
		assertTrue(camera.isPreviewing());
		assertEquals(CameraActivity.getPreviewDegree(activity), camera.getDisplayOrientation());
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, DeviceCamera.opened.getParameters().getFocusMode());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pageStaysOpenWithASinglePictureSize() {
		DeviceCamera.device.put("picture-size-values", "640x480");
		CameraActivity activity = start(CameraActivity.class, photo.getPath());

		showSurface(activity);

		assertFalse(activity.isFinishing());
	}

}
