/*
 * Opens the app's launcher activity as a home screen would and checks that the start button's
 * image reflects the stored ServiceActive flag; launch and imageOf are helpers the other test
 * classes share.
 */
package garrano.apps.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and checks its main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Resolves the launcher entry of the manifest and opens that activity. */
	static Activity launch() throws ClassNotFoundException {
		Context ctx = RuntimeEnvironment.getApplication();
		// Asks the package manager for the launch intent, so the test fails if the manifest's
		// launcher entry names another activity.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		assertEquals(Chameleon_Activity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the returned activity has its views in place.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	static int imageOf(Activity activity) {
		ImageButton start = (ImageButton) activity.findViewById(R.id.main_start);
		// Returns the drawable resource id the button's image was created from, which tests
		// compare with the on and off images.
		return shadowOf(start.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mainScreenShowsTheStoredServiceState() throws Exception {
		Activity off = launch();
		assertEquals(R.drawable.web_hi_res_512_hal, imageOf(off));
		assertNotNull(off.findViewById(R.id.test_mode_dialog));

		Chameleon_Tools.WriteVolumeStatusToSP(off, true, Chameleon_Defs.ServiceActive);
		assertEquals(R.drawable.web_hi_res_512, imageOf(launch()));
	}
}
