/*
 * Builds the home-screen widget with the layout its provider metadata names, then clicks through
 * it: the switch starts Chameleon_ServiceAR, a second click stops it, and the settings button
 * opens Chameleon_Activity.
 */
package garrano.apps.chameleon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widget: its switch toggles the service and its settings button opens the app. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	@Test
	public void switchTogglesTheServiceAndSettingsOpensTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(app);
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, Chameleon_Widget.class), PackageManager.GET_META_DATA);
		// Reads the appwidget provider XML that the receiver's metadata points to, so the test
		// uses the widget's real initial layout.
		XmlResourceParser provider = app.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		// Skips to the root element, whose attributes hold initialLayout.
		while (provider.next() != XmlResourceParser.START_TAG) {}
		int layout = provider.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
		int id = shadowOf(manager).createWidget(Chameleon_Widget.class, layout);
		View widget = shadowOf(manager).getViewFor(id);

		widget.findViewById(R.id.widget_switcher).performClick();
		// Runs whatever the click queued on the main looper, so the service start is recorded
		// before it is read.
		ShadowLooper.idleMainLooper();
		Intent started = shadowApp.getNextStartedService();
		assertEquals(Chameleon_ServiceAR.class.getName(), started.getComponent().getClassName());
		// create() runs the service's start-up, which stores it as active, as ActivityTest
		// asserts; the second click then leads to a stop.
		ServiceController<Chameleon_ServiceAR> service = Robolectric.buildService(Chameleon_ServiceAR.class, started).create();

		widget.findViewById(R.id.widget_switcher).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Chameleon_ServiceAR.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		// Destroying the service clears its active flag before the settings button is tried.
		service.destroy();

		widget.findViewById(R.id.widget_settings).performClick();
		assertEquals(Chameleon_Activity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
	}
}
