/*
 * Home-screen widget with two buttons. The switcher sends a custom broadcast back to this
 * provider, which starts or stops Chameleon_ServiceAR depending on the stored service-active flag.
 * The settings button opens the main activity. Each update rebuilds the layout and reattaches both
 * click intents for every widget ID.
 */
package garrano.apps.chameleon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class Chameleon_Widget extends AppWidgetProvider {

	private static final String Tag = "Chameleon_Widget";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {	
		
		Chameleon_Tools.Log(Tag, "onUpdate:", 3);
		
        for (int appWidgetId : appWidgetIds) {
        	
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_chameleon_layout);

            // Request code 0 and flags 0 make every widget instance share one PendingIntent for
            // this action.
            Intent intent = new Intent().setAction("garrano.apps.chameleon.SWITCH_SERVICE_STATUS");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_switcher, pendingIntent);
            
            // CLEAR_TASK together with NEW_TASK starts the activity in a fresh task instead of
            // resuming an existing one.
            Intent intentSettings = new Intent(context, Chameleon_Activity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntentSettings = PendingIntent.getActivity(context, 0, intentSettings, 0);
            views.setOnClickPendingIntent(R.id.widget_settings, pendingIntentSettings);
                       
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
            
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	
	@Override
	public void onReceive(Context context, Intent intent) {
		Chameleon_Tools.Log(Tag, "onReceive:"+intent.getAction(), 3);
		// The flag defaults to false when unset, so the first tap starts the service; later taps
		// toggle according to whatever value is stored under that key.
		if (intent.getAction().equals("garrano.apps.chameleon.SWITCH_SERVICE_STATUS")) {
			//Read service status
			boolean currentServiceStatusActive = Chameleon_Tools.ReadVolumeStatusFromSP(context, "garrano.apps.chameleon.ServiceActive");
			Chameleon_Tools.Log(Tag, "currentServiceStatusActive :"+currentServiceStatusActive, 3);
			
			if (!currentServiceStatusActive)
			{
				Intent myIntent = new Intent(context, Chameleon_ServiceAR.class);
				context.startService(myIntent); //Start
			} else {
				Intent myIntent = new Intent(context, Chameleon_ServiceAR.class);
				context.stopService(myIntent); //Stop
			}
		}
		
		// The superclass call still dispatches standard widget broadcasts, such as updates, to
		// onUpdate.
		super.onReceive(context, intent);
	}
	
}
