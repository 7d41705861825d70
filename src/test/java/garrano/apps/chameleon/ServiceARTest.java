/*
 * Runs Chameleon_ServiceAR against a scripted microphone: hear installs a ShadowAudioRecord source
 * that fills every read with one level, counts reads and records the reading thread's name. Tests
 * start the service through start, which remembers each controller so stopAll can destroy whatever
 * is still running, then wait on the read counter before checking volumes, the notification and
 * stored flags. Uncaught exceptions on background threads land in crashes, so tests can assert
 * that stopping or a refused microphone throws nothing.
 */
package garrano.apps.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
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
import org.robolectric.shadows.ShadowAudioRecord;

/** Chameleon_ServiceAR: one microphone buffer a round, mapped through Rev4 to the chosen streams. */
@RunWith(RobolectricTestRunner.class)
public class ServiceARTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * reads and readers are written from the sampling thread, hence the atomic counter and the
	 * concurrent set; readMillis is volatile for the same reason.
	 */
	private final AtomicInteger reads = new AtomicInteger();
	private final List<ServiceController<Chameleon_ServiceAR>> started = new ArrayList<>();
	private final Set<String> readers = ConcurrentHashMap.newKeySet();
	private final List<Throwable> crashes = new ArrayList<>();
	private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
	private volatile long readMillis = 0;

	/** Forgets the volumes that services of earlier tests set, as a new process would. */
	@Before
	public void freshProcess() {
		Chameleon_Tools.someoneChangeVolume = false;
		Arrays.fill(Chameleon_Tools.latestVolumeSetByMe, -1);
		// Collects uncaught exceptions from background threads so tests can compare crashes with
		// an empty list; stopAll restores the previous handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void stopAll() {
		// Destroys only the services still in started; stopLast removes the ones a test already
		// stopped, so none is destroyed twice.
		for (ServiceController<Chameleon_ServiceAR> service : started) service.destroy();
		ShadowAudioRecord.clearSource();
		Thread.setDefaultUncaughtExceptionHandler(before);
	}

	/** A microphone that the system refuses, as without the record permission. */
	@Implements(AudioRecord.class)
	public static class RefusedMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return 3584;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] rate, int channelMask, int indexMask,
				int format, int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
			return AudioRecord.ERROR;
		}
	}

	/** The microphone hears samples of this level, alternately positive and negative. */
	private void hear(final int level) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Level 50 fills the buffer with 50, -50, 50, -50 and so on, always for the full
				// requested size.
				for (int i = 0; i < size; i++) data[offset + i] = (short) (i % 2 == 0 ? level : -level);
				reads.incrementAndGet();
				readers.add(Thread.currentThread().getName());
				try {
					// readMillis lets a test hold the sampling thread inside a read, so the
					// service can be stopped mid-round.
					Thread.sleep(readMillis);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return size;
			}
		});
	}

	private ServiceController<Chameleon_ServiceAR> start(Intent intent) {
		ServiceController<Chameleon_ServiceAR> service = Robolectric.buildService(Chameleon_ServiceAR.class, intent).create().startCommand(0, 1);
		started.add(service);
		return service;
	}

	/** Starts the service as the main button does, fed with the given level, and waits for its first round. */
	private void round(int level) throws InterruptedException {
		hear(level);
		// The counter is reset after the new source is installed, so waitFor(1) counts only this
		// service's first read.
		reads.set(0);
		start(new Intent(app, Chameleon_ServiceAR.class));
		waitFor(1);
	}

	/** Destroys the service started last, as stopService does. */
	private void stopLast() {
		started.remove(started.size() - 1).destroy();
	}

	private void waitFor(int rounds) throws InterruptedException {
		// Polls every 50 ms for at most 2.5 s, then waits 200 ms more, because the count rises at
		// the start of a read, before the service has set any volume.
		for (int i = 0; i < 50 && reads.get() < rounds; i++) Thread.sleep(50);
		Thread.sleep(200);
	}

	private int ring() {
		return audio.getStreamVolume(AudioManager.STREAM_RING);
	}

	@Test
	public void startedByTheMainButtonSetsTheRingFromTheRoomAndCleansUp() throws Exception {
		Activity activity = LaunchTest.launch();
		activity.findViewById(R.id.main_start).performClick();
		hear(50);
		start(shadowOf(app).getNextStartedService());
		waitFor(1);
		// Level 50 lies below the default minimum threshold of 200, so the ring gets the lowest
		// step, 1.
		assertEquals(1, ring());
		assertTrue(Chameleon_Tools.ReadVolumeStatusFromSP(app, Chameleon_Defs.ServiceActive));
		assertNotNull(shadowOf(notifications).getNotification(Chameleon_Defs.NotificationId));

		stopLast();
		assertFalse(Chameleon_Tools.ReadVolumeStatusFromSP(app, Chameleon_Defs.ServiceActive));
		assertNull(shadowOf(notifications).getNotification(Chameleon_Defs.NotificationId));
	}

	@Test
	public void rev4RangesSetTheLowestStepTheCurveOrTheMaximum() throws Exception {
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		round(200);
		stopLast();
		assertEquals(1, ring());
		round(1200);
		stopLast();
		// With the default thresholds 200 and 10000, level 1200 is 1000/9800 of the range. Rev4
		// takes its cube root, about 0.467, so a maximum of 7 would give ceil(3.27) = 4.
		assertEquals((int) Math.ceil(max * Math.cbrt(1000.0 / 9800)), ring());
		round(10000);
		stopLast();
		assertEquals(max, ring());

		// With silent mode on, a silent room at level 0 turns the ring fully down.
		Chameleon_Tools.SetSilentMode(app, true);
		round(0);
		stopLast();
		assertEquals(0, ring());
	}

	@Test
	public void dtmfAndVoiceCallFollowTheirSettings() throws Exception {
		// This selection turns DTMF and voice call on and ring off, as the asserts show: the loud
		// room raises both to their maximum while the ring keeps 3.
		Chameleon_Tools.SaveVolumesStatusToSP(app, false, true, false, false, false, false, true);
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		round(20000);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_DTMF), audio.getStreamVolume(AudioManager.STREAM_DTMF));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertEquals(3, ring());
	}

	@Test
	public void anOutsideVolumeChangeStopsTheServiceAndTheNextStartWorks() throws Exception {
		round(10000);
		stopLast();
		// The first round left the ring at its maximum. Setting 3 from outside makes the next
		// round leave the ring alone, record a stop of the service and clear someoneChangeVolume.
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		round(10000);
		assertEquals(3, ring());
		assertEquals(Chameleon_ServiceAR.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(Chameleon_Tools.someoneChangeVolume);

		round(200);
		assertEquals(1, ring());
	}

	@Test
	public void testModeSamplesEverySecondWithoutNotification() throws Exception {
		hear(50);
		start(new Intent(app, Chameleon_ServiceAR.class).putExtra("TestMode", true));
		// Test mode reads again after a second, so two reads arrive within the wait, and no
		// notification is posted.
		waitFor(2);
		assertEquals(2, reads.get());
		assertEquals(1, ring());
		assertNull(shadowOf(notifications).getNotification(Chameleon_Defs.NotificationId));
	}

	@Test
	public void aSecondStartReplacesTheSamplingTimer() throws Exception {
		hear(50);
		ServiceController<Chameleon_ServiceAR> service = start(new Intent(app, Chameleon_ServiceAR.class).putExtra("TestMode", true));
		waitFor(1);
		// The second start, id 2, must cancel the first timer: with both running, reads over 1.5 s
		// would come from two thread names.
		service.startCommand(0, 2);
		readers.clear();
		Thread.sleep(1500);
		assertEquals(1, readers.size());
	}

	@Test
	public void stoppingDuringAReadWaitsForTheRound() throws Exception {
		// Each read now takes 500 ms, and round returns about 200 ms into the first one, so the
		// stop lands mid-read; the sleep lets that read finish before crashes is checked.
		readMillis = 500;
		round(50);
		stopLast();
		Thread.sleep(500);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	@Config(shadows = RefusedMicrophone.class)
	public void aRefusedMicrophoneStartsAndStopsWithoutACrash() throws Exception {
		start(new Intent(app, Chameleon_ServiceAR.class));
		// The 300 ms gives the service's thread time to reach the refused microphone before the
		// stop.
		Thread.sleep(300);
		stopLast();
		assertEquals(new ArrayList<Throwable>(), crashes);
	}
}
