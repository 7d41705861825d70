package garrano.apps.chameleon;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

/**
 * AudioRecord sampler started by the activity: averages absolute sample levels of one read and
 * sets volumes from that, every 30 s normally or every second in test mode.
 */
public class Chameleon_ServiceAR extends Service
{
	//////////
	//DEFINES
	/////////
	private static final int    RECORDER_SAMPLERATE = 44100;
	private static final int    RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int    RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final String Tag = "Chameleon_ServiceAR";
	
	//////////
	//VARIABLES
	///////////
	private AudioRecord     audioRecord = null;
	private int 			bufferSize = 0;
	private Timer           timer = null;
	private MyTimerTask	    mtt = null;
	private Boolean         testmode = false;


	////////////
	//METHODS
	/////////
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	 
	
	@Override
	public void onCreate() 
	{
		Chameleon_Tools.Log(Tag,"onCreate",4);
		//update "service is active"
		Chameleon_Tools.WriteVolumeStatusToSP(getApplicationContext(), true,Chameleon_Defs.ServiceActive);
		//config the buffers and other variables
		// Get the minimum buffer size required for the successful creation of an AudioRecord object.
		bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE,RECORDER_CHANNELS,RECORDER_AUDIO_ENCODING);
		// Initialize Audio Recorder.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,RECORDER_SAMPLERATE,RECORDER_CHANNELS,RECORDER_AUDIO_ENCODING,bufferSize);
		//-3 Invalid operation due to denied recording permission OR the Manifest does not contain the recording permission OR the device dosent permits recording
		Chameleon_Tools.Log(Tag,"bufferSize:"+bufferSize,4);
	}

   
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) 
	 {
		 Chameleon_Tools.Log(Tag,"onStartCommand",4);
		 // A sticky restart delivers a null intent; testmode then keeps its current value, false
		 // in a fresh instance.
		 if(intent!=null)
			 testmode = intent.getBooleanExtra("TestMode", false);
		 // A repeated start replaces the running timer rather than adding a second one.
		 if(timer!=null)
			 timer.cancel();
		 if(testmode) //test mode
		 {
			 timer = new Timer();
			 mtt = new MyTimerTask();
			 timer.scheduleAtFixedRate(mtt, 0, 1000 );
		 }
		 else		  //real mode
		 {
			 //Start timer task
			 timer = new Timer();
			 mtt = new MyTimerTask();
			 timer.scheduleAtFixedRate(mtt, 0, 30*1000 );
			 // Only real mode posts the notification; onDestroy ends it in both modes.
			 Chameleon_Tools.StartNotification(getApplicationContext());
		 }
	 	// The system may recreate the service after killing it, calling this again with a null
	 	// intent.
	 	return START_STICKY;
	 }
  
	
	@Override
	public synchronized void onDestroy() 
	{
		Chameleon_Tools.Log(Tag,"onDestroy",4);
		//update "service is inactive"
    	Chameleon_Tools.WriteVolumeStatusToSP(getApplicationContext(), false,Chameleon_Defs.ServiceActive);
		if(timer!=null)
		{	
			timer.cancel();
			timer = null;
		}
		if(mtt!=null)
		{
			mtt = null;
		}
		// Being synchronized with avgNoiseAr, this waits for a round in progress to finish its read.
		if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED)
			audioRecord.stop();
		audioRecord.release();
		Chameleon_Tools.EndNotification(getApplicationContext());

	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{	
		
	
	}
 
	
	
	/////////////////////
	//private inner classes
	/////////////////////////
	private class MyTimerTask extends TimerTask
    {
		@Override
        public void run() 
        {
        	avgNoiseAr();
        }
    }
	////////
	
	
	private synchronized void avgNoiseAr()
	{
		// A recorder that failed to initialize, or that onDestroy released, cannot record.
		if(audioRecord.getState()!=AudioRecord.STATE_INITIALIZED)
			return;
		audioRecord.startRecording();
		
		int factor = 4;
		if(audioRecord!=null)
		{
			// bufferSize*4 bytes read as 16-bit samples is bufferSize*2 shorts, e.g. 3584 bytes
			// gives 7168 samples.
			short[] tempBuf = new short[bufferSize*factor/2];															//vs bufferSize 
			// An int sum holds fewer than 65536 full-scale samples of 32768.
			int sumOfBuff = 0;
			int samplesRead = audioRecord.read(tempBuf,0,bufferSize*factor/2);												//vs bufferSize
			// read returns a sample count, or a negative error code.
			if(samplesRead>=0)
			{
				for (int i=0; i<samplesRead; i++)
				{
					sumOfBuff+=Math.abs(tempBuf[i]);
				}
				// Guards the division when nothing was read.
				if(samplesRead!=0)
				{
					// Integer mean of absolute amplitude, 0 to 32768; e.g. a sum of 716800 over
					// 7168 samples gives 100.
					sumOfBuff/=samplesRead;
					Chameleon_Tools.Log(Tag, "Avg is:"+sumOfBuff, 4);
					Chameleon_Tools.Log(Tag, "Recomnded volume:"+Chameleon_Tools.bestVolumeForNoiseRev4(this,sumOfBuff), 4);
					Chameleon_Tools.SetVolumes(this, Chameleon_Tools.bestVolumeForNoiseRev4(this,sumOfBuff),testmode);
				}
			}
		}
		audioRecord.stop();
		//stop the service once the volume was changed by someone else
		if(Chameleon_Tools.someoneChangeVolume)
		{
			// The flag and array are shared statics, so they are reset before stopping; otherwise
			// the next start would stop again after its first sample.
			Chameleon_Tools.someoneChangeVolume = false;
			for (int i = 0; i < Chameleon_Tools.latestVolumeSetByMe.length; i++) 
			{
				Chameleon_Tools.latestVolumeSetByMe[i] = -1;
			}
		getApplicationContext().stopService(new Intent(this.getApplicationContext(),Chameleon_ServiceAR.class));
			
		}
	}
	
	

	
	}
