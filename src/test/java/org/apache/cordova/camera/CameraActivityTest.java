/*
 * Robolectric tests for both camera pages, CameraActivity and CameraActivity_bac, started and
 * given a preview surface through the launcher's start and showSurface helpers. DeviceCamera
 * replaces Robolectric's camera shadow, and its static fields hold the shared state: the
 * parameters a device reports, the camera last opened and whether opening fails. Tests fill device
 * before calling start, because open copies those values into each new camera. setUp resets that
 * state before every test and registers the shutter click sound so the media player shadow can
 * load it.
 */
package org.apache.cordova.camera;

import static org.apache.cordova.camera.CameraActivityLauncher.showSurface;
import static org.apache.cordova.camera.CameraActivityLauncher.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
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
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Config shadows setting installs DeviceCamera for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.DeviceCamera.class)
public class CameraActivityTest {

	/**
	 * Robolectric's shadow camera with the device's own parameters, handed out as copies as a device does, and
	 * known bytes for the JPEG callback.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * assertSaved compares the written file with these bytes, so a page must write the
		 * callback data unchanged.
		 */
		static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 42, (byte) 0xFF, (byte) 0xD9 };
		/**
		 * Parameter keys and values, for example "focus-mode-values" to "fixed,auto", applied on
		 * every open.
		 */
		static final Map<String, String> device = new HashMap<>();
		/**
		 * The camera from the latest open, which tests use to reach its shadow state.
		 */
		static Camera opened;
		/**
		 * While true, open throws, as it does when another process holds the camera.
		 */
		static boolean held;

		@RealObject
		private Camera camera;

		@Implementation
		protected static Camera open() {
			if (held) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// Later gets and sets on opened go through this class's getParameters.
			opened = ShadowCamera.open();
			Camera.Parameters parameters = opened.getParameters();
			device.forEach(parameters::set);
			opened.setParameters(parameters);
			return opened;
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			// A new Parameters bound to this camera, filled by a flatten and unflatten round trip,
			// so a page's edits reach the camera only through setParameters.
			Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
			copy.unflatten(super.getParameters().flatten());
			return copy;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shadow gets null for the JPEG callback so the page receives only the known bytes
			// below, delivered before takePicture returns.
			super.takePicture(shutter, raw, null);
			if (jpeg != null) {
				// A clone, so a page that changes the array cannot alter the bytes assertSaved
				// expects.
				jpeg.onPictureTaken(JPEG.clone(), camera);
			}
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File photo;

	@Before
	public void setUp() {
		// Static fields outlive a test, so values from one test would otherwise reach the next.
		DeviceCamera.device.clear();
		DeviceCamera.opened = null;
		DeviceCamera.held = false;
		photo = new File(folder.getRoot(), "photo.jpg");
		Uri click = Uri.parse("file:///system/media/audio/ui/camera_click.ogg");
		// Registered with a 500 ms duration; without media info for this source, preparing the
		// click sound would fail.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), click), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	private void assertSaved(Activity activity) throws Exception {
		// A successful shot finishes the page with RESULT_OK and leaves exactly the JPEG bytes in
		// the file.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(DeviceCamera.JPEG, Files.readAllBytes(photo.toPath()));
	}

	@Test
	public void launchOpensCameraInLandscapeWithAutoFocusAndPreviews() {
		// The device offers auto focus but starts in fixed, so the last assertion shows the page
		// switched the mode itself.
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
	public void shutterSetsScreenSizedPictureSizeClicksAndSavesIntoNewFolders() throws Exception {
		// A volume above zero makes the page create and play mShootSound.
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
		// Neither folder exists yet, so the save must create them.
		photo = new File(folder.getRoot(), "new/dir/photo.jpg");
		CameraActivity activity = start(CameraActivity.class, photo.getPath());
		showSurface(activity);

		activity.findViewById(R.id.take_picture).performClick();

		// the screen's longer side is 470, so of 320x240, 640x480 and 800x600 the first that covers it
		Camera.Size size = DeviceCamera.opened.getParameters().getPictureSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		assertTrue(activity.mShootSound.isPlaying());
		assertSaved(activity);
	}

	@Test
	public void shutterIsSilentAtNotificationVolumeZero() throws Exception {
		// At volume 0 the page creates no sound player at all.
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		CameraActivity activity = start(CameraActivity.class, photo.getPath());
		showSurface(activity);

		activity.findViewById(R.id.take_picture).performClick();

		assertNull(activity.mShootSound);
		assertSaved(activity);
	}

	@Test
	public void cameraKeyTakesOnePicturePerPressOverwritingTheFile() throws Exception {
		for (Class<? extends Activity> page : new Class[] { CameraActivity.class, CameraActivity_bac.class }) {
			// Eight bytes, longer than the five-byte JPEG, so assertSaved passes only if the page
			// replaces the whole file rather than writing over its start.
			Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
			Activity activity = start(page, photo.getPath());
			showSurface(activity);
			long now = SystemClock.uptimeMillis();

			// A repeat count of 1 marks a held key; the page must ignore it and stay open.
			activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 1));
			assertFalse(page.getSimpleName(), activity.isFinishing());

			// A repeat count of 0 is a fresh press, which takes the picture.
			activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0));
			assertSaved(activity);
		}
	}

	@Test
	public void cancelAFailedSaveOrAHeldCameraClosesWithNoResultAndNoFile() {
		for (Class<? extends Activity> page : new Class[] { CameraActivity.class, CameraActivity_bac.class }) {
			// Three pages that must each close as cancelled: by the cancel button, with no save
			// path, and with the camera held.
			Activity cancelled = start(page, photo.getPath());
			showSurface(cancelled);
			cancelled.findViewById(R.id.cancel).performClick();

			Activity unsaved = start(page, null); // no path to save to
			showSurface(unsaved);
			unsaved.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));

			// Opening throws, so the shutter cannot shoot.
			DeviceCamera.held = true; // by another app
			Activity blocked = start(page, photo.getPath());
			showSurface(blocked);
			blocked.findViewById(R.id.take_picture).performClick();
			DeviceCamera.held = false;

			for (Activity activity : new Activity[] { cancelled, unsaved, blocked }) {
				assertTrue(page.getSimpleName(), activity.isFinishing());
				assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
			}
			// All three pages share the path, so no file proves none of them saved.
			assertFalse(photo.exists());
		}
	}

	@Test
	public void focusTimerTapsTheCentreFrameCornerUntilTheShutterOrDestroy() throws Exception {
		// Built without an Intent; it is used only to check that destroying the page cancels its
		// timer.
		ActivityController<CameraActivity> closed = Robolectric.buildActivity(CameraActivity.class).setup();
		closed.pause().stop().destroy();
		Timer closedTimer = ReflectionHelpers.getField(closed.get(), "timer");
		// Timer.schedule throws IllegalStateException once the timer is cancelled.
		assertThrows(IllegalStateException.class, () -> closedTimer.schedule(new TimerTask() { // as it is cancelled
			@Override
			public void run() {
			}
		}, 0));
		// Taken before launch, so the 4 s bound and the 8 s wait below count from the page's
		// start.
		long started = System.currentTimeMillis();
		CameraActivity activity = start(CameraActivity.class, photo.getPath());
		showSurface(activity);
		ShadowCamera camera = shadowOf(DeviceCamera.opened);
		// The focus timer fires on its own thread, so the loop sleeps and runs the main looper
		// until focus is requested or 4 s pass.
		while (!camera.hasRequestedAutoFocus() && System.currentTimeMillis() - started < 4000) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertTrue(camera.hasRequestedAutoFocus());
		int[] corner = new int[2];
		activity.findViewById(R.id.camera_center).getLocationInWindow(corner);
		// The tap lands 20 px inside the centre frame's top-left corner; a corner at (100, 200)
		// gives "click setSimulateClick120.0 220.0".
		String tap = "click setSimulateClick" + (corner[0] + 20f) + " " + (corner[1] + 20f);
		assertTrue(ShadowLog.getLogsForTag("onClick").stream().anyMatch(log -> log.msg.equals(tap)));

		// Completing the request clears the shadow's pending focus, so the final check sees only a
		// request made after the shutter.
		camera.invokeAutoFocusCallback(true, DeviceCamera.opened);
		activity.findViewById(R.id.take_picture).performClick();
		// the timer's second tap would come 7 s after the start
		Thread.sleep(Math.max(0, started + 8000 - System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing asked for focus again after the shutter.
		assertFalse(camera.hasRequestedAutoFocus());
	}

	@Test
	public void previewTakesTheClosestSizeAndSurfaceDestroyedReleasesTheCamera() {
		// surface width, height, the device's preview sizes, and the size expected
		String[][] cases = {
				{ "480", "640", "320x240,640x480", "640x480" }, // an exact match before the first of equal ratios
				{ "360", "640", "320x240,1280x720,1920x1080", "1280x720" }, // else the first of the closest ratio
				{ "640", "360", "320x240,1280x720", "1280x720" }, // a landscape surface
		};
		for (String[] c : cases) {
			// The sizes must be set before start, since open copies them into the camera.
			DeviceCamera.device.put("preview-size-values", c[2]);
			CameraActivity activity = start(CameraActivity.class, photo.getPath());
			SurfaceView surfaceView = (SurfaceView) activity.findViewById(R.id.surfaceView);
			// Laid out by hand because showSurface is not used here, so the page reads these
			// dimensions.
			surfaceView.layout(0, 0, Integer.parseInt(c[0]), Integer.parseInt(c[1]));
			String[] fixedSize = new String[1];
			// A holder that records setFixedSize as "WxH" and does nothing for any other call.
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { SurfaceHolder.class }, (proxy, method, args) -> {
				if (method.getName().equals("setFixedSize")) {
					fixedSize[0] = args[0] + "x" + args[1];
				}
				return null;
			});
			// The first callback registered on the surface is the page's own.
			SurfaceHolder.Callback callback = shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().iterator().next();

			callback.surfaceCreated(holder);
			// For 360x640 the ratio 720/1280 = 0.5625 is shared by 1280x720 and 1920x1080, and the
			// earlier one is expected.
			assertEquals(c[3], fixedSize[0]);

			callback.surfaceDestroyed(holder);
			// Destroying the surface must release the camera.
			assertTrue(shadowOf(DeviceCamera.opened).isReleased());
		}
	}

	@Test
	public void pageStaysOpenWithASinglePictureSize() {
		// With one picture size only, choosing a size must still leave the page open.
		DeviceCamera.device.put("picture-size-values", "640x480");
		CameraActivity activity = start(CameraActivity.class, photo.getPath());

		showSurface(activity);

		assertFalse(activity.isFinishing());
	}

	@Test
	public void olderPageShowsTheOverlayAndShootsOnceFocused() throws Exception {
		CameraActivity_bac activity = start(CameraActivity_bac.class, photo.getPath());
		showSurface(activity);
		BitmapDrawable overlay = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView)).getDrawable();
		// The overlay bitmap is 120 px wide.
		assertEquals(120, overlay.getBitmap().getWidth());
		assertEquals("100", DeviceCamera.opened.getParameters().get("jpeg-quality")); // as surfaceChanged sets it

		activity.findViewById(R.id.take_picture).performClick();
		// The older page shoots only after focus succeeds, so running the looper alone leaves it
		// open.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());

		// A successful focus result triggers the shot and the save.
		shadowOf(DeviceCamera.opened).invokeAutoFocusCallback(true, DeviceCamera.opened);
		assertSaved(activity);
	}
}
