/*
 * Starts Chameleon_Service from its manifest entry, as the system would, with Robolectric's
 * MediaRecorder and a chosen external storage state. With writable storage the service records to
 * the file below, marks itself active, posts its notification and sets the ring; destroying it
 * removes the file, the notification and the flag. Read-only storage or a recorder that fails to
 * prepare must leave the ring, file and notification untouched, with no uncaught exception.
 */
package garrano.apps.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Chameleon_Service, the MediaRecorder sampler that the system or another app starts. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The recording path the tests look for: it must exist only while the service runs.
	 */
	private final File recording = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "myFile.3gp");

	/** Forgets the volumes that services of earlier tests set, as a new process would. */
	@Before
	public void freshProcess() {
		Chameleon_Tools.someoneChangeVolume = false;
		Arrays.fill(Chameleon_Tools.latestVolumeSetByMe, -1);
	}

	/** Starts the service as the system does, from the manifest's declaration. */
	private ServiceController<Chameleon_Service> systemStart() {
		Intent intent = new Intent().setClassName(app, Chameleon_Service.class.getName());
		// resolveService returns null unless the manifest declares a service under this class
		// name, so the start fails early then.
		assertNotNull(app.getPackageManager().resolveService(intent, 0));
		return Robolectric.buildService(Chameleon_Service.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void withStorageItRecordsSetsTheRingAndCleansUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<Chameleon_Service> service = systemStart();
		assertTrue(recording.exists());
		assertTrue(Chameleon_Tools.ReadVolumeStatusFromSP(app, Chameleon_Defs.ServiceActive));
		assertNotNull(shadowOf(notifications).getNotification(Chameleon_Defs.NotificationId));
		// 1.5 s leaves time for at least one sampling round, after which the ring sits at the
		// lowest step, 1.
		Thread.sleep(1500);
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));

		service.destroy();
		assertFalse(recording.exists());
		assertNull(shadowOf(notifications).getNotification(Chameleon_Defs.NotificationId));
		assertFalse(Chameleon_Tools.ReadVolumeStatusFromSP(app, Chameleon_Defs.ServiceActive));
	}

	@Test
	public void withoutWritableStorageItStartsNoRound() throws Exception {
		final List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The service's own thread could throw where the runner cannot see it, so exceptions are
		// collected here, and the previous handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
			int ring = audio.getStreamVolume(AudioManager.STREAM_RING);
			systemStart();
			// Half a second for any round to start; none should, so the ring keeps its earlier
			// volume.
			Thread.sleep(500);
			assertEquals(new ArrayList<Throwable>(), crashes);
			assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING));
			assertFalse(recording.exists());
			assertNull(shadowOf(notifications).getNotification(Chameleon_Defs.NotificationId));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void stoppingMidRoundWaitsForItAndLeavesNoFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServiceController<Chameleon_Service> service = systemStart();
		// 300 ms puts the destroy inside the first round; the 1 s sleep lets that round end, and
		// the file must still be gone afterwards.
		Thread.sleep(300);
		service.destroy();
		Thread.sleep(1000);
		assertFalse(recording.exists());
	}

	/** A microphone that another app holds, so the recorder cannot be prepared. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void prepare() {
			// Thrown from prepare, so recording never starts.
			throw new IllegalStateException("microphone busy");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aBusyMicrophoneLeavesTheRingAlone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Ring 3 is set first so that any change by the service would show.
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		ServiceController<Chameleon_Service> service = systemStart();
		Thread.sleep(1500);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
		service.destroy();
	}
}
