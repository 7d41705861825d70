/*
 * Drives the launched main screen and checks three flows. The start button alternately starts and
 * stops Chameleon_ServiceAR and swaps its image. The settings dialog writes stream choices to
 * shared preferences only on OK or Default. Test mode stops the sampler, shows the ring volume in
 * a progress dialog and runs the sampler in test mode until the dialog is dismissed. Starts and
 * stops are read in order from the shadow application's queues, and a service is built by hand
 * from the recorded intent, since a click only records the request.
 */
package garrano.apps.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's jobs: the on/off button, the settings dialog and test mode. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

	/**
	 * Each test gets its own activity, launched as the launcher would launch it; app is the shadow
	 * whose started and stopped service queues the tests consume in order.
	 */
	private final Activity activity = LaunchTest.launch();
	private final ShadowApplication app = shadowOf(activity.getApplication());

	/**
	 * launch() throws a checked ClassNotFoundException inside a field initializer, so Java
	 * requires every constructor to declare it.
	 */
	public ActivityTest() throws Exception {}

	/**
	 * Clicks the settings menu item and returns the dialog it shows, taken as the latest one the
	 * shadow recorded.
	 */
	private Dialog openSettings() {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		return ShadowDialog.getLatestDialog();
	}

	private static CheckBox box(Dialog dialog, int id) {
		return (CheckBox) dialog.findViewById(id);
	}

	@Test
	public void startButtonStartsAndStopsTheService() throws Exception {
		activity.findViewById(R.id.main_start).performClick();
		Intent started = app.getNextStartedService();
		assertEquals(Chameleon_ServiceAR.class.getName(), started.getComponent().getClassName());
		assertEquals(R.drawable.web_hi_res_512, LaunchTest.imageOf(activity));
		// create() runs the service's own start-up, which the next line shows to store
		// ServiceActive as true.
		ServiceController<Chameleon_ServiceAR> service = Robolectric.buildService(Chameleon_ServiceAR.class, started).create();
		assertTrue(Chameleon_Tools.ReadVolumeStatusFromSP(activity, Chameleon_Defs.ServiceActive));

		activity.findViewById(R.id.main_start).performClick();
		assertEquals(Chameleon_ServiceAR.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.web_hi_res_512_hal, LaunchTest.imageOf(activity));
		// Destroying the service clears ServiceActive, so the fresh launch below starts with the
		// off image.
		service.destroy();
		assertFalse(Chameleon_Tools.ReadVolumeStatusFromSP(activity, Chameleon_Defs.ServiceActive));
		assertEquals(R.drawable.web_hi_res_512_hal, LaunchTest.imageOf(LaunchTest.launch()));
	}

	@Test
	public void settingsDialogSavesOkAndDefaultButNotCancel() {
		Dialog dialog = openSettings();
		assertTrue(dialog.isShowing());
		assertEquals("Chameleon configuration", shadowOf(dialog).getTitle());
		// Every stream box except ring, plus the silent-mode box; all start unchecked while ring
		// starts checked, which are the defaults the first asserts pin.
		int[] streams = {R.id.checkBox_alarm, R.id.checkBox_dtmf, R.id.checkBox_music, R.id.checkBox_notification,
				R.id.checkBox_system, R.id.checkBox_voicecall, R.id.checkBox_silentmode};
		assertTrue(box(dialog, R.id.checkBox_ring).isChecked());
		for (int id : streams) {
			assertFalse(box(dialog, id).isChecked());
			box(dialog, id).setChecked(true);
		}
		box(dialog, R.id.checkBox_ring).setChecked(false);
		dialog.findViewById(R.id.button_ok).performClick();
		assertFalse(dialog.isShowing());
		String[] keys = {Chameleon_Defs.VolumeAlarm, Chameleon_Defs.VolumeDTMF, Chameleon_Defs.VolumeMusic,
				Chameleon_Defs.VolumeNotification, Chameleon_Defs.VolumeSystem, Chameleon_Defs.VolumeVoiceCall};
		for (String key : keys) assertTrue(key, Chameleon_Tools.ReadVolumeStatusFromSP(activity, key));
		assertFalse(Chameleon_Tools.ReadVolumeStatusFromSP(activity, Chameleon_Defs.VolumeRing));
		assertTrue(Chameleon_Tools.GetSilentMode(activity));

		// Reopening shows the saved choices; the ring tick set next is then thrown away by Cancel,
		// so VolumeRing stays false.
		dialog = openSettings();
		for (int id : streams) assertTrue(box(dialog, id).isChecked());
		assertFalse(box(dialog, R.id.checkBox_ring).isChecked());
		box(dialog, R.id.checkBox_ring).setChecked(true);
		dialog.findViewById(R.id.button_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(Chameleon_Tools.ReadVolumeStatusFromSP(activity, Chameleon_Defs.VolumeRing));

		// Default writes at once: all streams off except ring, and silent mode off; the next
		// dialog shows the same.
		openSettings().findViewById(R.id.button_default).performClick();
		for (String key : keys) assertFalse(key, Chameleon_Tools.ReadVolumeStatusFromSP(activity, key));
		assertTrue(Chameleon_Tools.ReadVolumeStatusFromSP(activity, Chameleon_Defs.VolumeRing));
		assertFalse(Chameleon_Tools.GetSilentMode(activity));
		dialog = openSettings();
		assertTrue(box(dialog, R.id.checkBox_ring).isChecked());
		assertFalse(box(dialog, R.id.checkBox_silentmode).isChecked());
	}

	@Test
	public void testModeStopsTheRunningServiceShowsTheRingVolumeAndStopsOnDismiss() throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
		activity.findViewById(R.id.main_start).performClick();
		app.getNextStartedService();

		// Test mode first stops the running sampler and shows the off image, then starts it again
		// with the TestMode extra.
		activity.findViewById(R.id.test_mode_dialog).performClick();
		assertEquals(Chameleon_ServiceAR.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.web_hi_res_512_hal, LaunchTest.imageOf(activity));
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(pd.isShowing());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), pd.getMax());
		assertEquals(3, pd.getProgress());
		assertTrue(app.getNextStartedService().getBooleanExtra("TestMode", false));

		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Progress follows the ring volume from a background update, so the test polls up to 30
		// times 100 ms, that is 3 s, for it to reach 5.
		for (int i = 0; i < 30 && pd.getProgress() != 5; i++) Thread.sleep(100);
		assertEquals(5, pd.getProgress());

		// Back dismisses the dialog; idling the main looper runs the dismiss handling, which stops
		// the test-mode service and starts nothing new.
		pd.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(Chameleon_ServiceAR.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertNull(app.getNextStartedService());
		// After dismissal the dialog no longer tracks the volume: 1.5 s after the change to 2, the
		// progress still reads 5.
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		Thread.sleep(1500);
		assertEquals(5, pd.getProgress());
	}
}
