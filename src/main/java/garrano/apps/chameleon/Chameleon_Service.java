package garrano.apps.chameleon;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MediaRecorder sampler: once a minute it records briefly to a file in Downloads, reads peak
 * amplitudes and sets the ring volume from the last ten readings.
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Chameleon_Service extends Service
{
	//DEFINITIONS
	private static final String Tag = "Chameleon_Service";

	
	//managers
	private  	MediaRecorder					mr = null;	
	private		File							outputFile=null;
	//variables
	private		double							movingAvg = 0;						//the avarage noise level
	/**
	 * windowSize and the length of oldVals must agree.
	 */
	private final int							windowSize = 10;					//the window size 
	/**
	 * Circular window of the last ten peaks, each divided by 10; movingAvg holds their running
	 * sum.
	 */
	private		double[]						oldVals = {0,0,0,0,0,0,0,0,0,0};	//array contains the last window noise levels   
	private		int								currIdx = 0;						//the current index inside the oldVals array
	private		Timer							timer = null;					    //timer 
	private		MyTimerTask						mtt = null;						    //timer task

	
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
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		//update "service is active"
		Chameleon_Tools.WriteVolumeStatusToSP(getApplicationContext(), true,Chameleon_Defs.ServiceActive);
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
		    // We can read and write the media
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
		    // We can only read the media
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} 
		else 
		{
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		// Recorder, notification and timer are created only with writable external storage.
		if(mExternalStorageAvailable==true && mExternalStorageWriteable==true)
		{
			File fBase = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	        outputFile = new File(fBase.getPath() + "/myFile.3gp");
	        try 
	        {
				outputFile.createNewFile();
			}
	        catch (IOException e1) 
			{
				e1.printStackTrace();
			}
	        mr = new MediaRecorder();
			Chameleon_Tools.StartNotification(getApplicationContext());
			timer = new Timer();
			mtt = new MyTimerTask();
			// First round runs immediately, then every 60 s at a fixed rate.
			timer.scheduleAtFixedRate(mtt, 0, 60*1000);
		}
		}

   
 
	 /**
	  * One sampling round: configures and starts the recorder, then takes eleven peak readings
	  * about 90 ms apart, setting the ring volume after each.
	  */
	 private synchronized void avgNoiseMr()
	 {
		// A round that waited for onDestroy finds the recorder released.
		if(mr==null)
			return;
        mr.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mr.setOutputFile(outputFile.getPath());
		// A recorder that cannot be prepared or started, e.g. with the microphone busy, gives no
		// readings; it is reset for the next round.
		try {
		    mr.prepare();
		}
		catch (IllegalStateException e) {
		    e.printStackTrace();
		    mr.reset();
		    return;
		}
		catch (IOException e) {
		    e.printStackTrace();
		    mr.reset();
		    return;
		}
		 
		try {
		    mr.start();
		}
		catch (IllegalStateException e) {
		    e.printStackTrace();
		    mr.reset();
		    return;
		}
		//first call only resets the max amplitude reading
		mr.getMaxAmplitude();
		
	        try {
				Thread.sleep(1l); //0.001 sec
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	        
	        // This reading covers only the 1 ms since the reset; it is logged but not added to the
	        // window.
	        int nowMax=mr.getMaxAmplitude();
	        Chameleon_Tools.Log(Tag, "first time nowMax:"+nowMax, 4);
	        
		// Eleven readings into ten slots, so the slot written first in a round is overwritten by
		// the last.
		for(int i=0 ; i<11 ;i++)
		{
			if(mr!=null)
	        {
	        nowMax=mr.getMaxAmplitude();
	        Chameleon_Tools.Log(Tag, "nowMax:"+nowMax, 4);

	        // Integer division happens first: a peak of 1234 counts as 123. Subtracting the slot's
	        // old value keeps movingAvg equal to the sum of oldVals.
	        movingAvg+=(nowMax/10-oldVals[currIdx]);
	            
	        oldVals[currIdx] = nowMax/10;
	        currIdx = (currIdx + 1)%windowSize;

	        Chameleon_Tools.Log(Tag, "movingAvg:"+movingAvg, 4);	           
			// A copy is passed so any change the callee makes to the array does not reach the
			// window.
			Chameleon_Tools.Log(Tag, "Recomnded volume:"+Chameleon_Tools.bestVolumeForNoise(oldVals.clone()), 4);
			Chameleon_Tools.SetVolume(this, AudioManager.STREAM_RING,Chameleon_Tools.bestVolumeForNoise(oldVals.clone()),false);
	        
					 try 
					 {
						 Thread.sleep(90);
					 } 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
	        }
		}
		if(mr!=null)
		{
        // After stop the recorder is back in its initial state, so the next round configures it
        // again from setAudioSource.
        mr.stop();
		}
        try {
			outputFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	 }
	 
	
	@Override
	public synchronized void onDestroy() 
	{
    	Chameleon_Tools.WriteVolumeStatusToSP(getApplicationContext(), false,Chameleon_Defs.ServiceActive);
		// Timer, recorder, file and notification cleanup runs only when the recorder was created,
		// that is, when storage was writable. Being synchronized with avgNoiseMr, it waits for a
		// round in progress to finish.
		if(mr!=null)
		{
			//Kill timer task
			if(timer!=null)
			{	
				timer.cancel();
				timer = null;
			}
			if(mtt!=null)
			{
				mtt = null;
			}
			mr.reset();
			mr.release();
			mr=null;
			if(outputFile!=null)
			{
				outputFile.delete();
			}
			Chameleon_Tools.EndNotification(getApplicationContext());
		}
		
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
        	avgNoiseMr();
        }
    }
	////////

}
