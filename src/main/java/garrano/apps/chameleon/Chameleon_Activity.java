/*
 * Main screen of the app: a large button starts or stops Chameleon_ServiceAR, the menu opens a
 * dialog that edits which volume streams are stored as enabled along with a silent-mode setting,
 * and a test button runs the service in test mode while a progress dialog shows the ring volume.
 * onClick and onDismiss are shared listeners for every button and for both dialogs, telling them
 * apart by view id or by dialog identity. A test runs from startTest to stopTest; timer is
 * non-null exactly in between, and onDestroy relies on that to end a test left running.
 */
package garrano.apps.chameleon;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

public class Chameleon_Activity extends Activity implements View.OnClickListener,DialogInterface.OnDismissListener
{
	//definitions
	private static String Tag = "Chameleon_Activity";
	
	private ImageButton  startButton = null;
	/**
	 * Mirrors the stored service flag only at creation; after that it is flipped locally whenever
	 * this screen starts or stops the service.
	 */
	private boolean      serviceActive = false;
	/**
	 * Built once in onCreate and reused; onOptionsItemSelected refills its checkboxes from storage
	 * before each show.
	 */
	private Dialog       volumesDialog = null;
	
	//dialog items
	private CheckBox     volumeAlarm = null;
	private CheckBox     volumeDTMF = null;
	private CheckBox     volumeMusic = null;
	private CheckBox     volumeNotification = null;
	private CheckBox     volumeRing = null;
	private CheckBox     volumeSystem = null;
	private CheckBox     volumeVoiceCall = null;
	private CheckBox 	 silentMode = null;
	private Button       cancelB = null;
	private Button       okB = null;
	private Button       defaultB = null;
	private Button 		 testModeDialogB = null;
	/**
	 * Non-null only while a test runs; stopTest cancels it and clears it together with
	 * currentVolumeUpdater.
	 */
	private Timer   	 timer = null;
	private UpdateCurrentVolume   currentVolumeUpdater = null;
	/**
	 * Test-mode ring volume bar, updated from the timer thread by UpdateCurrentVolume; dismissing
	 * it ends the test.
	 */
	private ProgressDialog pd = null;

	
	//methods
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {    	
        super.onCreate(savedInstanceState);
        
        //read initial status
        setContentView(R.layout.activity_chameleon_layout);
        
        // The services write this flag true in their onCreate and false in onDestroy, so it picks
        // the start image matching the last recorded state.
        serviceActive = Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.ServiceActive);  
        //main button default
        startButton = (ImageButton)findViewById(R.id.main_start); 
        startButton.setOnClickListener(this);
        startButton.setImageResource(serviceActive? R.drawable.web_hi_res_512:R.drawable.web_hi_res_512_hal);
        testModeDialogB = (Button)findViewById(R.id.test_mode_dialog);
        testModeDialogB.setOnClickListener(this);
        //config dialog box
        volumesDialog = new Dialog(this);
        volumesDialog.setContentView(R.layout.volumes_chooser);
        volumesDialog.setOnDismissListener(this);
        volumesDialog.setTitle("Chameleon configuration");
        //config dialog box buttons
        volumeAlarm = (CheckBox)volumesDialog.findViewById(R.id.checkBox_alarm);
        volumeDTMF = (CheckBox)volumesDialog.findViewById(R.id.checkBox_dtmf);
        volumeMusic = (CheckBox)volumesDialog.findViewById(R.id.checkBox_music);
        volumeNotification = (CheckBox)volumesDialog.findViewById(R.id.checkBox_notification);
        volumeRing = (CheckBox)volumesDialog.findViewById(R.id.checkBox_ring);
        volumeSystem = (CheckBox)volumesDialog.findViewById(R.id.checkBox_system);
        volumeVoiceCall = (CheckBox)volumesDialog.findViewById(R.id.checkBox_voicecall);
        silentMode = (CheckBox)volumesDialog.findViewById(R.id.checkBox_silentmode);
        defaultB = (Button)volumesDialog.findViewById(R.id.button_default);
        cancelB = (Button)volumesDialog.findViewById(R.id.button_cancel);
        okB = (Button)volumesDialog.findViewById(R.id.button_ok);
        defaultB.setOnClickListener(this);
        cancelB.setOnClickListener(this);
        okB.setOnClickListener(this);
        //configure progress dialog
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setOnDismissListener(this);
        pd.setTitle("Cahmeleon test mode");
        pd.setMessage("Current ringer volume");
        
      
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.activity_chameleon_layout, menu);
        return true;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
			case R.id.main_start:
				// No TestMode extra is added, so ServiceAR's onStartCommand reads false and
				// schedules its 30-second rounds with the notification.
				if(serviceActive==false)
			        //enable service
			        {
						startButton.setImageResource(R.drawable.web_hi_res_512);    
						startService(new Intent(Chameleon_Activity.this,Chameleon_ServiceAR.class));
			        }
			        else
			        //disable service
			        {
						startButton.setImageResource(R.drawable.web_hi_res_512_hal);    
						stopService(new Intent(Chameleon_Activity.this,Chameleon_ServiceAR.class));
			        }
				// Flipped once after either branch, so the flag ends up true after a start and
				// false after a stop.
				serviceActive = !(serviceActive);
				break;
			// Cancel saves nothing; its dismiss reaches onDismiss but does not stop a test, since
			// only pd does that.
			case R.id.button_cancel:{volumesDialog.dismiss();			 break;}
			case R.id.button_ok:    {SaveConfigData();	    		 volumesDialog.dismiss();break;} 
			case R.id.button_default:{DefaultConfigData();			 volumesDialog.dismiss();break;}
			case R.id.test_mode_dialog:
			{
				// A running normal-mode service is stopped first and the flag and image are reset,
				// so the main button shows it as stopped once the test begins.
				if(serviceActive)
		        //disable service
		        {
					startButton.setImageResource(R.drawable.web_hi_res_512_hal);    
					stopService(new Intent(Chameleon_Activity.this,Chameleon_ServiceAR.class));
					serviceActive = !(serviceActive);
		        }
		        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
				int audioMaxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				int audioCurrVol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				// The bar is scaled to the ring stream's own range; for example, a maximum of 7
				// with a current volume of 5 fills five of seven steps.
				pd.setMax(audioMaxVol);
				pd.show();
				pd.setProgress(audioCurrVol);
				startTest();
				break;
			}
		}
	}
	
	private void stopTest()
	{
		Chameleon_Tools.Log(Tag,"stopTest",4);
		
		// Stops the whole service; ServiceAR's onDestroy cancels its own timer and clears the
		// stored active flag.
		stopService(new Intent(this,Chameleon_ServiceAR.class).putExtra("TestMode", true));
		
		//Kill timer task
		if(timer!=null)
		{	
			timer.cancel();
			timer = null;
			currentVolumeUpdater = null;
		}
	}

	private void startTest()
	{
		Chameleon_Tools.Log(Tag,"startTest",4);

		// The TestMode extra makes ServiceAR run a round every second and pass testmode to
		// SetVolumes, without starting its notification.
		startService(new Intent(this,Chameleon_ServiceAR.class).putExtra("TestMode", true));
		
		//Start timer task
		timer = new Timer();
		currentVolumeUpdater = new UpdateCurrentVolume();
		// Polls the ring volume with no initial delay and then every 1000 ms, the same period as
		// the service's test-mode rounds.
		timer.schedule(currentVolumeUpdater, 0, 1000 );
	}

	private void SaveConfigData() 
	{
		Chameleon_Tools.Log(Tag,"SaveConfigData status",3);
		Chameleon_Tools.Log(Tag,"Alarm->"+volumeAlarm.isChecked(),3);
		Chameleon_Tools.Log(Tag,"DTMF->"+volumeDTMF.isChecked(),3);
		Chameleon_Tools.Log(Tag,"Music->"+volumeMusic.isChecked(),3);
		Chameleon_Tools.Log(Tag,"Notification->"+volumeNotification.isChecked(),3);
		Chameleon_Tools.Log(Tag,"Ring->"+volumeRing.isChecked(),3);
		Chameleon_Tools.Log(Tag,"System->"+volumeSystem.isChecked(),3);
		Chameleon_Tools.Log(Tag,"VocieCall->"+volumeVoiceCall.isChecked(),3);

		// The seven stream flags go in the fixed order alarm, DTMF, music, notification, ring,
		// system, voice call, which DefaultConfigData repeats.
		Chameleon_Tools.SaveVolumesStatusToSP(
				this,
				this.volumeAlarm.isChecked(), 
				this.volumeDTMF.isChecked(), 
				this.volumeMusic.isChecked(), 
				this.volumeNotification.isChecked(),
				this.volumeRing.isChecked(), 
				this.volumeSystem.isChecked(), 
				this.volumeVoiceCall.isChecked() );
		// Silent mode is stored through its own call rather than with the stream flags.
		Chameleon_Tools.SetSilentMode(this, this.silentMode.isChecked());
	}
	
	private void DefaultConfigData()
	{
		Chameleon_Tools.Log(Tag,"DefaultConfigData status",3);

		// Writes the defaults straight to storage without touching the checkboxes; the dialog
		// shows them the next time the menu reloads it.
		Chameleon_Tools.SaveVolumesStatusToSP(
				this, 
				Chameleon_DefaultValues.AlarmActive, 
				Chameleon_DefaultValues.DTMFActive, 
				Chameleon_DefaultValues.MusicActive, 
				Chameleon_DefaultValues.NotificationActive, 
				Chameleon_DefaultValues.RingActive, 
				Chameleon_DefaultValues.SystemActive, 
				Chameleon_DefaultValues.VoiceCallActive);
		Chameleon_Tools.SetSilentMode(this, Chameleon_DefaultValues.SilentModeActive);
	}

//menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each time settings open, every checkbox is reloaded from storage, so edits dropped by
		// Cancel do not reappear; any other item falls through and is still reported as handled by
		// returning true.
		switch (item.getItemId()) {
		//open settings
		case R.id.menu_settings:
		{
			//read saved data
			volumeAlarm.setChecked(Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.VolumeAlarm));
			volumeDTMF.setChecked(Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.VolumeDTMF));
			volumeMusic.setChecked(Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.VolumeMusic));
			volumeNotification.setChecked(Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.VolumeNotification));
			volumeRing.setChecked(Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.VolumeRing));
			volumeSystem.setChecked(Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.VolumeSystem));
			volumeVoiceCall.setChecked(Chameleon_Tools.ReadVolumeStatusFromSP(this,Chameleon_Defs.VolumeVoiceCall));
			silentMode.setChecked(Chameleon_Tools.GetSilentMode(this));

			volumesDialog.show();
			break;
		}
		
		
		
	    }
	    return true;
	}

	// A test still running when the screen is destroyed ends with it.
	@Override
	protected void onDestroy()
	{
		if(timer!=null)stopTest();
		super.onDestroy();
	}

	//to deal with the case the user press the back button
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		Chameleon_Tools.Log(Tag,"onDismiss",5);
		// Both dialogs share this listener; only the test progress dialog ends the test, whether
		// it is closed by Back or otherwise.
		if(dialog.equals(pd))stopTest();
		
	}
	
	
	
	
	/**
	 * Runs on the Timer's own background thread, not the UI thread, once per second while a test
	 * lasts.
	 */
	private class UpdateCurrentVolume extends TimerTask
    {
		@Override
		public void run() 
        {
        	Chameleon_Tools.Log(Tag,"UpdateCurrentVolume::run()",5);
        	// Re-reads the ring stream on each tick, so volume changes the service makes in test
        	// mode show up within about a second.
        	AudioManager audioManager = (AudioManager) Chameleon_Activity.this.getSystemService(Context.AUDIO_SERVICE);
    		int audioCurrVol = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    		pd.setProgress(audioCurrVol);
      }
    }
	
 
}
